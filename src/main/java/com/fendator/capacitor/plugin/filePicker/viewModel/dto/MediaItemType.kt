package com.fendator.capacitor.plugin.filePicker.viewModel.dto

/**
 * The kind of media the page asks for, given as "requestedFileType".
 */
enum class MediaItemType(val value: String) {
    IMAGE("image"),
    VIDEO("video");

    /**
     * The match is case-sensitive, so "IMAGE" gives null.
     */
    companion object {
        /**
         * Returns null for a missing or unknown value.
         */
        fun fromValue(value: String?): MediaItemType? = entries.firstOrNull { it.value == value }
    }
}
