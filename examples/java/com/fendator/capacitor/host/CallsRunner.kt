package com.fendator.capacitor.host

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app the way Android would (Robolectric stands in for the device) and posts each call
 * of a calls file to the bridge exactly as the page's JavaScript does, printing every reply and
 * event that the bridge sends back to the page.
 *
 * The calls file is a JSON array of {"pluginId", "methodName", "options"}; an "addListener" call
 * registers a page listener whose events are printed as they come.
 */
@RunWith(RobolectricTestRunner::class)
class CallsRunner {

    @Test
    fun run() {
        // Fails with an exception when the "calls" property is unset; main sets it before running.
        val calls = JSONArray(File(System.getProperty(CALLS_PROPERTY)).readText())
        AndroidHost.prepare()
        val activity = AndroidHost.launch().get()
        var printed = 0
        // printed counts the messages already shown, so each round prints only the newer ones.
        fun printNew() {
            val messages = AndroidHost.messages()
            messages.drop(printed).forEach { println("<- $it") }
            printed = messages.size
        }
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val pluginId = call.getString("pluginId")
            val methodName = call.getString("methodName")
            val options = call.optJSONObject("options") ?: JSONObject()
            println("-> $pluginId.$methodName $options")
            val callbackId = AndroidHost.post(activity, pluginId, methodName, options)
            // An addListener call waits only briefly, and nothing is printed if it stays silent.
            // Its events are printed in later rounds.
            val timeout = if (methodName == "addListener") 500L else 10_000L
            AndroidHost.await(timeout) { AndroidHost.replies(callbackId).firstOrNull() }
                ?: if (methodName != "addListener") println("   (no reply within ${timeout / 1000} s)") else Unit
            printNew()
        }
        // Runs the looper for another 0.5 s, so events arriving after the last call still get
        // printed.
        AndroidHost.await(500) { null }
        printNew()
    }

    companion object {
        private const val CALLS_PROPERTY = "calls"

        @JvmStatic
        fun main(args: Array<String>) {
            // The default path is relative to the working directory.
            System.setProperty(CALLS_PROPERTY, args.firstOrNull() ?: "examples/calls.json")
            val result = JUnitCore().run(CallsRunner::class.java)
            result.failures.forEach { println(it.trace) }
            // Exits with 1 if any failure occurred.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
