package com.fendator.capacitor.util.system.file

import java.io.File
import java.io.FileOutputStream

/**
 * [FileCreator] on the device's file system.
 */
class AndroidFileCreator : FileCreator {

    override fun getNewFile(path: String): File = File(path)

    override fun getNewFile(directory: File, fileName: String): File = File(directory, fileName)

    override fun getNewFileOutputStream(file: File): FileOutputStream = FileOutputStream(file)

    override fun storeInLocalFile(content: ByteArray, directory: File, fileName: String): File {
        directory.mkdirs()
        val file = getNewFile(directory, fileName)
        file.writeBytes(content)
        return file
    }
}
