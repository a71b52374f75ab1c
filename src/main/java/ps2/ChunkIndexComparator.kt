package ps2

/**
 * Comparator for sorting chunk metadata by chunk index.
 *
 * This comparator orders `ChunkMeta` objects by their numeric index.
 *
 * @param T Generic type (unused)
 */
class ChunkIndexComparator<T> : Comparator<ChunkMeta>
{
    /**
     * Ascending by index. Equal indices compare as 0.
     */
    override fun compare(a: ChunkMeta, b: ChunkMeta): Int = compareValues(a.index, b.index)
}
