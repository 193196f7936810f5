package me.norderio.futuba.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import me.norderio.futuba.tv.tv.TvHomeSync

/**
 * The launcher activity: shows the Compose app and publishes the TV home channel at launch.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletonsMainActivityKt.appContent)
        lifecycleScope.launch { TvHomeSync.syncOnLaunch(applicationContext, MAX_HOME_PROGRAMS) }
    }

    companion object {
        private const val MAX_HOME_PROGRAMS = 10
    }
}
