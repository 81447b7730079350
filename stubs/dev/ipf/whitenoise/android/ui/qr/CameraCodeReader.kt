package dev.ipf.whitenoise.android.ui.qr

/**
 * Stand-in for the device camera and its QR code reader: [codeInView] is the text of the code in
 * front of the camera (null when none is), and [read] returns it as a scan would.
 */
object CameraCodeReader {
    @Volatile var codeInView: String? = null

    fun read(): String? = codeInView
}
