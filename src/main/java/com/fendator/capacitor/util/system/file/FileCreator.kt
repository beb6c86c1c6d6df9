package com.fendator.capacitor.util.system.file

import java.io.File
import java.io.FileOutputStream

/**
 * Creates files and file streams, so file access can be replaced in tests.
 */
interface FileCreator {

    /**
     * Returns the file at [path]; nothing is created on disk.
     */
    fun getNewFile(path: String): File

    /**
     * Returns the file [fileName] inside [directory]; nothing is created on disk.
     */
    fun getNewFile(directory: File, fileName: String): File

    /**
     * Opens a stream that writes [file] from its start; the caller closes it.
     */
    fun getNewFileOutputStream(file: File): FileOutputStream

    /**
     * Writes [content] to [fileName] inside [directory], creating the directory when missing and
     * replacing any earlier file, and returns the written file.
     */
    fun storeInLocalFile(content: ByteArray, directory: File, fileName: String): File
}
