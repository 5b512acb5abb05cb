// Stand-in for CameraX's PreviewView (the phone's camera is a device that can't be had here): a plain dark grey View.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    val surfaceProvider = object : Preview.SurfaceProvider {}
    val meteringPointFactory = MeteringPointFactory()

    /**
     * Only a grey fill; camera frames are never shown.
     */
    init { setBackgroundColor(Color.DKGRAY) }
}
