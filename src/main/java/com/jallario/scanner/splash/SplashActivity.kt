/*
 * Shows a full-screen light-blue branding screen for about two seconds, then opens
 * StartupActivity.
 */
package com.jallario.scanner.splash

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.jallario.scanner.startup.StartupActivity
import kotlinx.coroutines.delay

class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFB3E5FC))) { // svetloplava
                Text(
                    text = "Powered by Examplesoft",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.DarkGray,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            // Keyed on Unit, the effect starts once when the content enters composition and does
            // not restart on recomposition. It is cancelled if the composition leaves before the
            // delay ends, and then nothing is launched.
            LaunchedEffect(Unit) {
                delay(2000)
                startActivity(Intent(this@SplashActivity, StartupActivity::class.java))
                // Finishing after the launch keeps the splash out of the back stack, so Back from
                // StartupActivity does not return here.
                finish()
            }
        }
    }
}
