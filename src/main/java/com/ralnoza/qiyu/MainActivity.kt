/*
 * Entry activity: initializes the Http helper with the application context, enables edge-to-edge
 * drawing, then shows the App composable as its content.
 */
package com.ralnoza.qiyu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.ralnoza.qiyu.net.Http

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs before setContent, so Http is initialized before App is composed.
    Http.init(applicationContext)
    enableEdgeToEdge()
    setContent {
      App()
    }
  }
}
