/*
 * Maps Long keys to Long values in an open-addressing table made of three parallel heap arrays:
 * keys, values, and an occupancy bitmap with one bit per slot. Lookup, insert and removal probe
 * linearly from the mixed hash masked to the power-of-two table length, and a probe stops at the
 * first unoccupied slot. The table doubles through rehash when size reaches three quarters of its
 * length, up to a cap derived from the JVM's maximum heap. Removal re-inserts the rest of the
 * probe run, so keys further along stay reachable.
 */
package app.collections

class HeapLongLongMap(capacity: Int = 1024) : LongLongMap {
  companion object {
    /**
     * Computed once, on first use. Example: a 256 MB max heap takes the 0.35 share, 268,435,456 ×
     * 0.35 / 24 = 3,914,683, which lies inside the [2^20, 2^28] clamp.
     */
    val safetyCapacityLazy = lazy {
      val total  = Runtime.getRuntime().maxMemory()
      val memory = total.coerceAtLeast(64L*1024*1024)
      (memory*(if(memory < 128*1024*1024) 0.25 else 0.35) / 24.0).toLong()
        .coerceAtLeast(1L shl 20)
        .coerceAtMost(1L shl 28) // hard cap
        .toInt()
    }
    fun getMaxCapacity() = safetyCapacityLazy.value
  }

  /**
   * Smears the highest set bit of c-1 into every lower bit, then adds one, with 16 as the floor:
   * 1000 gives 1024, 1024 stays 1024, and 1 or 0 give 16.
   */
  fun tableSizeFor(c: Int): Int {
      val n = c - 1
      val m = n or (n ushr 1)
      val mm = m or (m ushr 2)
      val mmm = mm or (mm ushr 4)
      val mmmm = mmm or (mmm ushr 8)
      return maxOf( (mmmm or (mmmm ushr 16)) + 1, 16 )
    }

  var size = 0
    private set

  @PublishedApi
  internal var keys = LongArray(tableSizeFor(capacity))
  @PublishedApi
  internal var values = LongArray(keys.size)
  @PublishedApi
  internal var used = LongArray((keys.size+63)ushr 6)
  /**
   * Load stays under 75%, so the probe loops always reach an unoccupied slot.
   */
  var threshold = (keys.size * 0.75).toInt()
  @PublishedApi
  internal var mask = keys.size - 1

  @PublishedApi
  internal fun isUsed(slot: Int): Boolean {
      // Slot s is bit s%64 of word s/64; slot 130 is bit 2 of word 2.
      return (used[slot ushr 6] and (1L shl (slot and 63))) != 0L
    }
  fun markUsed(slot: Int) {
      used[slot ushr 6] = used[slot ushr 6] or (1L shl (slot and 63))
    }
  fun clearSlot(slot: Int) {
    used[slot ushr 6] = used[slot ushr 6] and (1L shl (slot and 63)).inv()
  }

  // 64-bit mix of the key, reduced to a non-negative Int
  fun hash(key: Long): Int {
    var key = key
    key = (key xor (key ushr 33)) * -49064778989728563L
    key = (key xor (key ushr 33)) * -16661200361188733L
    key = key xor (key ushr 33)
    return (key and 0x7fffffff).toInt()
  }

  override fun getOrDefault(key: Long, defaultValue: Long): Long {
    return get(key) ?: defaultValue
  }

  override fun put(key: Long, value: Long) {
    // The load check runs before the key search, so overwriting an existing key can also rehash,
    // or throw once the table length has reached the cap.
    if (size >= threshold) {
      if(keys.size >= getMaxCapacity()) throw IllegalStateException("HeapLongLongMap exceeded maximum safety capacity")
      rehash()
    }
    var slot = hash(key)
    while (true) {
      slot = slot and mask
      if (!isUsed(slot)) break
      if (keys[slot] == key) {
        values[slot] = value; return
      }
      slot++
    }
    keys[slot] = key
    values[slot] = value
    markUsed(slot)
    size++
  }


  override fun containsKey(key: Long): Boolean {
    var slot = hash(key)
    while (true) {
      slot = slot and mask
      if (!isUsed(slot)) return false
      if (keys[slot] == key) return true
      slot++
    }
  }


  override fun clear() {
    // A table larger than 16,384 slots is replaced by fresh 16,384-slot arrays. A smaller one only
    // has its bitmap zeroed; its stale keys and values can't be reached because probes test
    // occupancy first.
    if(keys.size > 16*1024) {
      keys = LongArray(1024*16)
      values = LongArray(keys.size)
      used = LongArray((keys.size+63)ushr 6)
      mask = keys.size-1
      threshold = (keys.size * 0.75).toInt()
    } else used.fill(0L)
    size = 0
  }

  override fun isNotEmpty(): Boolean = size != 0


  override operator fun get(key: Long): Long? {
    var slot = hash(key)
    while (true) {
      slot = slot and mask
      if (!isUsed(slot)) return null
      if (keys[slot] == key) return values[slot]
      slot++
    }
  }

  inline override fun forEach(action: (key: Long, value: Long) -> Unit) {
    keys.forEachIndexed { slot, key -> if(isUsed(slot)) action(key, values[slot]) }
  }

  override fun isEmpty(): Boolean = size == 0


  fun rehash() {
    val oldKeys = keys
    val oldValues = values
    val oldUsed = used

    // Size is reset and rebuilt by put. The doubled threshold is above the old entry count, so
    // these puts can't trigger another rehash.
    val newSize = oldKeys.size shl 1
    keys = LongArray(newSize)
    values = LongArray(newSize)
    used = LongArray((newSize+63)ushr 6)
    mask = newSize - 1
    threshold = (newSize * 0.75).toInt()
    size = 0

    for (i in oldKeys.indices) {
      if ((oldUsed[i ushr 6] and (1L shl (i and 63))) != 0L) {
        put(oldKeys[i], oldValues[i])
      }
    }
  }

  override fun release() {
    clear()
  }

  override fun remove(key: Long) {
    var slot = hash(key)
    while (true) {
      slot = slot and mask
      if (!isUsed(slot)) return
      if (keys[slot] == key) {
        removeAt(slot)
        return
      }
      slot++
    }
  }


  // Frees the slot and re-inserts the rest of the probe run so lookups stay intact
  fun removeAt(slot: Int) {
    clearSlot(slot)
    size--
    var next = slot+1
    // Each later entry in the run is cleared and its count dropped because put adds it back. Put
    // places it at the first free slot on its own probe path, which may be the hole just made.
    while(true) {
      next = next and mask
      if(!isUsed(next)) break
      val keyToMove = keys[next]
      val valueToMove = values[next]
      clearSlot(next)
      size--
      put(keyToMove, valueToMove)
      next++
    }

  }
  override fun size(): Long = size.toLong()

}
