/*
 * Hosts the Compose UI: the activity's AppStore view model, kept across recreation by viewModels,
 * is passed to RootScreen under MaterialTheme.
 */
package me.zendevex.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    private val store: AppStore by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { RootScreen(store) } }
    }
}
