// Stand-in for CameraX's androidx.camera.core (the phone's camera is a device that can't be had here).
// Only the members CameraScreen calls; the frames come from ProcessCameraProvider (CameraLifecycle.kt).
package androidx.camera.core

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.util.Range
import android.util.Size
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

open class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /**
     * Drops the provider, so nothing is ever drawn to a preview, unlike CameraX, which streams
     * frames to it.
     */
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun setTargetResolution(resolution: Size) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageInfo(val rotationDegrees: Int)

// One camera frame: the picture's luminance as the Y plane of a YUV_420_888 image
class LumaImage(private val w: Int, private val h: Int, private val luma: ByteArray) : Image() {
    init {
        mIsImageValid = true
    }

    private val plane = object : Plane() {
        override fun getRowStride() = w
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma).asReadOnlyBuffer()
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = arrayOf(plane)
    override fun close() {}
}

class ImageProxy(private val frame: Image, private val onClose: () -> Unit) : AutoCloseable {
    val image: Image? get() = frame
    val width: Int get() = frame.width
    val height: Int get() = frame.height
    /**
     * Rotation is always 0 here, whereas CameraX reports the frame's rotation.
     */
    val imageInfo = ImageInfo(0)

    fun setCropRect(rect: Rect?) {
        frame.cropRect = rect
    }

    override fun close() = onClose()
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class MeteringPoint

open class MeteringPointFactory {
    fun createPoint(x: Float, y: Float) = MeteringPoint()
}

class FocusMeteringAction private constructor() {
    class Builder(point: MeteringPoint) {
        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) = this
        fun build() = FocusMeteringAction()
    }
}

class ExposureState {
    val exposureCompensationRange: Range<Int> = Range(0, 0)
}

class CameraControl {
    /**
     * Both calls do nothing here; in CameraX they act on the camera and return a ListenableFuture.
     */
    fun startFocusAndMetering(action: FocusMeteringAction) {}
    fun setExposureCompensationIndex(value: Int) {}
}

class CameraInfo {
    val exposureState = ExposureState()
}

class Camera {
    val cameraControl = CameraControl()
    val cameraInfo = CameraInfo()
}
