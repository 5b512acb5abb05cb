// Stand-in for ML Kit's Barcode (the on-device decoder can't run on a JVM): only the members CameraScreen calls.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
