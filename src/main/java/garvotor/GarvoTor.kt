/*
 * Opens a disc image from a block device, lists its items with 7-Zip and keys them by normalized
 * path. loadIsoFile builds a fresh instance. It tries a filesystem reader for offsets, then opens
 * the stream as UDF, then ISO, then any format, and keeps only accepted formats. getArchiveReader
 * reloads through loadIsoFile when the handle is missing, unmarked or unusable, and copies the new
 * state into this instance.
 */
package garvotor

import com.torbera.sevenzipjbinding.ArchiveFormat
import com.torbera.sevenzipjbinding.IInArchive
import com.torbera.sevenzipjbinding.SevenZip
import isofs.FsResult
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import storage.UriBlockDevice

class GarvoTor
{
	// Only paths that are a case-insensitive prefix of one of these get a chunk offset.
	val wimPaths = listOf("/sources/install.wim", "/sources/boot.wim")

	// Keys come from normalizePath(rawPath); when two items normalize alike, the later index wins.
	private val entriesByPath = mutableMapOf<String, IsoFile>()

	val entries: List<IsoFile> get() = entriesByPath.values.toList()

	lateinit var uriRandomAccess: UriBlockDevice
	var archive: IInArchive? = null
	// Set true only after a full listing; needsReopen treats false as stale.
	private var dirty = false

	companion object
	{
		suspend fun loadIsoFile(uri: UriBlockDevice): GarvoTor? = withContext(Dispatchers.IO)
		{
			val garvoTor = GarvoTor()
			val acceptedFormats = listOf(
				ArchiveFormat.UDF, ArchiveFormat.ISO, ArchiveFormat.HFS,
				ArchiveFormat.APM, ArchiveFormat.APFS,
			)
			val isoFileReader = try
			{
				// If the reader fails to build, every entry gets chunk offset -1.
				FsResult(uri)
			}
			catch (_: Exception)
			{
				null
			}

			val allFiles = isoFileReader?.isoFiles()
			val allReaderFiles = isoFileReader?.garvoTorFiles()

			val stream = try
			{
				garvoTor.uriRandomAccess = uri

				UriInStream(uri)
			}
			catch (e: Exception)
			{
				e.printStackTrace()

				// A stream failure returns an instance with no archive and no entries, not null.
				return@withContext garvoTor
			}

			val foundArchive = try
			{
				// All three attempts share one stream; a thrown error or a timeout yields null and
				// falls through to the next attempt.
				var res =
					withTimeoutOrNull(60_000.milliseconds) {
						try
						{
							return@withTimeoutOrNull SevenZip.openInArchive(ArchiveFormat.UDF, stream)
						}
						catch (_: Throwable)
						{
						}

						return@withTimeoutOrNull null
					}

				//try again as ISO
				if (res == null)
				{
					res =
						withTimeoutOrNull(30_000.milliseconds) {
							try
							{
								return@withTimeoutOrNull SevenZip.openInArchive(ArchiveFormat.ISO, stream)
							}
							catch (_: Throwable)
							{
							}

							return@withTimeoutOrNull null
						}
				}

				//try again with arbitrary format
				if (res == null)
				{
					res =
						withTimeoutOrNull(30_000.milliseconds) {
							try
							{
								return@withTimeoutOrNull SevenZip.openInArchive(null, stream)
							}
							catch (_: Throwable)
							{
							}

							return@withTimeoutOrNull null
						}
				}

				//not an iso
				if (res == null || res.archiveFormat !in acceptedFormats)
				{
					throw Exception()
				}

				res
			}
			catch (_: Exception)
			{
				null
			}

			garvoTor.archive = foundArchive

			if (foundArchive == null)
			{
				return@withContext null
			}

			try
			{
				garvoTor.entriesByPath.clear()

				foundArchive.simpleInterface.archiveItems.forEachIndexed { index, iSimpleInArchiveItem ->
					val rawPath = iSimpleInArchiveItem.path
					val isDir = iSimpleInArchiveItem.isFolder

					if (rawPath.isNullOrEmpty() || rawPath == "/")
					{
						return@forEachIndexed
					}

					var size: Long

					if (isDir)
					{
						size = 0
					}
					else
					{
						try
						{
							// Size falls back from the declared size, to counting decompressed
							// bytes, to packedSize, then 0.
							size = iSimpleInArchiveItem.size ?: throw Exception()
						}
						catch (e: Exception)
						{
							size = try
							{
								var calculatedSize = 0L
								iSimpleInArchiveItem.extractSlow { data ->
									calculatedSize += data.count()

									// Returning the full count reports every byte as consumed.
									return@extractSlow data.count()
								}

								calculatedSize
							}
							catch (e: Exception)
							{
								-1L
							}
						}

						if (size < 0)
						{
							size = try
							{
								if (iSimpleInArchiveItem.packedSize < 0) throw Exception()
								iSimpleInArchiveItem.packedSize
							}
							catch (_: Exception)
							{
								0
							}
						}
					}

					// Runs of backslashes or slashes collapse, e.g. "sources\\install.wim" becomes
					// "/sources/install.wim".
					val cleanPath = "/${rawPath}".replace("\\\\+|/+".toRegex(), "/")

					val chunkOffset =
						if (isDir || allFiles == null || allReaderFiles == null) -1 else
						{
							if (garvoTor.wimPaths.any { it.startsWith(cleanPath, ignoreCase = true) }
							)
							{
								// The found size is scaled by 2048, e.g. 10 gives 20480; a missing
								// entry or 0 gives -1.
								val newOffset = (isoFileReader.findEntry(allReaderFiles, cleanPath)?.size ?: 0) * 2_048
								if (newOffset == 0L) -1L else newOffset
							}
							else
							{
								-1L
							}
						}

					// The map key uses normalizePath, which collapses only repeated forward
					// slashes and keeps backslashes.
					val isoEntry = IsoFile(garvoTor, index, rawPath, garvoTor.normalizePath(rawPath), size, chunkOffset, isDir)

					garvoTor.entriesByPath[isoEntry.path] = isoEntry
				}

				garvoTor.dirty = true
			}
			catch (e: Exception)
			{
				e.printStackTrace()
			}

			return@withContext garvoTor
		}
	}

