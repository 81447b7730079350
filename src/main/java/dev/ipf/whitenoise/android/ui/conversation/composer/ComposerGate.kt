package dev.ipf.whitenoise.android.ui.conversation.composer

/** What sits under a conversation: nothing yet, the invite bar, the removed notice or the composer. */
enum class ComposerGate { PENDING, INVITE, NOTICE, COMPOSER }
