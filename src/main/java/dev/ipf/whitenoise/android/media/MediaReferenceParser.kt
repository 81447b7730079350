/*
 * Builds attachment references from message tags. Each imeta tag's entries are split into a key
 * and a value, looked up by key, and mapped onto the reference's fields, with defaults for missing
 * ones. The three media checks classify a reference by the prefix of its MIME type.
 */
package dev.ipf.whitenoise.android.media

import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi

/** Reads a message's attachments from its `imeta` tags (`["imeta", "url …", "m image/png", …]`). */
object MediaReferenceParser {
    private const val DEFAULT_SCHEME = "encrypted-media-v1"

    /** One reference per `imeta` tag that has a url, in tag order. */
    fun parseAllImetaTags(tags: List<MessageTagFfi>): List<MediaAttachmentReferenceFfi> =
        tags.mapNotNull { tag ->
            if (tag.values.firstOrNull() != "imeta") return@mapNotNull null
            // Splits each entry at its first space: "url a b" gives ("url", "a b"), and an entry
            // with no space gives an empty value.
            val entries = tag.values.drop(1).map { it.substringBefore(' ') to it.substringAfter(' ', "").trim() }
            // The first entry whose key is any of keys wins, so a repeated key keeps its first
            // value.
            fun value(vararg keys: String) = entries.firstOrNull { it.first in keys }?.second
            val url = value("url")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            MediaAttachmentReferenceFfi(
                versions = entries.filter { it.first == "v" }.map { it.second },
                url = url,
                algorithm = value("alg", "algorithm").orEmpty(),
                nonce = value("n", "nonce").orEmpty(),
                filename = value("filename") ?: url.substringBefore('?').substringAfterLast('/'),
                mimeType = value("m").orEmpty(),
                scheme = value("scheme") ?: DEFAULT_SCHEME,
                sizeBytes = value("size")?.toLongOrNull() ?: 0L,
                blurhash = value("blurhash", "thumbhash"),
                dimensions = value("dim"),
            )
        }

    /**
     * An empty MIME type matches none of the three checks.
     */
    fun isImageMedia(reference: MediaAttachmentReferenceFfi): Boolean =
        reference.mimeType.startsWith("image/", ignoreCase = true)

    fun isVideoMedia(reference: MediaAttachmentReferenceFfi): Boolean =
        reference.mimeType.startsWith("video/", ignoreCase = true)

    fun isAudioMedia(reference: MediaAttachmentReferenceFfi): Boolean =
        reference.mimeType.startsWith("audio/", ignoreCase = true)
}
