/*
 * Stores a fixed number of bits, addressed by Long indices, in off-heap direct LongBuffers of up
 * to 2^27 words each, so it can hold more bits than one Int-indexed buffer. Every access splits
 * the index into segment, word within segment, and bit within word. Single-bit get, set and clear
 * ignore out-of-range indices, and get returns false for them. Range counts and the forward and
 * backward searches walk words across segment boundaries, masking partial words at the ends. No
 * method changes the length.
 */
package app.collections

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.LongBuffer

class LongBitSet(val size: Long) {
  companion object {
    const val SEGMENT_SHIFT = 27
    const val SEGMENT_SIZE = 1 shl SEGMENT_SHIFT // 134,217,728 longs per segment = 1GB
    const val SEGMENT_MASK = SEGMENT_SIZE - 1L
    // bit index to segment index: 6 bits within a word plus SEGMENT_SHIFT
    const val INDEX_SHIFT = 6 + SEGMENT_SHIFT // 33
  }

  val wordCount = (size+63)ushr 6 // Number of 64-bit longs needed
  val segmentCount = ((wordCount + SEGMENT_SIZE - 1) / SEGMENT_SIZE).toInt() // ceiling of wordCount / SEGMENT_SIZE
  /**
   * Every segment but the last has SEGMENT_SIZE words, and allocateDirect returns zeroed memory,
   * so all bits start clear. A size of 100 gives 2 words in one segment.
   */
  val segments = Array<LongBuffer>(segmentCount) { i ->
    val wordsInSegment = minOf(SEGMENT_SIZE.toLong(), wordCount - (i.toLong() shl SEGMENT_SHIFT)).toInt()
    ByteBuffer.allocateDirect(wordsInSegment * Long.SIZE_BYTES)
      .order(ByteOrder.nativeOrder())
      .asLongBuffer()
  }

  fun clearBit(index: Long) {
    if (index < 0 || index >= size) return
    // SEGMENT_MASK picks the word within its segment; INDEX_SHIFT picks the segment from the bit
    // index.
    val wordIndex = ((index ushr 6) and SEGMENT_MASK).toInt()
    // Example: bit 10,000,000,000 is word 156,250,000. Its segment is 10^10 >>> 33 = 1, its word
    // within that segment is 22,032,272, and its bit is 0.
    val segmentIndex = (index ushr INDEX_SHIFT).toInt()
    val segment = segments[segmentIndex]
    val bitIndex = (index and 63L).toInt()
    val mask = (1L shl bitIndex)
    val word = segment.get(wordIndex)
    segment.put(wordIndex, word and mask.inv())
  }

  fun clearAll() {
    for (segment in segments) {
      for (word in 0 until segment.capacity()) {
        segment.put(word, 0L)
      }
    }
  }

  /**
   * duplicate shares the source's content but has its own position. Rewinding it and bulk-putting
   * copies the whole segment without moving the source. The target is rewound because the relative
   * put advanced its position.
   */
  fun copy(): LongBitSet {
    var result = LongBitSet(size)
    for (i in segments.indices) {
      var segmentCopy = segments[i].duplicate()
      segmentCopy.rewind()
      result.segments[i].put( segmentCopy )
      result.segments[i].rewind()
    }
    return result
  }

  /**
   * Counts zero bits in the inclusive range [from, to], clipped to [0, size-1], so padding bits
   * past size are never counted.
   */
  fun countClearedRange(
    from: Long,
    to: Long
  ): Long {
    if (from > to) return 0
    if (to < 0 || from >= size) return 0
    val from = from.coerceAtLeast(0)
    val to = to.coerceAtMost(size-1)

    val startLong = from ushr 6
    val endLong = to ushr 6

    var count = 0L

    for (long in startLong..endLong) {
      val segmentIndex = (long ushr SEGMENT_SHIFT).toInt()
      val wordIndex = (long and SEGMENT_MASK).toInt()

      val startBit = if (long == startLong) (from and 63L).toInt() else 0
      val endBit = if (long == endLong) (to and 63L).toInt() else 63

      // The two masks keep bits startBit..endBit. For from 3 and to 5 in one word, mask covers
      // bits 3-5; if only bit 4 of the word is set, 2 cleared bits are counted.
      val startMask = if (startBit == 0) -1L else (-1L shl startBit)
      val endMask = if (endBit == 63) -1L else (-1L ushr (63 - endBit))
      val mask = startMask and endMask

      // The masked word is inverted and masked again, so bits outside the range are not counted as
      // cleared.
      val clearedBits = (segments[segmentIndex].get(wordIndex) and mask).inv() and mask
      count += java.lang.Long.bitCount(clearedBits)
    }
    return count
  }

  /**
   * Uses the same word walk and masks as countClearedRange, but counts the set bits.
   */
  fun countSetRange(
    from: Long,
    to: Long
  ): Long {
    if (from > to) return 0
    if (to < 0 || from >= size) return 0
    val from = from.coerceAtLeast(0)
    val to = to.coerceAtMost(size-1)

    val startLong = from ushr 6
    val endLong = to ushr 6

    var count = 0L

    for (long in startLong..endLong) {
      val segmentIndex = (long ushr SEGMENT_SHIFT).toInt()
      val wordIndex = (long and SEGMENT_MASK).toInt()

      val startBit = if (long == startLong) (from and 63L).toInt() else 0
      val endBit = if (long == endLong) (to and 63L).toInt() else 63

      val startMask = if (startBit == 0) -1L else (-1L shl startBit)
      val endMask = if (endBit == 63) -1L else (-1L ushr (63 - endBit))
      val mask = startMask and endMask

      val setBits = segments[segmentIndex].get(wordIndex) and mask
      count += java.lang.Long.bitCount(setBits)
    }
    return count
  }


