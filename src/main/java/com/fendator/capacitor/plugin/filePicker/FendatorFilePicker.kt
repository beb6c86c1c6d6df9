/*
 * Lets web code pick images or videos from the gallery or capture them with the camera, through a
 * view model that drives every step. pickFiles saves the call and sends a request event to the
 * view model. The view model emits actions, collected in load, which performUiAction turns into a
 * bottom sheet prompt, a camera permission request, a camera or gallery launch, or resolving or
 * rejecting the saved call. Launcher results, prompt choices and permission outcomes go back to
 * the view model as events, so control loops between the two until a ForwardResult action arrives.
 * load must run before pickFiles so that the launchers and the action collector exist.
 */
package com.fendator.capacitor.plugin.filePicker

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.fendator.capacitor.plugin.filePicker.view.OptionListBottomSheetDialogFragment
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerAction
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerEvent
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerFactory
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerViewModel
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType
import com.fendator.capacitor.util.capacitor.launch

/**
 * The camera permission is declared under an alias, so getPermissionState and
 * requestPermissionForAliases refer to it by PERMISSION_CAMERA rather than by the manifest string.
 */
@CapacitorPlugin(
    name = "FendatorFilePicker",
    permissions = [
        Permission(
            strings = [Manifest.permission.CAMERA],
            alias = FendatorFilePicker.PERMISSION_CAMERA
        )
    ]
)
class FendatorFilePicker : Plugin() {

    companion object {

        /**
         * Option keys that pickFiles reads from the incoming JS call.
         */
        const val KEY_LIMIT = "limit"
        const val KEY_SOURCE = "source"
        const val KEY_FILE_TYPE = "requestedFileType"
        const val KEY_LABEL_HEADER = "promptLabelHeader"
        const val KEY_LABEL_PICK = "promptLabelPick"
        const val KEY_LABEL_RECORD = "promptLabelRecord"

        /**
         * Keys of the resolved result: a files array whose entries each carry path, webPath and
         * mimeType.
         */
        const val OUT_KEY_FILES = "files"
        const val OUT_KEY_PATH = "path"
        const val OUT_KEY_WEB_PATH = "webPath"
        const val OUT_KEY_MIME_TYPE = "mimeType"

        const val PERMISSION_CAMERA = "permissionCamera"

        /**
         * Fragment manager tag under which the bottom sheet is shown.
         */
        const val ACTION_SHEET_ID = "capacitorModalsActionSheet"

        /**
         * Must equal the name of the cameraPermissionCallback method, because the callback is
         * looked up by this string.
         */
        const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionCallback"
    }

    /**
     * Set in load and null before it, so the ?.launch calls below do nothing if load has not run.
     * The multiple-pick launcher is instead registered anew for each multi-item gallery request.
     */
    private var takePictureLauncher: ActivityResultLauncher<Uri>? = null
    private var takeVideoLauncher: ActivityResultLauncher<Uri>? = null
    private var pickMediaItemLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null
    private var pickMediaItemsLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    /**
     * Built lazily on first use, once activity, bridge and context are available; the camera check
     * is made only once.
     */
    private val viewModel: FilePickerViewModel by lazy {
        FilePickerViewModel(
            deviceHasCamera = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
            mediaPortablePathCreator = FilePickerFactory.createMediaPortablePathCreator(bridge),
            tempFileProvider = FilePickerFactory.createTemporaryFileProvider(context),
        )
    }
    /**
     * One fragment is reused for every prompt, and its title and options are replaced before each
     * show.
     */
    private val bottomDialogFragment by lazy { OptionListBottomSheetDialogFragment() }

    override fun load() {
        super.load()

        // The single picker yields a nullable uri, and listOfNotNull turns a cancelled pick into
        // an empty list. Both pickers therefore report through the same MediaItemsPicked event.
        pickMediaItemLauncher = bridge.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            viewModel.onEvent(FilePickerEvent.MediaItemsPicked(listOfNotNull(uri)))
        }

        // The capture contracts return only a success flag, because the target uri is supplied
        // when the launcher is started.
        takePictureLauncher = bridge.registerForActivityResult(ActivityResultContracts.TakePicture()) { resultOK ->
            viewModel.onEvent(FilePickerEvent.NewMediaItemTaken(resultOK))
        }
        takeVideoLauncher = bridge.registerForActivityResult(ActivityResultContracts.CaptureVideo()) { resultOK ->
            viewModel.onEvent(FilePickerEvent.NewMediaItemTaken(resultOK))
        }

