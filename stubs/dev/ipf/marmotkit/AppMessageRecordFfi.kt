// Stand-in for the app's native messaging core (dev.ipf.marmotkit), which is not served: the
// records that the core hands to the app, with only the members that the app reads.
package dev.ipf.marmotkit

/** One tag of a message event, such as `["imeta", "url …", "m image/png"]`. */
data class MessageTagFfi(val values: List<String>)

/**
 * A message as the core records it. [kind] 9 is a chat message; [recordedAt] is in seconds since
 * the epoch; [contentTokens] is [plaintext] parsed as markdown.
 */
data class AppMessageRecordFfi(
    val messageIdHex: String,
    val groupIdHex: String,
    val sender: String,
    val kind: ULong,
    val plaintext: String,
    val tags: List<MessageTagFfi>,
    val recordedAt: ULong,
    val contentTokens: MarkdownDocumentFfi = MarkdownDocumentFfi.parse(plaintext),
)

/** An encrypted attachment, as read from a message's `imeta` tag. */
data class MediaAttachmentReferenceFfi(
    val versions: List<String>,
    val url: String,
    val algorithm: String,
    val nonce: String,
    val filename: String,
    val mimeType: String,
    val scheme: String,
    val sizeBytes: Long,
    val blurhash: String?,
    val dimensions: String?,
    val uploadMetadata: String? = null,
)
