/*
 * Acts as DisposableEffect cleanup by detaching the observer from the owner's lifecycle, so it
 * gets no events after the effect leaves composition or restarts.
 */
package me.norderio.futuba.tv.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
