/*
 * Recognises a message whose whole text is a geo: URI, checks the coordinates and decodes the
 * optional place name. It then shows the result as a card with six-decimal coordinates and a
 * view-in-maps button whose action the caller supplies.
 */
package dev.ipf.whitenoise.android.ui.conversation.share

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.theme.Dimens
import java.net.URLDecoder
import java.util.Locale

/** A point shared as a `geo:` text, with an optional place name. */
data class SharedLocation(val latitude: Double, val longitude: Double, val label: String?)

/**
 * Coordinates are plain decimals with an optional minus sign: no plus sign, exponent or spaces, so
 * "geo:1e2,0" fails. Everything after ?q= is captured raw, including any further parameters.
 */
private val GeoPattern = Regex("""geo:(-?\d+(?:\.\d+)?),(-?\d+(?:\.\d+)?)(?:\?q=(.*))?""")

/** `geo:lat,lng` or `geo:lat,lng?q=label` (the whole text) with coordinates in range, else null. */
fun parseSharedLocationFromText(text: String): SharedLocation? {
    val match = GeoPattern.matchEntire(text.trim()) ?: return null
    val lat = match.groupValues[1].toDouble()
    val lng = match.groupValues[2].toDouble()
    /**
     * Out-of-range values such as geo:91,0 are refused. The bounds themselves (±90, ±180) are
     * accepted.
     */
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
    /**
     * Percent-escapes and '+' are decoded, so q=Big%20Ben gives "Big Ben". A malformed escape
     * makes the decoder throw, and the raw text is kept instead. With no ?q= part the group is
     * empty, which gives a null label.
     */
    val label = runCatching { URLDecoder.decode(match.groupValues[3], "UTF-8") }
        .getOrDefault(match.groupValues[3]).trim()
    return SharedLocation(lat, lng, label.ifEmpty { null })
}

/** Six decimals with a dot, whatever the device's locale. */
fun Double.formatCoordinate(): String = String.format(Locale.ROOT, "%.6f", this)

@Composable
fun LocationMessageBubble(location: SharedLocation, onViewInMaps: () -> Unit) {
    Card(modifier = Modifier.widthIn(max = 280.dp)) {
        Column(modifier = Modifier.padding(Dimens.spaceMd)) {
            // Without a label, the card falls back to a generic shared-location title.
            Text(location.label ?: stringResource(R.string.shared_location), style = MaterialTheme.typography.titleSmall)
            Text(
                "${location.latitude.formatCoordinate()}, ${location.longitude.formatCoordinate()}",
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = onViewInMaps) { Text(stringResource(R.string.view_in_maps)) }
        }
    }
}
