package com.fendator.capacitor

import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.host.AndroidHost
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineAwareWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsThePageWithEveryPluginRegistered() {
        AndroidHost.prepare()
        val activity = AndroidHost.launch().get()
        val bridge = activity.bridge

        assertEquals("https://localhost", shadowOf(bridge.webView).lastLoadedUrl)
        listOf(
            "FendatorBiometrics", "FendatorAnalytics", "FendatorTabs", "FendatorPasscode", "FendatorParse",
            "FendatorMail", "FendatorSystem", "FendatorFilePicker", "FendatorImageGallery", "FendatorDeepLink",
            "FendatorPdfViewer", "FendatorPodcast", "FendatorChirper", "FendatorKVStore"
        ).forEach { assertNotNull(it, bridge.getPlugin(it)) }
        assertTrue(bridge.webView.webChromeClient is AppWebChromeClient)
        assertTrue(bridge.webViewClient is OfflineAwareWebViewClient)

        val reply = AndroidHost.call(activity, "FendatorBiometrics", "isBiometricsEnabled")!!
        assertEquals(false, reply.getJSONObject("data").getBoolean("response"))
    }
}
