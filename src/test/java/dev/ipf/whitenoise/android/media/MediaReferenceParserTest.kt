/*
 * Checks that imeta tags become media references with their fields, and that the MIME type decides
 * whether each is image, video or audio.
 */
package dev.ipf.whitenoise.android.media

import dev.ipf.marmotkit.MessageTagFfi
import org.junit.Assert.assertEquals
import org.junit.Test

class MediaReferenceParserTest {
    @Test
    fun imetaTagsBecomeReferencesAndTheMimeTypeGivesTheKind() {
        val tags = listOf(
            listOf("imeta", "url https://m.example/a/photo.png?s=1", "m image/png", "dim 640x480", "size 1234", "blurhash LKO2"),
            listOf("e", "0".repeat(64)),
            listOf("imeta", "m video/mp4", "filename lost.mp4"),
            listOf("imeta", "url https://m.example/clip", "m VIDEO/mp4", "filename clip.mp4"),
            listOf("imeta", "url https://m.example/note.ogg", "m audio/ogg"),
            listOf("imeta", "url https://m.example/doc.pdf", "m application/pdf", "size big"),
        ).map(::MessageTagFfi)
        val refs = MediaReferenceParser.parseAllImetaTags(tags)
        // The e tag and the imeta with no url yield nothing. A filename entry wins over the URL
        // (clip.mp4); otherwise the last path segment without its query is used.
        assertEquals(listOf("photo.png", "clip.mp4", "note.ogg", "doc.pdf"), refs.map { it.filename })
        val photo = refs[0]
        assertEquals(
            listOf("https://m.example/a/photo.png?s=1", "image/png", "640x480", 1234L, "LKO2"),
            listOf(photo.url, photo.mimeType, photo.dimensions, photo.sizeBytes, photo.blurhash),
        )
        // A size that is not a number gives 0.
        assertEquals(0L, refs[3].sizeBytes)
        // VIDEO/mp4 still counts as video, so the kind check ignores case. The PDF is none of the
        // three.
        assertEquals(listOf(true, false, false, false), refs.map(MediaReferenceParser::isImageMedia))
        assertEquals(listOf(false, true, false, false), refs.map(MediaReferenceParser::isVideoMedia))
        assertEquals(listOf(false, false, true, false), refs.map(MediaReferenceParser::isAudioMedia))
    }
}
