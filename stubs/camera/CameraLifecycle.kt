// Stand-in for CameraX's ProcessCameraProvider (the phone's camera is a device that can't be had here).
// The camera "sees" the picture file named by the system property camera.picture, read afresh for each frame,
// and hands the frames to the ImageAnalysis analyzer while the lifecycle owner is started.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.LumaImage
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {

    /**
     * Only ImageAnalysis use cases get frames here, each from its own daemon thread started on
     * every call; the Preview gets none and the returned Camera drives no device, unlike CameraX.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.filterIsInstance<ImageAnalysis>().forEach { analysis ->
            thread(isDaemon = true, name = "camera") { feedFrames(owner.lifecycle, analysis) }
        }
        return Camera()
    }

    private fun feedFrames(lifecycle: Lifecycle, analysis: ImageAnalysis) {
        while (lifecycle.currentState != Lifecycle.State.DESTROYED) {
            // Frames come about every 100 ms, not at a camera's frame rate.
            Thread.sleep(100)
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) continue
            val frame = readFrame() ?: continue
            val closed = CountDownLatch(1)
            analysis.executor?.execute {
                val proxy = ImageProxy(frame, closed::countDown)
                val analyzer = analysis.analyzer
                if (analyzer != null && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) analyzer.analyze(proxy)
                else proxy.close()
            } ?: continue
            while (!closed.await(100, TimeUnit.MILLISECONDS)) {
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
            }
        }
    }

    private fun readFrame(): LumaImage? {
        val file = File(System.getProperty("camera.picture") ?: return null)
        val picture = runCatching { ImageIO.read(file) }.getOrNull() ?: return null
        val luma = ByteArray(picture.width * picture.height)
        for (y in 0 until picture.height) for (x in 0 until picture.width) {
            val rgb = picture.getRGB(x, y)
            luma[y * picture.width + x] =
                ((299 * (rgb shr 16 and 0xff) + 587 * (rgb shr 8 and 0xff) + 114 * (rgb and 0xff)) / 1000).toByte()
        }
        return LumaImage(picture.width, picture.height, luma)
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(ProcessCameraProvider()); "camera" }
    }
}
