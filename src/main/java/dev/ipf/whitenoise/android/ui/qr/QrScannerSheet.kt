/*
 * Shows a full-height bottom sheet with a title, a square black frame and a Scan button. Pressing
 * Scan asks CameraCodeReader for the code currently in view and passes any text it returns to the
 * caller.
 */
package dev.ipf.whitenoise.android.ui.qr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.theme.Dimens

/** The camera preview; Scan reads the code in view and hands its text to [onCodeScanned]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QrScannerSheet(onDismiss: () -> Unit, onCodeScanned: (String) -> Unit) {
    // skipPartiallyExpanded opens the sheet straight to full height. Dismissal by drag or by
    // tapping the scrim goes to onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.spaceLg).padding(bottom = Dimens.spaceLg),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
        ) {
            Text(stringResource(R.string.scan_qr_code), style = MaterialTheme.typography.titleMedium)
            // The frame keeps a 1:1 aspect ratio at full width and is clipped to the theme's large
            // shape.
            Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(MaterialTheme.shapes.large).background(Color.Black))
            // read() may return null, in which case the press does nothing. Either way the sheet
            // stays open unless the caller closes it from onCodeScanned.
            Button(onClick = { CameraCodeReader.read()?.let(onCodeScanned) }) {
                Text(stringResource(R.string.qr_scan))
            }
        }
    }
}
