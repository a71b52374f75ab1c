/*
 * Implements Cache on top of a Journal set up with two values per entry, by hashing every key and
 * wrapping journal snapshots and editors. Each caller's key becomes a SHA-256 hex string before it
 * reaches the journal, so any string maps to a fixed-length name. Reads go through DiskSnapshot
 * and writes through DiskEditor, both exposing the metadata file at index 0 and the data file at
 * index 1. A snapshot can open an editor and an editor can produce a snapshot, with a null from
 * the journal passed through unchanged.
 */
package diskcache

import kotlinx.coroutines.CoroutineDispatcher
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path

internal class DiskCache(
    override val maxSize: Long,
    override val directory: Path,
    override val fileSystem: FileSystem,
    dispatcher: CoroutineDispatcher,
) : Cache {
    // App version 1, two values (metadata and data) per entry
    private val journal = Journal(fileSystem, directory, dispatcher, maxSize, 1, 2)

    override fun get(key: String): CacheSnapshot? {
        val snapshot = journal.get(hashKey(key))
        return snapshot?.let { DiskSnapshot(it) }
    }

    override fun edit(key: String): CacheEditor? {
        val editor = journal.edit(hashKey(key))
        return editor?.let { DiskEditor(it) }
    }

    override fun remove(key: String): Boolean {
        return journal.remove(hashKey(key))
    }

    override fun clear() {
        journal.clear()
    }

    override fun getSize(): Long {
        return journal.size()
    }

    class DiskSnapshot(
        val snapshot: Journal.JournalSnapshot,
    ) : CacheSnapshot {
        override val data: Path
            get() = snapshot.getFile(DATA_INDEX)

        override val metadata: Path
            get() = snapshot.getFile(METADATA_INDEX)

        override fun edit(): CacheEditor? {
            return snapshot.edit()?.run(::DiskEditor)
        }

        override fun close() {
            snapshot.close()
        }
    }

    class DiskEditor(
        val journalEditor: Journal.JournalEditor,
    ) : CacheEditor {
        override val data: Path
            get() = journalEditor.getFile(DATA_INDEX)

        override val metadata: Path
            get() = journalEditor.getFile(METADATA_INDEX)

        override fun newSnapshot(): CacheSnapshot? {
            return journalEditor.newSnapshot()?.run(::DiskSnapshot)
        }

        override fun commit() {
            journalEditor.commit()
        }

        override fun abort() {
            journalEditor.abort()
        }
    }

    /**
     * SHA-256 of the key's UTF-8 bytes as lowercase hex, always 64 characters whatever the key's
     * length or characters.
     */
    private fun hashKey(key: String): String {
        return key.encodeUtf8()
            .sha256()
            .hex()
    }

    companion object {
        /**
         * Value slots in each journal entry: metadata in slot 0 and data in slot 1, matching the
         * count of two passed to Journal.
         */
        const val DATA_INDEX = 1
        const val METADATA_INDEX = 0
    }
}
