package com.fendator.capacitor.util.capacitor

import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Bridge
import com.getcapacitor.Plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts coroutines for a plugin; passing one in replaces the bridge's scope, e.g. in tests.
 */
fun interface CoroutineLauncher {
    fun launch(block: suspend CoroutineScope.() -> Unit): Job
}

/**
 * Launches [block] with [coroutineLauncher], or on the bridge's scope when none is given.
 */
fun Plugin.launch(
    coroutineLauncher: CoroutineLauncher? = null,
    block: suspend CoroutineScope.() -> Unit
): Job = coroutineLauncher?.launch(block) ?: launch(bridge, block)

/**
 * Launches [block] on the bridge's scope, the lifecycle scope of the bridge's activity: it runs on
 * the main thread and is cancelled when the activity is destroyed.
 */
fun launch(bridge: Bridge, block: suspend CoroutineScope.() -> Unit): Job =
    bridge.activity.lifecycleScope.launch(block = block)
