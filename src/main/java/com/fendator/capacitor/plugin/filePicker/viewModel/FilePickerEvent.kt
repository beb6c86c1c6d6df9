package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri

/**
 * Events the plugin sends to the FilePickerViewModel: the page's request, the user's choices and
 * the results of the pickers, the camera and the permission request.
 */
sealed class FilePickerEvent {
    /**
     * The page's request; missing values fall back to the view model's defaults.
     */
    data class MediaItemRequested(
        val mediaItemType: String?,
        val cameraSource: String?,
        val limit: Int?,
        val headerLabel: String?,
        val pickLabel: String?,
        val recordLabel: String?,
    ) : FilePickerEvent()

    /**
     * The URIs the picker returned; empty when the user picked nothing.
     */
    data class MediaItemsPicked(val uris: List<Uri>) : FilePickerEvent()

    /**
     * Whether the camera stored a capture in the URI it was given.
     */
    data class NewMediaItemTaken(val success: Boolean) : FilePickerEvent()

    /**
     * Single instances, so `is` checks and equality match them by type.
     */
    data object CameraPermissionGranted : FilePickerEvent()
    data object CameraPermissionDenied : FilePickerEvent()

    /**
     * The user's answer to the source prompt.
     */
    sealed class Prompt : FilePickerEvent() {
        /**
         * Each answer is a single instance, compared by type.
         */
        data object Cancelled : Prompt()

        sealed class SourceSelected : Prompt() {
            data object Gallery : SourceSelected()
            data object Camera : SourceSelected()
        }
    }
}
