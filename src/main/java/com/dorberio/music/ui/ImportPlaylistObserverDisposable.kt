package com.dorberio.music.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Detaches the lifecycle observer when the effect leaves the composition.
class ImportPlaylistObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removing the observer here keeps it from outliving the composition that added it.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
