/*
 * Holds a partition's renamable name, fixed start and end offsets, and a nullable owner type.
 */
package app.config

import bravalor.BravaLor

class Partition(
    partitionName: String,
    val startOffset: Long,
    val endOffset: Long,
    var owner: BravaLor.FileSystemType?
) {
    var name: String = partitionName
        set(newValue) { field = newValue }
}
