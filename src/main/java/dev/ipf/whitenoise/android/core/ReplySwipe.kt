package dev.ipf.whitenoise.android.core

/** The swipe-to-reply gesture on a message bubble. */
object ReplySwipe {
    /** A drag that ends at or past [threshold] starts a reply. */
    fun shouldTriggerReply(offset: Float, velocity: Float, threshold: Float): Boolean =
        offset >= threshold

    /** The offset the bubble is drawn at: rightward only, at most [maxOffset]. */
    fun visualOffset(raw: Float, maxOffset: Float): Float = raw.coerceIn(0f, maxOffset)
}
