// Stand-in for ML Kit's barcode scanning (the on-device decoder can't run on a JVM): only the members
// CameraScreen calls. process() decodes the frame for real with ZXing's QR reader, within the image's crop rect.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class BarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = this
        fun build() = BarcodeScannerOptions()
    }
}

class BarcodeScanner internal constructor() {
    fun process(image: InputImage): Task<List<Barcode>> {
        val frame = image.mediaImage
        val plane = frame.planes[0]
        val luma = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
        val crop = frame.cropRect
        val source = PlanarYUVLuminanceSource(
            luma, plane.rowStride, frame.height, crop.left, crop.top, crop.width(), crop.height(), false
        )
        val found = try {
            listOf(Barcode(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text))
        } catch (e: ReaderException) {
            emptyList()
        }
        return Tasks.forResult(found)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner()
}
