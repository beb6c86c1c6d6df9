/*
 * Lists the gallery item kinds with their string values; fromString matches them exactly and falls
 * back to IMAGE for anything else.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
enum class GalleryItemType(val value: String) : Parcelable {
    IMAGE("image"),
    GIF_IMAGE("gif");

    companion object {
        fun fromString(type: String): GalleryItemType {
            return entries.firstOrNull { it.value == type } ?: IMAGE
        }
    }
}
