/*
 * Converts between npub strings and 64-hex public keys. Decoding checks the prefix, characters and
 * checksum, then regroups 5-bit values into bytes; encoding regroups bytes into 5-bit values and
 * appends a six-character checksum. A 32-byte key gives 52 data characters, so a full npub has 4 +
 * 1 + 52 + 6 = 63 characters.
 */
package dev.ipf.whitenoise.android.core

/** NIP-19 bech32 (BIP-173 checksum): npub <-> 64-hex public key, both lowercase. */
object Nip19 {
    private const val HRP = "npub"
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GENERATORS = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    /** The 64-hex key of a valid npub (any case), else null. */
    fun npubToHex(npub: String): String? {
        val text = npub.lowercase()
        val separator = text.lastIndexOf('1')
        // The last '1' splits the prefix from the data. With no '1', lastIndexOf gives -1 and the
        // empty prefix fails, and at least six characters must follow for the checksum.
        if (text.substring(0, separator.coerceAtLeast(0)) != HRP || text.length - separator < 7) return null
        val data = text.substring(separator + 1).map { CHARSET.indexOf(it) }
        if (data.any { it < 0 } || polymod(hrpExpand() + data) != 1) return null
        // The last six values are the checksum. 52 values give 260 bits, that is 32 bytes plus
        // four padding bits that must be zero.
        val bytes = convertBits(data.dropLast(6), 5, 8, pad = false) ?: return null
        if (bytes.size != 32) return null
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** The npub of a 64-hex key. */
    fun hexToNpub(hex: String): String {
        val bytes = hex.chunked(2).map { it.toInt(16) }
        val data = convertBits(bytes, 8, 5, pad = true)!!
        val mod = polymod(hrpExpand() + data + List(6) { 0 }) xor 1
        // Splits the 30-bit result into six 5-bit values, highest first: the first shifts by 25
        // and the last by 0.
        val checksum = List(6) { (mod shr (5 * (5 - it))) and 31 }
        return HRP + "1" + (data + checksum).joinToString("") { CHARSET[it].toString() }
    }

    private fun hrpExpand(): List<Int> =
        HRP.map { it.code shr 5 } + 0 + HRP.map { it.code and 31 }

    private fun polymod(values: List<Int>): Int {
        var chk = 1
        for (value in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor value
            for (i in 0 until 5) if ((top shr i) and 1 == 1) chk = chk xor GENERATORS[i]
        }
        return chk
    }

    private fun convertBits(data: List<Int>, from: Int, to: Int, pad: Boolean): List<Int>? {
        var acc = 0
        var bits = 0
        val max = (1 shl to) - 1
        val out = mutableListOf<Int>()
        for (value in data) {
            // Only the low 12 bits are kept, which is enough to hold the bits not yet emitted for
            // either 8-to-5 or 5-to-8 regrouping.
            acc = ((acc shl from) or value) and 0xfff
            bits += from
            while (bits >= to) {
                bits -= to
                out += (acc shr bits) and max
            }
        }
        if (pad) {
            if (bits > 0) out += (acc shl (to - bits)) and max
        } else if (bits >= from || ((acc shl (to - bits)) and max) != 0) {
            return null
        }
        return out
    }
}
