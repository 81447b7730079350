package dev.ipf.whitenoise.android.core

object RecipientSearch {
    data class Candidate(val accountIdHex: String, val displayName: String, val npub: String)

    /**
     * The candidates whose name or npub contains the trimmed [query] (any case; a blank query
     * matches all), without the active account and [excludeAccountIdHexes], each account once and
     * in input order.
     */
    fun browse(
        query: String,
        candidates: List<Candidate>,
        activeHex: String?,
        excludeAccountIdHexes: Set<String>,
    ): List<Candidate> {
        val needle = query.trim()
        val skipped = excludeAccountIdHexes.mapTo(HashSet()) { it.lowercase() }
        activeHex?.let { skipped += it.lowercase() }
        val seen = HashSet<String>()
        return candidates.filter { candidate ->
            val hex = candidate.accountIdHex.lowercase()
            hex !in skipped &&
                (
                    needle.isEmpty() ||
                        candidate.displayName.contains(needle, ignoreCase = true) ||
                        candidate.npub.contains(needle, ignoreCase = true)
                    ) &&
                seen.add(hex)
        }
    }
}
