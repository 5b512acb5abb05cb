/*
 * Shows a full-screen back-camera preview that finds QR codes and reports their text through
 * onQrScanned, once camera permission is granted. CameraScreen requests the permission and, when
 * it is granted, hosts a PreviewView whose factory calls startCamera once. startCamera binds
 * preview and analysis use cases to the context's lifecycle. Each analysis frame goes to ML Kit
 * and must be closed before CameraX delivers the next one. The same setup also starts a repeating
 * center autofocus loop and, when supported, raises exposure compensation.
 */
package com.jallario.scanner.camera

import android.Manifest
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.TimeUnit
import kotlin.math.min

@Composable
fun CameraScreen(onQrScanned: (String) -> Unit) {
    val context = LocalContext.current
    // Starts false on each new composition, so the first frame shows the permission text until the
    // launcher callback sets it to true.
    var permissionGranted by remember { mutableStateOf(false) }

    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            permissionGranted = granted
        }

    // The Unit key runs this only once per composition lifetime, so the system prompt is not
    // requested again on recomposition.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    if (!permissionGranted) {
        Text("Camera permission is required")
        return
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory runs only when the view is first created, so startCamera and its analyzer
        // and refocus loop are set up once, not on every recomposition.
        AndroidView(
            factory = { ctx ->
                val previewView = PreviewView(ctx)
                startCamera(ctx, previewView, onQrScanned)
                previewView
            },
            modifier = Modifier.fillMaxSize()
        )
        QrOverlay()
    }
}

// Okvir centralnog dela slike (65%) u kome se traži QR kod
@Composable
private fun QrOverlay() {
    // The square is 65% of the screen width, the same fraction analysis uses for its crop square.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.65f)
                .aspectRatio(1f)
                .border(3.dp, Color.White, RoundedCornerShape(12.dp))
        )
    }
}

private fun startCamera(
    context: Context,
    previewView: PreviewView,
    onQrScanned: (String) -> Unit
) {
    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

    // The listener runs on the main thread, so the analyzer, the scan callbacks and the refocus
    // handler all share that thread.
    cameraProviderFuture.addListener({
        val cameraProvider = cameraProviderFuture.get()

        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }

        // SOMENTE QR
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        val barcodeScanner = BarcodeScanning.getClient(options)

        val targetResolution = Size(1920, 1080)
        // Shared by every analyzer callback through the closure, and changed only when a scan is
        // accepted.
        var lastScanTs = 0L

        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so analysis
        // does not fall behind the live image.
        val analyzer = ImageAnalysis.Builder()
            .setTargetResolution(targetResolution)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        analyzer.setAnalyzer(ContextCompat.getMainExecutor(context)) { imageProxy ->
            val mediaImage = imageProxy.image ?: run {
                // A frame without an image is closed at once, because CameraX sends no further
                // frames until the current one is closed.
                imageProxy.close(); return@setAnalyzer
            }

            // 1) Crop central (ROI 65%)
            val w = imageProxy.width
            val h = imageProxy.height
            // For a 1920x1080 frame: min is 1080, so roiSize = 702, left = (1920-702)/2 = 609 and
            // top = (1080-702)/2 = 189.
            val roiSize = (min(w, h) * 0.65f).toInt()
            val left = (w - roiSize) / 2
            val top = (h - roiSize) / 2
            imageProxy.setCropRect(Rect(left, top, left + roiSize, top + roiSize))

            // 2) Rotação conforme o frame
            val rotation = imageProxy.imageInfo.rotationDegrees
            // Passing the frame's rotation lets ML Kit read codes upright whatever the sensor
            // orientation is.
            val inputImage = InputImage.fromMediaImage(mediaImage, rotation)

            barcodeScanner.process(inputImage)
                .addOnSuccessListener { barcodes ->
                    val now = System.currentTimeMillis()
                    if (barcodes.isEmpty()) return@addOnSuccessListener

                    val first = barcodes.firstOrNull()
                    val raw = first?.rawValue ?: return@addOnSuccessListener

                    // Debounce simples: ignora leituras em < 700ms da anterior
                    if (now - lastScanTs < 700) return@addOnSuccessListener
                    lastScanTs = now

                    onQrScanned(raw)
                }
                .addOnFailureListener { e ->
                    Log.e("CameraScreen", "Scan error", e)
                }
                .addOnCompleteListener {
                    // Closing here, after success or failure, keeps mediaImage valid while ML Kit
                    // processes it and still releases every frame.
                    imageProxy.close()
                }
        }

        val selector = CameraSelector.DEFAULT_BACK_CAMERA
        // The context must be a LifecycleOwner, so the camera stops and starts with that owner's
        // lifecycle.
        val camera = cameraProvider.bindToLifecycle(
            context as LifecycleOwner,
            selector,
            preview,
            analyzer
        )

        // ======= Autofocus no centro + reforço de AE =======
        try {
            val camCtrl = camera.cameraControl
            val camInfo = camera.cameraInfo

            val cx = previewView.width / 2f
            val cy = previewView.height / 2f
            val centerPoint = previewView.meteringPointFactory.createPoint(cx, cy)

            val af = FocusMeteringAction.Builder(centerPoint)
                .setAutoCancelDuration(1, TimeUnit.SECONDS)
                .build()

            // 1) Foca já e re-foca a cada 1.5s
            val handler = Handler(Looper.getMainLooper())
            // Stops rescheduling once the owner is DESTROYED. Below STARTED it skips focusing but
            // keeps polling every 1.5 s, so focusing resumes when the owner is started again.
            val reFocus = object : Runnable {
                override fun run() {
                    val state = (context as LifecycleOwner).lifecycle.currentState
                    if (state == Lifecycle.State.DESTROYED) return
                    if (state.isAtLeast(Lifecycle.State.STARTED)) camCtrl.startFocusAndMetering(af)
                    handler.postDelayed(this, 1500)
                }
            }
            handler.post(reFocus)

            // 2) Aplica leve compensação positiva de exposição (se suportado)
            val range = camInfo.exposureState.exposureCompensationRange
            // The index counts exposure steps, not EV. It is applied only when the device range
            // includes 3.
            if (range.contains(3)) {
                camCtrl.setExposureCompensationIndex(3)
            }
        } catch (e: Exception) {
            // An error here only loses focus and exposure tuning; the camera binding already made
            // stays in place.
            Log.e("CameraScreen", "AF/Exposure error", e)
        }

    }, ContextCompat.getMainExecutor(context))
}
