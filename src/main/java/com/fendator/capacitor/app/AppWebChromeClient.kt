package com.fendator.capacitor.app

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

/**
 * The app's WebChromeClient; it keeps Capacitor's handling of permissions, file choosers and
 * dialogs.
 */
class AppWebChromeClient(bridge: Bridge) : BridgeWebChromeClient(bridge)
