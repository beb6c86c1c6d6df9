package com.fendator.capacitor.util.media

import com.google.common.util.concurrent.ListenableFuture

/**
 * True when the future has completed with a result, so get() returns at once without throwing;
 * false while pending, when cancelled or when it failed.
 */
fun <T> ListenableFuture<T>.isReady(): Boolean =
    isDone && !isCancelled && runCatching { get() }.isSuccess
