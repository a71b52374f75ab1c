/*
 * Holds the file names, relative paths, magic byte sequences and size figures used to recognise
 * boot images and their loaders. Getters return these shared arrays and the map. Two string
 * helpers compare slash-separated paths and strip unprintable characters.
 */
package garvotor

import app.filesystem.utils.Architecture

/**
 * Keys are all lowercase and map lookup is exact, so a mixed-case boot file name finds no
 * architecture unless it is lowercased first.
 */
val BOOT_FILE_ARCHES = mapOf(
    "boot.efi" to Architecture.IA32,
    "bootia32.efi" to Architecture.IA32,
    "bootia64.efi" to Architecture.IA64,
    "bootx64.efi" to Architecture.X64,
    "bootarm.efi" to Architecture.ARM,
    "bootaa64.efi" to Architecture.ARM64,
    "bootebc.efi" to Architecture.EBC,
    "bootriscv32.efi" to Architecture.RV32,
    "bootriscv64.efi" to Architecture.RV64,
    "bootriscv128.efi" to Architecture.RV128,
)
const val SOURCES_DIR = "sources"
val INSTALL_IMAGE_NAMES = arrayOf("install.wim", "install.esd", "install.swm")
val BOOT_WIM_NAMES = arrayOf("boot.wim")
const val TXTSETUP_SIF = "txtsetup.sif"
val WINDOWS_SETUP_FILES = arrayOf(TXTSETUP_SIF, "ntdetect.com", "setupldr.bin")
val ISOLINUX_BOOT_FILES = arrayOf("isolinux.bin", "boot.bin")
const val GRUB_NORMAL_MOD = "boot/grub/i386-pc/normal.mod"
/**
 * Paths carry no leading slash, and matchesPathSegments ignores leading, trailing and doubled
 * slashes when comparing against them.
 */
val ISOLINUX_CFG_PATHS = arrayOf("boot/i386/loader/isolinux.cfg", "boot/x86_64/loader/isolinux.cfg")
val WIM_MAGIC = byteArrayOf(77, 83, 87, 73, 77, 0, 0, 0)
val BOOT_SIGNATURE = byteArrayOf(0x55, 0xAA.toByte())
const val BOOT_SIGNATURE_OFFSET = 510L
val KOLY_MAGIC = byteArrayOf(0x6B, 0x6F, 0x6C, 0x79) // "koly" in ASCII
const val TXT_CFG = "txt.cfg"
const val SYSLINUX_CFG = "syslinux.cfg"
val SYSLINUX_CONFIG_NAMES = arrayOf(SYSLINUX_CFG, TXT_CFG, "isolinux.cfg", "extlinux.conf", "live.cfg")
const val MENU_C32 = "menu.c32"
const val MENU_C32_SIZE = 53500
const val VESAMENU_C32 = "vesamenu.c32"
const val VESAMENU_C32_SIZE = 148000
val GRUB_CONFIG_NAMES = arrayOf("grub.cfg", "loopback.cfg")
const val MENU_CFG = "menu.cfg"
const val CASPER_DIR = "casper"
const val POP_OS_DIR = "pop-os"
const val LDLINUX_C32 = "ldlinux.c32"
const val LDLINUX_SYS = "ldlinux.sys"
const val BOOTMGR = "bootmgr"
const val BOOTMGR_EFI = "bootmgr.efi"
const val GRLDR = "grldr"
const val KOLIBRI_IMG = "kolibri.img"
const val MISO_EXTENSION = ".miso"
val CHECKSUM_FILE_NAMES = arrayOf("MD5SUMS", "md5sum.txt")
const val SETUPLDR_SYS = "setupldr.sys"
/**
 * Unanchored with a lazy middle. find matches from "efi" to the first following ".img", as in
 * "efiboot.img", while matches requires the whole name to fit the pattern.
 */
val EFI_IMAGE_PATTERN = Regex("efi.*?\\.img")
const val EFI_BOOT_DIR = "efi/boot"


/**
 * Returns the shared array instance rather than a copy, as every getter below does, so writing
 * into a returned array changes it for all callers.
 */
fun getBootSignature(): ByteArray {
    return BOOT_SIGNATURE
}

fun getKolyMagic(): ByteArray {
    return KOLY_MAGIC
}

fun getBootFileArches(): Map<String, Architecture> {
    return BOOT_FILE_ARCHES
}

fun getEfiImagePattern(): Regex {
    return EFI_IMAGE_PATTERN
}

fun getGrubConfigNames(): Array<String> {
    return GRUB_CONFIG_NAMES
}

fun getIsolinuxBootFiles(): Array<String> {
    return ISOLINUX_BOOT_FILES
}

fun getChecksumFileNames(): Array<String> {
    return CHECKSUM_FILE_NAMES
}

fun getWindowsSetupFiles(): Array<String> {

    return WINDOWS_SETUP_FILES
}

fun getSyslinuxConfigNames(): Array<String> {
    return SYSLINUX_CONFIG_NAMES
}

fun getWimMagic(): ByteArray {
    return WIM_MAGIC
}

fun getBootWimNames(): Array<String> {
    return BOOT_WIM_NAMES
}

fun getInstallImageNames(): Array<String> {
    return INSTALL_IMAGE_NAMES
}

/**
 * Checks whether two slash-separated paths consist of the same non-empty segments.
 */
fun String.matchesPathSegments(other: String, ignoreCase: Boolean = false): Boolean {
// Split paths into segments and remove empty parts from multiple consecutive slashes
    val segments1 = this.split("/").filter { it.isNotEmpty() }
    val segments2 = other.split("/").filter { it.isNotEmpty() }

    // If different number of segments, they can't match
    if (segments1.size != segments2.size) {
        return false
    }

    // Compare each segment
    for (i in segments1.indices) {
        // Segments are compared pairwise. For example, "/Boot//grub/" and "boot/grub" both split
        // to two segments, but they match only when ignoreCase is true.
        if (!segments1[i].equals(segments2[i], ignoreCase)) {
            return false
        }
    }

    return true
}

fun stripNonPrintable(input: String): String {
    // Keeps printable ASCII from space to tilde plus line feed and carriage return. Tabs and every
    // non-ASCII character, such as accented letters, are removed.
    return input.replace(Regex("[^\\x20-\\x7E\\x0A\\x0D]"), "")
}
