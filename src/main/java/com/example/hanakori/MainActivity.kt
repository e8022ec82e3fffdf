package com.example.hanakori

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.hanakori.ui.theme.HanakoriTheme

/**
 * The launcher activity. It shows HanakoriApp in the app theme and hands the link of the intent
 * that started it, and of each new intent, to the app as its pending deep link.
 */
class MainActivity : ComponentActivity() {
    private var pendingDeepLink by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RemoteCrashReporter.install(applicationContext)
        pendingDeepLink = intent?.dataString
        setContent {
            HanakoriTheme {
                HanakoriApp(
                    pendingDeepLink = pendingDeepLink,
                    onDeepLinkConsumed = { pendingDeepLink = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.dataString?.let { pendingDeepLink = it }
    }
}
