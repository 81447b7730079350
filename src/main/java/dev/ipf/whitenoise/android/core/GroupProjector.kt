package dev.ipf.whitenoise.android.core

object GroupProjector {
    /** Others' messages show the sender's avatar in groups; one-to-one chats show none. */
    fun shouldShowTranscriptSenderAvatar(groupMemberCount: Int, mine: Boolean): Boolean =
        !mine && groupMemberCount > 2
}