        // Collects view model actions for the plugin's lifetime; every UI step is started from
        // here.
        launch(bridge) { viewModel.actions.collect { performUiAction(it) } }
    }

    @PluginMethod
    fun pickFiles(call: PluginCall) {
        // Saved so that later asynchronous actions can resolve or reject it through savedLastCall;
        // a new pickFiles call replaces it.
        saveCall(call)
        // Each option is passed on exactly as read, so options absent from the call arrive as
        // null.
        viewModel.onEvent(
            FilePickerEvent.MediaItemRequested(
                mediaItemType = call.getString(KEY_FILE_TYPE),
                cameraSource = call.getString(KEY_SOURCE),
                limit = call.getInt(KEY_LIMIT),
                headerLabel = call.getString(KEY_LABEL_HEADER),
                pickLabel = call.getString(KEY_LABEL_PICK),
                recordLabel = call.getString(KEY_LABEL_RECORD),
            )
        )
    }

    /**
     * Invoked by name after requestPermission. It re-reads the permission state and reports either
     * granted or denied.
     */
    @PermissionCallback
    fun cameraPermissionCallback(call: PluginCall) {
        viewModel.onEvent(
            if (getPermissionState(PERMISSION_CAMERA) == PermissionState.GRANTED) {
                FilePickerEvent.CameraPermissionGranted
            } else {
                FilePickerEvent.CameraPermissionDenied
            }
        )
    }

    /**
     * Runs for each action collected in load. Init needs no UI work.
     */
    fun performUiAction(action: FilePickerAction) {
        when (action) {
            is FilePickerAction.Init -> Unit

            is FilePickerAction.ShowPicker -> showMediaPickPrompt(
                title = action.headerLabel,
                optionPickTitle = action.pickLabel,
                optionRecordTitle = action.recordLabel,
                onCancelled = {
                    viewModel.onEvent(FilePickerEvent.Prompt.Cancelled)
                },
                onIndexSelected = { index ->
                    when (index) {
                        // The indices follow the option order set in showMediaPickPrompt: 0 is the
                        // pick label and 1 is the record label. Any other index is ignored.
                        0 -> viewModel.onEvent(FilePickerEvent.Prompt.SourceSelected.Gallery)
                        1 -> viewModel.onEvent(FilePickerEvent.Prompt.SourceSelected.Camera)
                    }
                }
            )

            is FilePickerAction.RequestMedia.RequestCameraPermission -> {
                // The saved call is passed along so that the permission callback is tied to the
                // pending pickFiles request.
                requestPermission(
                    arrayOf(PERMISSION_CAMERA),
                    savedLastCall,
                    CAMERA_CALLBACK_FUNCTION_NAME
                )
            }

            is FilePickerAction.RequestMedia.FromCamera -> {
                // The camera writes to action.uri, and only its success flag comes back through
                // NewMediaItemTaken.
                when (action.type) {
                    MediaItemType.IMAGE -> takePictureLauncher?.launch(action.uri)
                    MediaItemType.VIDEO -> takeVideoLauncher?.launch(action.uri)
                }
            }

            is FilePickerAction.RequestMedia.FromGallery -> {
                // A limit of 1 or less keeps the single-item launcher registered in load.
                var launcher = pickMediaItemLauncher

                if (action.limit > 1) {
                    // Multiple selection needs its own launcher, registered under the call's id;
                    // the one from the call before is unregistered first.
                    pickMediaItemsLauncher?.unregister()
                    // Registering on the activity's registry keyed by the call's callbackId gives
                    // each request its own key. For example, a limit of 5 registers
                    // PickMultipleVisualMedia(5), which caps the selection at five items.
                    launcher = activity.activityResultRegistry.register(
                        /* key = */ savedLastCall.callbackId,
                        /* contract = */ ActivityResultContracts.PickMultipleVisualMedia(action.limit),
                        /* callback = */ { uris -> viewModel.onEvent(FilePickerEvent.MediaItemsPicked(uris)) }
                    )
                    pickMediaItemsLauncher = launcher
                }

                // The picker is restricted to images or to videos according to action.type.
                launcher?.launch(
                    PickVisualMediaRequest(
                        mediaType = when (action.type) {
                            MediaItemType.IMAGE -> ActivityResultContracts.PickVisualMedia.ImageOnly
                            MediaItemType.VIDEO -> ActivityResultContracts.PickVisualMedia.VideoOnly
                        }
                    )
                )
            }

            is FilePickerAction.ForwardResult.Success -> {
                // Resolves with {files: [{path, webPath, mimeType}, ...]}, with one entry for each
                // item in action.files, in list order.
                savedLastCall.resolve(
                    JSObject().apply {
                        put(OUT_KEY_FILES,
                            JSArray().apply {
                                action.files.forEach { item ->
                                    put(JSObject().apply {
                                        put(OUT_KEY_PATH, item.path)
                                        put(OUT_KEY_WEB_PATH, item.portablePath)
                                        put(OUT_KEY_MIME_TYPE, item.mimeType)
                                    })
                                }
                            }
                        )
                    }
                )
            }

            is FilePickerAction.ForwardResult.Error -> savedLastCall.reject(action.description)
        }
    }

    private fun showMediaPickPrompt(
        title: String,
        optionPickTitle: String,
        optionRecordTitle: String,
        onCancelled: () -> Unit,
        onIndexSelected: (index: Int) -> Unit,
    ) {
        // The order of the options in this list sets the indices that onIndexSelected receives.
        bottomDialogFragment.setTitle(title)
        bottomDialogFragment.setOptions(
            options = listOf(optionPickTitle, optionRecordTitle),
            onSelected = onIndexSelected,
            onCanceled = onCancelled,
        )
        // The sheet is shown only when an activity is present; otherwise nothing is displayed and
        // no callback fires.
        activity?.also {
            bottomDialogFragment.show(it.supportFragmentManager, ACTION_SHEET_ID)
        }
    }

    /**
     * Wraps requestPermissionForAliases so that performUiAction can request the camera permission
     * with its own callback name.
     */
    fun requestPermission(aliases: Array<String>, call: PluginCall, callbackName: String) {
        requestPermissionForAliases(aliases, call, callbackName)
    }
}
