/*
 * Turns file-picker events into FilePickerAction values and publishes each one on a state flow
 * that a host observes and acts on. A MediaItemRequested event stores the media type and item
 * limit. It then emits a gallery request, a camera-permission request or a source prompt. Later
 * events for a prompt choice, a permission result or a capture reuse those stored values. The
 * camera path creates a temporary file, keeps its Uri, and turns a finished capture into the same
 * picked-items result that the gallery path produces, so a request event must come before any
 * event that reads the stored type or Uri.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.fendator.capacitor.plugin.filePicker.util.MediaPortablePathCreator
import com.fendator.capacitor.plugin.filePicker.util.TemporaryFileProvider
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.CameraSource
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType
import com.fendator.capacitor.util.dateFormatter.CommonDateFormatter
import java.io.File
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class FilePickerViewModel(
    private val deviceHasCamera: Boolean,
    private val mediaPortablePathCreator: MediaPortablePathCreator,
    private val tempFileProvider: TemporaryFileProvider
) : ViewModel() {

    /**
     * Assigned only when CameraPermissionGranted creates the capture file, and read by
     * NewMediaItemTaken, so a capture result must follow a granted permission or this lateinit is
     * read before being set.
     */
    private lateinit var currentUri: Uri

    // Tracks which is the last filter asked for by the client
    private lateinit var requestedMediaItemType: MediaItemType

    // State flow to process actions required to perform
    private val _actions = MutableStateFlow<FilePickerAction>(FilePickerAction.Init)
    /**
     * Read-only view for observers; a state flow holds only the latest action, and an action equal
     * to the current value does not reach collectors again.
     */
    val actions = _actions.asStateFlow()

    /**
     * Starts at one and is kept so a later gallery choice from the prompt still uses the limit
     * from the original request.
     */
    private var numberOfRequestedMediaItems = 1

    fun onEvent(event: FilePickerEvent) {
        when (event) {
            is FilePickerEvent.MediaItemRequested -> {
                // A type value that fromValue cannot match gives null here, so a missing or
                // unknown type is treated as IMAGE.
                requestedMediaItemType = MediaItemType.fromValue(event.mediaItemType)
                    ?: MediaItemType.IMAGE
                numberOfRequestedMediaItems = event.limit ?: 1

                // A missing or unknown source means PROMPT; CAMERA does not open the camera
                // directly but asks for permission first, or errors at once when the device has no
                // camera.
                val action = when (CameraSource.fromValue(event.cameraSource) ?: CameraSource.PROMPT) {
                    CameraSource.CAMERA -> requestMediaFromCameraAction()
                    CameraSource.GALLERY -> FilePickerAction.RequestMedia.FromGallery(
                        requestedMediaItemType,
                        numberOfRequestedMediaItems,
                    )

                    CameraSource.PROMPT -> showPickerAction(
                        headerLabel = event.headerLabel,
                        pickLabel = event.pickLabel,
                        recordLabel = event.recordLabel,
                    )
                }

                // tryEmit on a MutableStateFlow always succeeds, replacing the held value.
                _actions.tryEmit(action)
            }

            is FilePickerEvent.MediaItemsPicked -> {
                // Each Uri becomes a descriptor with its string form, a portable path and its mime
                // type, kept in the order received.
                val fileDescriptors = event.uris.map { uri ->
                    val uriAsString = uri.toString()
                    val portablePath = mediaPortablePathCreator.createFrom(uriAsString)
                    val mimeType = tempFileProvider.getMimeTypeFromUri(uri)
                    FilePickerAction.ForwardResult.FileDescriptor(uriAsString, portablePath, mimeType)
                }
                // An empty list, from the chooser or from a failed capture, becomes a dismissal
                // error naming photos or videos according to the requested type.
                val action = if (fileDescriptors.isEmpty()) {
                    // User exited chooser with no selection
                    notifyUserDismissedAction()
                } else {
                    FilePickerAction.ForwardResult.Success(fileDescriptors)
                }
                _actions.tryEmit(action)
            }

            is FilePickerEvent.CameraPermissionDenied -> {
                _actions.tryEmit(FilePickerAction.ForwardResult.Error(ERROR_CAMERA_NOT_AVAILABLE))
            }

            is FilePickerEvent.CameraPermissionGranted -> {
                // Only IOException from creating the temp file is mapped to the camera error; any
                // other exception propagates out of onEvent.
                val action = try {
                    val tempFile = createMediaFile(requestedMediaItemType)
                    currentUri = tempFileProvider.getUriFromFile(tempFile)
                    FilePickerAction.RequestMedia.FromCamera(requestedMediaItemType, currentUri)
                } catch (exception: IOException) {
                    FilePickerAction.ForwardResult.Error(ERROR_CAMERA_NOT_AVAILABLE)
                }
                _actions.tryEmit(action)
            }

            is FilePickerEvent.NewMediaItemTaken -> {
                // Routes back through MediaItemsPicked so a capture ends exactly like a gallery
                // pick: success gives a one-item Success, failure gives an empty list and
                // therefore the dismissal error.
                val result = if (event.success) listOf(currentUri) else emptyList()
                onEvent(FilePickerEvent.MediaItemsPicked(result))
            }

            is FilePickerEvent.Prompt -> {
                val action = when (event) {
                    is FilePickerEvent.Prompt.Cancelled -> {
                        notifyUserDismissedAction()
                    }

                    is FilePickerEvent.Prompt.SourceSelected.Camera -> {
                        requestMediaFromCameraAction()
                    }

                    is FilePickerEvent.Prompt.SourceSelected.Gallery -> {
                        FilePickerAction.RequestMedia.FromGallery(
                            requestedMediaItemType,
                            numberOfRequestedMediaItems,
                        )
                    }
                }
                _actions.tryEmit(action)
            }
        }
    }

    /**
     * Passes a prefix such as JPEG_<timestamp>_ with suffix .jpg for images, or VIDEO_<timestamp>_
     * with .mp4 for videos, to the provider, which may throw IOException.
     */
    @Throws(IOException::class)
    private fun createMediaFile(mediaItemType: MediaItemType): File {
        val mediaType = when (mediaItemType) {
            MediaItemType.IMAGE -> "JPEG"
            MediaItemType.VIDEO -> "VIDEO"
        }
        val timeStamp: String = CommonDateFormatter.longFormat.format(Date())
        return tempFileProvider.createTempFile(
            "${mediaType}_${timeStamp}_",
            when (mediaItemType) {
                MediaItemType.IMAGE -> ".jpg"
                MediaItemType.VIDEO -> ".mp4"
            },
        )
    }

    private fun showPickerAction(
        headerLabel: String?,
        pickLabel: String?,
        recordLabel: String?,
    ): FilePickerAction.ShowPicker {
        // Each label the caller left null takes the default for the requested type, so a video
        // request with only pickLabel set shows Video and Record video for the other two.
        return when (requestedMediaItemType) {
            MediaItemType.IMAGE -> FilePickerAction.ShowPicker(
                headerLabel = headerLabel ?: DEFAULT_VALUE_HEADER_IMAGE,
                pickLabel = pickLabel ?: DEFAULT_VALUE_PICK_IMAGE,
                recordLabel = recordLabel ?: DEFAULT_VALUE_TAKE_PICTURE,
            )

            MediaItemType.VIDEO -> FilePickerAction.ShowPicker(
                headerLabel = headerLabel ?: DEFAULT_VALUE_HEADER_VIDEO,
                pickLabel = pickLabel ?: DEFAULT_VALUE_PICK_VIDEO,
                recordLabel = recordLabel ?: DEFAULT_VALUE_RECORD_VIDEO,
            )
        }
    }

    /**
     * Shared by the direct CAMERA source and the prompt's camera choice, so both check for a
     * camera the same way.
     */
    private fun requestMediaFromCameraAction(): FilePickerAction {
        return if (deviceHasCamera) {
            FilePickerAction.RequestMedia.RequestCameraPermission
        } else {
            FilePickerAction.ForwardResult.Error(ERROR_CAMERA_NOT_AVAILABLE)
        }
    }

    private fun notifyUserDismissedAction(): FilePickerAction.ForwardResult.Error {
        val errorMessage = when (requestedMediaItemType) {
            MediaItemType.IMAGE -> ERROR_USER_DISMISSED_PHOTOS
            MediaItemType.VIDEO -> ERROR_USER_DISMISSED_VIDEOS
        }
        return FilePickerAction.ForwardResult.Error(errorMessage)
    }

    /**
     * Default prompt labels used by showPickerAction and the error texts sent in
     * ForwardResult.Error.
     */
    companion object {
        const val DEFAULT_VALUE_HEADER_IMAGE = "Photo"
        const val DEFAULT_VALUE_HEADER_VIDEO = "Video"
        const val DEFAULT_VALUE_PICK_IMAGE = "From Photos"
        const val DEFAULT_VALUE_PICK_VIDEO = "From Videos"
        const val DEFAULT_VALUE_TAKE_PICTURE = "Take picture"
        const val DEFAULT_VALUE_RECORD_VIDEO = "Record video"
        const val ERROR_CAMERA_NOT_AVAILABLE = "Device doesn't have a camera available"
        const val ERROR_USER_DISMISSED_PHOTOS = "User cancelled photos app"
        const val ERROR_USER_DISMISSED_VIDEOS = "User cancelled videos app"

    }
}
