package com.fendator.capacitor.plugin.filePicker.viewModel

import android.content.Context
import com.fendator.capacitor.plugin.filePicker.util.AndroidTemporaryFileProvider
import com.fendator.capacitor.plugin.filePicker.util.MediaPortablePathCreator
import com.fendator.capacitor.plugin.filePicker.util.TemporaryFileProvider
import com.getcapacitor.Bridge

/**
 * Builds the dependencies of the FilePickerViewModel.
 */
object FilePickerFactory {

    /**
     * Web paths are built against the bridge's local URL.
     */
    fun createMediaPortablePathCreator(bridge: Bridge): MediaPortablePathCreator =
        MediaPortablePathCreator(bridge.localUrl)

    /**
     * The provider keeps this context for every call: temp files go to its cacheDir, and MIME
     * types come from its contentResolver.
     */
    fun createTemporaryFileProvider(context: Context): TemporaryFileProvider =
        AndroidTemporaryFileProvider(context)
}
