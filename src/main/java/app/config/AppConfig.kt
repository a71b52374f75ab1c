/*
 * Holds an enabled flag, a config source and the list of partitions.
 */
package app.config

import source.ConfigSource

class AppConfig {
    var enabled: Boolean = false
    var provider: ConfigSource? = null
    var partitions: List<Partition> = emptyList()

    // Partitions ordered by their start offset
    val sortedPartitions: List<Partition>
        get() = partitions.sortedWith(PartitionComparator())

    /**
     * Orders partitions by ascending `startOffset`. `sortedWith` is stable, so equal offsets keep
     * their list order, and each read returns a new list.
     */
    class PartitionComparator : Comparator<Partition> {
        override fun compare(first: Partition, second: Partition): Int {
            return compareValues(first.startOffset, second.startOffset)
        }
    }
}
