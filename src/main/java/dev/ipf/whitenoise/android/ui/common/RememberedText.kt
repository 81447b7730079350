package dev.ipf.whitenoise.android.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.MessageTextCopy
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun rememberMessageTextCopy(): MessageTextCopy {
    val deleted = stringResource(R.string.message_deleted)
    val photo = stringResource(R.string.media_photo)
    val video = stringResource(R.string.media_video)
    val voice = stringResource(R.string.media_voice_message)
    val file = stringResource(R.string.media_file)
    return remember(deleted, photo, video, voice, file) {
        MessageTextCopy(deleted, photo, video, voice, file)
    }
}

/** "HH:mm" in the device's zone of [recordedAt], seconds since the epoch. */
@Composable
fun rememberedClockTime(recordedAt: ULong): String = remember(recordedAt) {
    DateTimeFormatter.ofPattern("HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochSecond(recordedAt.toLong()))
}
