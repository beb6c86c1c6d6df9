package com.fendator.capacitor.plugin.filePicker.viewModel.dto

/**
 * Where the page wants the media from, given as "source": the camera, the photo picker, or a
 * prompt that lets the user choose.
 */
enum class CameraSource(val value: String) {
    CAMERA("CAMERA"),
    /**
     * The page sends "PHOTOS" for the gallery, not "GALLERY".
     */
    GALLERY("PHOTOS"),
    PROMPT("PROMPT");

    /**
     * The match is case-sensitive, so "camera" gives null.
     */
    companion object {
        /**
         * Returns null for a missing or unknown value.
         */
        fun fromValue(value: String?): CameraSource? = entries.firstOrNull { it.value == value }
    }
}
