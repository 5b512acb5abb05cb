package com.jallario.scanner.info

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class DeviceInfoActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DeviceInfoScreen()
        }
    }
}