	fun close()
	{
		try
		{
			archive?.close()
		}
		catch (e: Exception)
		{
		}
	}

	// Normalizing here lets "a/b" and "/a//b" reach the same key "/a/b".
	fun getEntry(path: String) = entriesByPath[normalizePath(path)]

	// Collapses runs of 2 to 10 slashes into one.
	fun normalizePath(path: String) = "/$path".replace(Regex("/{1,9}/"), "/")

	private fun needsReopen() = archive.let { a ->
		when
		{
			a == null -> true
			!dirty    -> true
			else      -> try
			{
				a.ensureOpened()
				false
			}
			catch (_: Exception)
			{
				true
			}
		}
	}

	// A null archive closes the old handle before the field is cleared.
	suspend fun setArchiveReader(archive: IInArchive?) = withContext(Dispatchers.IO) {
		if (archive == null)
		{
			close()
		}

		this@GarvoTor.archive = archive
	}

	suspend fun getArchiveReader(): IInArchive? = withContext(Dispatchers.IO) {
		if (needsReopen())
		{
			try
			{
				// Cleared first so that a failed reload leaves the instance stale and the next
				// call retries.
				dirty = false

				loadIsoFile(uriRandomAccess)?.let { loaded ->
					archive = loaded.archive
					dirty = loaded.dirty
					entriesByPath.clear()
					entriesByPath.putAll(loaded.entriesByPath)
					uriRandomAccess = loaded.uriRandomAccess
				}
			}
			catch (_: Exception)
			{
			}
		}

		try
		{
			// This call probes whether the handle still works; an exception triggers a second
			// reload.
			archive?.simpleInterface?.numberOfItems
		}
		catch (_: Exception)
		{
			dirty = false

			try
			{
				loadIsoFile(uriRandomAccess)?.let { loaded ->
					archive = loaded.archive
					dirty = loaded.dirty
					entriesByPath.clear()
					entriesByPath.putAll(loaded.entriesByPath)
					uriRandomAccess = loaded.uriRandomAccess
				}
			}
			catch (_: Exception)
			{
			}
		}

		archive
	}
}
