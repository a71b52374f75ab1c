package garvotor

/**
 * The report on an image file that a format or a mount may be handed (its constants live in
 * ImageReport.kt). Only the type is named by the code in the build so far: `NtfsFileSystem.mount`
 * and the format path take it as an optional argument.
 */
class ImageReport
