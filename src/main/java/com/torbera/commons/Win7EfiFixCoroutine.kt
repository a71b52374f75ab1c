package com.torbera.commons

import com.torbera.filesystems.windows.WimLib
import bravalor.BravaLor
import garvotor.ImageInfo
import garvotor.ImageReport
import app.filesystem.utils.UsbFileStreamFactory
import java.io.File
import java.io.FileInputStream

/**
 * Copies Windows/Boot/EFI/bootmgfw.efi out of the first image of the install WIM to
 * /efi/boot/bootx64.efi when that EFI boot file is missing.
 * */
suspend fun win7EfiFixCoroutine(imgReport: ImageReport, bravaLor:BravaLor): Boolean {
    val CTX = MyApplication.getInstance()

    val cacheDir=CTX.cacheDir
    val tmpDir: File = cacheDir.resolve("win7efi")

    try {
        // Non-Windows or non-EFI images need no fix and count as success.
        if (!(imgReport.isWindowsImage() && imgReport.isEfiBootable())) return true

        //Does this image already have the EFI boot path?
        if (bravaLor.exists("/efi/boot/bootx64.efi")) {
            return true
        }

        val winImg=imgReport.imageEntries().find { it.flags().has(ImageInfo.ImageFlavor.WININST) }
        val winInsetPath=winImg?.path()

        //No install image to take bootmgfw.efi from, nothing to fix
        if(winImg==null||winInsetPath==null) return true

        // Clears leftovers from an earlier run, so the existence check after extraction sees only
        // this extraction.
        if (tmpDir.exists()) tmpDir.deleteRecursively()
        if(!tmpDir.exists())tmpDir.mkdirs()

        val EFIBOOTFILEPATH="/efi/boot/bootx64.efi"

        val tmpBootmgfw= tmpDir.resolve("Windows/Boot/EFI/bootmgfw.efi")

        try {
            WimLib.globalInit()
            // Prefixes "/" and collapses each run of slashes or backslashes to one "/", so
            // "sources\\install.wim" becomes "/sources/install.wim".
            WimLib.openWim(bravaLor, "/$winInsetPath".replace(Regex("\\\\+|/+"), "/")).use { wimImage ->
                //1 = first image of the WIM
                WimLib.extractPaths(wimImage, 1/*Index 1*/, tmpDir.absolutePath, arrayOf("Windows/Boot/EFI/bootmgfw.efi"))
            }
        }catch (e: Exception){e.printStackTrace(); return false}
        finally { WimLib.globalCleanup() }

        // Nothing extracted counts as nothing to fix, not as failure.
        if(!tmpBootmgfw.exists()) return true

        //Create the target file with the extracted size, then copy the contents into it
        bravaLor.createFile(EFIBOOTFILEPATH,tmpBootmgfw.length())
        val usbFile = bravaLor.openFile(EFIBOOTFILEPATH).value() ?: return false
        FileInputStream(tmpBootmgfw).use { input ->
            UsbFileStreamFactory.createBufferedOutputStream(usbFile).use { output ->
                input.copyTo(output)
            }
        }
        return true
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
    finally {
        // Runs on every return path, including the early ones.
        if (tmpDir.exists()) tmpDir.deleteRecursively()
    }
}
