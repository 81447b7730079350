package dev.ipf.whitenoise.android.core

object IdentityFormatter {
    /** "npub1abcd…uvwxyz" style shortening for subtitles: the first 10 and last 6 characters. */
    fun short(npub: String): String =
        if (npub.length <= 17) npub else npub.take(10) + "…" + npub.takeLast(6)
}
