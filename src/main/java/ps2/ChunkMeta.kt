package ps2

/**
 * Metadata describing a chunk file.
 *
 * Fields:
 * - fileName: chunk file name
 * - crc: CRC string of the chunk
 * - publisher: publisher code
 * - index: chunk index
 */
data class ChunkMeta(val fileName: String, val crc: String, val publisher: String, val index: Int)
