package dev.ipf.whitenoise.android.ui.conversation.messages

private class MessageBubbleIndexComparator6<T> : Comparator<IndexedValue<T>> {
    /**
     * Orders by original index only, ascending. Values are never compared.
     */
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int = compareValues(a.index, b.index)
}
