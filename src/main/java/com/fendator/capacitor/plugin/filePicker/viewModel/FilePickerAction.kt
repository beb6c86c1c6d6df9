package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType

/**
 * UI work the FilePickerViewModel asks the plugin to perform.
 *
 * The actions travel through a StateFlow, which drops a value equal to the current one. Actions
 * that carry values are therefore plain classes, compared by identity, so that a repeated action
 * (e.g. the same error for two calls in a row) still reaches the plugin.
 */
sealed class FilePickerAction {
    /**
     * The flow's initial value; nothing to do.
     */
    data object Init : FilePickerAction()

    /**
     * Show the prompt sheet with a pick option and a record option.
     */
    class ShowPicker(
        val headerLabel: String,
        val pickLabel: String,
        val recordLabel: String,
    ) : FilePickerAction()

    sealed class RequestMedia : FilePickerAction() {
        /**
         * As a data object it is always equal to itself. Set twice in a row, the StateFlow passes
         * it on only once.
         */
        data object RequestCameraPermission : RequestMedia()

        /**
         * Capture a picture or video into the given URI.
         */
        class FromCamera(val type: MediaItemType, val uri: Uri) : RequestMedia()

        /**
         * Open the photo picker; a limit above 1 allows several items.
         */
        class FromGallery(val type: MediaItemType, val limit: Int) : RequestMedia()
    }

    /**
     * Ends the pending call. FileDescriptor is not an action but Success's payload; it compares by
     * value.
     */
    sealed class ForwardResult : FilePickerAction() {
        /**
         * @param path: The picked item's URI.
         * @param portablePath: The path the web page can load the item from.
         * @param mimeType: The item's MIME type, if known.
         */
        data class FileDescriptor(
            val path: String,
            val portablePath: String,
            val mimeType: String?,
        )

        /**
         * Resolve the call with the picked files.
         */
        class Success(val files: List<FileDescriptor>) : ForwardResult()

        /**
         * Reject the call with the description.
         */
        class Error(val description: String) : ForwardResult()
    }
}
