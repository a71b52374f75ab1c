/*
 * Maps Long keys to Long values in a fixed-capacity open-addressing table whose keys, values and
 * occupancy bitmap live in off-heap direct LongBuffers. The buffers are split into segments of
 * 2^26 slots, so the table can grow beyond the Int index range of a single buffer. Slot indices
 * are Longs that the accessor helpers split into a segment number and an offset. Probing is linear
 * from the masked hash. The table never grows: put throws once size reaches three quarters of
 * capacity.
 */
package app.collections

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.LongBuffer

class InMemoryLongLongMap(expectedMaxElements: Long) : LongLongMap {
  companion object {
    const val SEGMENT_SHIFT = 26
    const val SEGMENT_SIZE  = 1 shl SEGMENT_SHIFT // 67,108,864 longs = 512MB per segment
    const val SEGMENT_MASK  = SEGMENT_SIZE - 1
  }


  fun tableSizeFor(c: Long): Long {
    val n = c - 1L
    val m = n or (n ushr 1)
    val mm = m or (m ushr 2)
    val mmm = mm or (mm ushr 4)
    val mmmm = mmm or (mmm ushr 8)
    val mmmmm = mmmm or (mmmm ushr 16)
    return maxOf( (mmmmm or (mmmmm ushr 32)) + 1L, 16L )
  }

  var size = 0L
    private set
  @PublishedApi
  internal val capacity = tableSizeFor( maxOf(16L, (expectedMaxElements / 0.75).toLong() + 1))
  private val mask = capacity - 1L

  /**
   * Ceiling division: 2^28 slots need 4 segments, while any smaller capacity fits in 1.
   */
  private val segmentCount = ((capacity + SEGMENT_SIZE - 1) / SEGMENT_SIZE).toInt()
  val keys: Array<LongBuffer>
  val values: Array<LongBuffer>
  val used: Array<LongBuffer>
  val threshold = (capacity * 0.75).toLong()

  init {
    // Each segment holds 2^26 slots except the last, which takes what remains of capacity.
    // allocateDirect zero-fills the buffers, so the map starts with no used bits.
    keys = Array<LongBuffer>(segmentCount) { i ->
      val size = minOf(SEGMENT_SIZE.toLong(), capacity - (i.toLong() shl SEGMENT_SHIFT)).toInt()
      val bytes = ByteBuffer.allocateDirect(size * Long.SIZE_BYTES)
      bytes.order(ByteOrder.nativeOrder()).asLongBuffer()
    }
    values = Array<LongBuffer>(segmentCount) { i ->
      val size = minOf(SEGMENT_SIZE.toLong(), capacity - (i.toLong() shl SEGMENT_SHIFT)).toInt()
      val bytes = ByteBuffer.allocateDirect(size * Long.SIZE_BYTES)
      bytes.order(ByteOrder.nativeOrder()).asLongBuffer()
    }
    used = Array<LongBuffer>(segmentCount) { i ->
      val size = minOf(SEGMENT_SIZE.toLong(), capacity - (i.toLong() shl SEGMENT_SHIFT)).toInt()
      val bytes = ByteBuffer.allocateDirect((size+63 ushr 6) * Long.SIZE_BYTES)
      bytes.order(ByteOrder.nativeOrder()).asLongBuffer()
    }
  }

  // 64-bit mix of the key, reduced to a non-negative Long
  fun hash(key: Long): Long {
    var key = key
    key = (key xor (key ushr 33)) * -49064778989728563L
    key = (key xor (key ushr 33)) * -16661200361188733L
    key = key xor (key ushr 33)
    return (key and 0x7fffffffffffffffL)
  }

  @PublishedApi
  internal fun isUsed(index: Long): Boolean {
    // The segment is index >>> 26 and the offset is the low 26 bits. Segments hold a multiple of
    // 64 slots, so the bit within a word is just index & 63. Example: index 67,108,930 is segment
    // 1, offset 66, word 1, bit 2.
    val segmentIndex = (index ushr SEGMENT_SHIFT).toInt()
    val word = (index and 63).toInt()
    val wordIndex = ((index.toInt() and SEGMENT_MASK) ushr 6)
    return (used[segmentIndex].get(wordIndex) and (1L shl word)) != 0L
  }

  fun markUsed(index: Long) {
    val segmentIndex = (index ushr SEGMENT_SHIFT).toInt()
    val bitInWord = (index and 63).toInt()
    val wordIndex = ((index.toInt() and SEGMENT_MASK) ushr 6)
    val oldValue = used[segmentIndex].get(wordIndex)
    used[segmentIndex].put(wordIndex, oldValue or (1L shl bitInWord))
  }