  operator fun get(index: Long): Boolean {
    if (index < 0 || index >= size) return false
    val wordIndex = ((index ushr 6) and SEGMENT_MASK).toInt()
    val segmentIndex = (index ushr INDEX_SHIFT).toInt()
    val segment = segments[segmentIndex]
    val bitIndex = (index and 63L).toInt()
    val mask = (1L shl bitIndex)
    return (segment.get(wordIndex) and mask) != 0L
  }

  fun length(): Long {
    return size
  }

  /**
   * Returns at the first nonzero word; an empty set reads every word.
   */
  fun isEmpty(): Boolean {
    for (segment in segments) {
      for (word in 0 until segment.capacity()) {
        if (segment.get(word) != 0L) {
          return false
        }
      }
    }
    return true
  }

  fun any(): Boolean = !isEmpty()

  fun nextClearBit(from: Long): Long {
    if (from < 0) return -1L
    if (from >= size) return -1L

    var currentSegmentIndex = (from ushr INDEX_SHIFT).toInt()
    var currentLongIndex = ((from ushr 6) and SEGMENT_MASK).toInt()
    // Only the first word is masked, to drop the bits below from; later words are read whole.
    var currentBitMask = -1L shl (from and 63L).toInt()

    while (true) {
      val word = segments[currentSegmentIndex][currentLongIndex]
      val clearBits = word.inv() and currentBitMask
      if (clearBits != 0L) {
        val bitIndex = java.lang.Long.numberOfTrailingZeros(clearBits)
        val globalBitIndex = (currentSegmentIndex.toLong() shl INDEX_SHIFT) + (currentLongIndex.toLong() shl 6) + bitIndex
        // setBit never writes past size, so the last word's padding bits stay zero. A clear bit
        // found there means there is none in range. Example: with size 100 and bits 0-99 set, the
        // search finds bit 100 and returns -1.
        return if (globalBitIndex < size) globalBitIndex else -1L
      }

      // Move to next Long
      currentLongIndex++
      if (currentLongIndex == segments[currentSegmentIndex].capacity()) {
        currentLongIndex = 0
        currentSegmentIndex++
        if (currentSegmentIndex == segmentCount) return -1L
      }

      currentBitMask = -1L  // Next long starts from bit 0
    }
  }

  fun nextSetBit(from: Long): Long {
    if (from < 0) return -1L
    if (from >= size) return -1L

    var i = from ushr 6
    var segmentIndex = (i ushr SEGMENT_SHIFT).toInt()
    var wordIndex = (i and SEGMENT_MASK).toInt()
    var word = segments[segmentIndex].get(wordIndex) and (-1L shl (from and 63L).toInt())

    while (true) {
      if (word != 0L) {
        // i is the global word index, rebuilt after each step from segment and word, so the result
        // is i*64 plus the lowest set bit.
        val result = (i shl 6) + java.lang.Long.numberOfTrailingZeros(word)
        return if (result < size) result else -1L
      }
      wordIndex++
      if (wordIndex == segments[segmentIndex].capacity()) {
        wordIndex = 0
        segmentIndex++
        if (segmentIndex == segmentCount) return -1L
      }
      i = (segmentIndex.toLong() shl SEGMENT_SHIFT) + wordIndex.toLong()
      word = segments[segmentIndex].get(wordIndex)
    }
  }

  fun previousSetBit(from: Long): Long {
    if (from < 0) return -1L
    // An index at or past size is clamped to the last bit; for size 0 that is -1, which the next
    // check returns.
    val from = if(from >= size) size - 1 else from
    if (from < 0) return -1L

    var i = from ushr 6
    var segmentIndex = (i ushr SEGMENT_SHIFT).toInt()
    var wordIndex = (i and SEGMENT_MASK).toInt()
    // Keeps bits 0..from%64 of the starting word. The answer is the highest set bit, found as 63
    // minus the leading zeros.
    var word = segments[segmentIndex][wordIndex] and (-1L ushr (63 - (from and 63L).toInt()))

    while (true) {
      if (word != 0L) {
        return (i shl 6) + (63 - java.lang.Long.numberOfLeadingZeros(word))
      }

      // Steps back into the previous segment's last word at a boundary, and returns -1 after word
      // 0 of segment 0.
      if (wordIndex == 0) {
        if (segmentIndex == 0) return -1L
        segmentIndex--
        wordIndex = segments[segmentIndex].capacity() - 1
      } else {
        wordIndex--
      }
      i = (segmentIndex.toLong() shl SEGMENT_SHIFT) + wordIndex.toLong()
      word = segments[segmentIndex][wordIndex]
    }
  }

  fun trim() {  }

  fun setBit(index: Long) {
    if (index < 0 || index >= size) return
    val wordIndex = ((index ushr 6) and SEGMENT_MASK).toInt()
    val segmentIndex = (index ushr INDEX_SHIFT).toInt()
    val segment = segments[segmentIndex]
    val bitIndex = (index and 63L).toInt()
    val mask = (1L shl bitIndex)
    val word = segment.get(wordIndex)
    segment.put(wordIndex, word or mask)
  }
}
