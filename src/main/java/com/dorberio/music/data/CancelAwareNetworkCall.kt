package com.dorberio.music.data

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Executes one blocking network call on an IO thread while preserving cooperative cancellation.
 *
 * A blocking call cannot observe Kotlin structured cancellation by itself. The caller registers
 * a cancel action, and cancelling the coroutine makes the watcher below invoke it. An IOException
 * thrown after cancellation is rethrown as a CancellationException.
 */
suspend fun <T> cancelAwareNetworkCall(execute: (((() -> Unit)) -> Unit) -> T): T =
    coroutineScope {
        val active = AtomicReference<(() -> Unit)?>(null)
        val cancelled = AtomicBoolean(false)
        // Undispatched start enters awaitCancellation before execute runs, so the finally block
        // sees any later cancellation.
        val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                cancelled.set(true)
                // getAndSet(null) consumes the action so it runs at most once here; its failures
                // are swallowed.
                active.getAndSet(null)?.also { runCatching(it) }
            }
        }
        try {
            withContext(Dispatchers.IO) {
                execute { given ->
                    active.set(given)
                    // The coroutine can be cancelled before this callback is invoked. Cancel
                    // immediately rather than relying on the watcher to observe an already-set flag.
                    if (cancelled.get()) runCatching(given)
                }
            }
        } catch (error: IOException) {
            if (cancelled.get()) {
                throw CancellationException("HTTP resolution cancelled").apply { initCause(error) }
            }
            throw error
        } finally {
            // Cleared before cancelling the watcher, whose finally would otherwise invoke the
            // cancel action of a finished call.
            active.set(null)
            // Without this, coroutineScope would wait forever on the watcher.
            watcher.cancel()
        }
    }