  fun clearUsed(index: Long) {
    val segmentIndex = (index ushr SEGMENT_SHIFT).toInt()
    val bitInWord = (index and 63).toInt()
    val wordIndex = ((index.toInt() and SEGMENT_MASK) ushr 6)
    val oldValue = used[segmentIndex].get(wordIndex)
    used[segmentIndex].put(wordIndex, oldValue and (1L shl bitInWord).inv())
  }

  fun keyAt(index: Long): Long {
    val segmentIndex = (index ushr SEGMENT_SHIFT).toInt()
    // Here bitInWord is the slot's offset within its segment, not a bit position.
    val bitInWord = (index.toInt() and SEGMENT_MASK)
    return keys[segmentIndex].get(bitInWord)
  }
  fun valueAt(index: Long): Long {
    val segmentIndex = (index ushr SEGMENT_SHIFT).toInt()
    val bitInWord = (index.toInt() and SEGMENT_MASK)
    return values[segmentIndex].get(bitInWord)
  }

  fun setKey(index: Long, key: Long) {
    val segmentIndex = (index ushr SEGMENT_SHIFT).toInt()
    val bitInWord = (index.toInt() and SEGMENT_MASK)
    keys[segmentIndex].put(bitInWord, key)
  }

  fun setValue(index: Long, value: Long) {
    val segmentIndex = (index ushr SEGMENT_SHIFT).toInt()
    val bitInWord = (index.toInt() and SEGMENT_MASK)
    values[segmentIndex].put(bitInWord, value)
  }

  override fun getOrDefault(key: Long, defaultValue: Long): Long {
    var slot = hash(key)

    while (true) {
      slot = slot and mask
      if (!isUsed(slot)) break
      if (keyAt(slot) == key) return valueAt(slot)
      slot++
    }
    return defaultValue
  }

  override fun put(key: Long, value: Long) {
    // The full check runs before the key search, so once size reaches the threshold, even an
    // update of an existing key throws.
    if(size >= threshold) throw IllegalStateException("InMemoryLongLongMap is full ($size/$capacity). Increase expectedMaxElements.")
    var slot = hash(key)
    var idx = 0L
    while (true) {
      // idx holds the masked slot when the loop breaks, so the insert below writes where the probe
      // stopped.
      idx = slot and mask
      if (!isUsed(idx)) break
      if (keyAt(idx) == key) {
        setValue(idx, value)
        return
      }
      slot=idx+1L
    }
    setKey(idx, key)
    setValue(idx, value)
    markUsed(idx)
    size++
  }

  override fun containsKey(key: Long): Boolean {
    var slot = hash(key)
    while (true) {
      slot = slot and mask
      if (!isUsed(slot)) return false
      if (keyAt(slot) == key) return true
      slot++
    }
  }

  override fun clear() {
    // Zeroes the bitmap one word at a time, so the cost grows with capacity. Stale keys and values
    // stay in their buffers, hidden by the cleared bits.
    for (segmentIdx in 0 until segmentCount) {
      for(p in 0 until used[segmentIdx].capacity()) {
        used[segmentIdx].put(p, 0L)
      }
    }

    size = 0
  }

  override fun isNotEmpty(): Boolean = size != 0L

  override fun get(key: Long): Long? {
    var slot = hash(key)
    while (true) {
      slot = slot and mask
      if (!isUsed(slot)) return null
      if (keyAt(slot) == key) return valueAt(slot)
      slot++
    }
  }

  inline override fun forEach(action: (key: Long, value: Long) -> Unit) {
    // Visits every slot up to capacity, so the cost follows capacity, not size.
    for (slot in 0 until capacity) if(isUsed(slot)) action(keyAt(slot), valueAt(slot))
  }

  override fun isEmpty(): Boolean = size == 0L

  /**
   * Completely remove an entry from the map (mark slot as empty and adjust size)
   */
  fun removeAt(index: Long) {
    // Each later entry in the run is cleared and its count dropped before put re-adds it on its
    // own probe path, possibly into the freed slot. Size has just fallen below the threshold, so
    // these puts pass the full check. The loop ends at the first empty slot.
    clearUsed(index)
    size--
    var next = index + 1L
    while (true) {
      val slot = next and mask
      if (!isUsed(slot)) break

      // Re-insert this element into the correct place
      val key = keyAt(slot)
      val value = valueAt(slot)
      clearUsed(slot)
      size--
      put(key, value)
      next = slot + 1L
    }
  }
  /**
   * Only the bitmap is cleared; the direct buffers stay allocated.
   */
  override fun release() {
    clear()
  }
  override fun remove(key: Long) {
    var slot = hash(key)
    while (true) {
      slot = slot and mask
      if (!isUsed(slot)) return
      if (keyAt(slot) == key) {
        removeAt(slot)
        return
      }
      slot++
    }
  }
  
  override fun size(): Long = size
}
