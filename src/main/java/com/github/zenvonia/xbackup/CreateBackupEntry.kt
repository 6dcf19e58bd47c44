/*
 * Records one source file or directory as a backup entry: file contents go into a blob chosen by
 * their hash, and a table row is inserted when no existing row can be reused. The function
 * relativizes the path against root, adds it to the shared files set, and looks up a row by path,
 * size and modification time. If that fails, it hashes the file and looks again with the hash
 * added. It then writes the blob, checks the MD5 and inserts a row that is also added to
 * newEntries. The whole body runs inside retry(5), and any IOException is rethrown wrapped with
 * the source file.
 */
package com.github.zenvonia.xbackup

import com.github.zenvonia.xbackup.BackupDatabaseService.BackupEntryTable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream

import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.outputStream
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll

suspend fun BackupDatabaseService.createBackupEntry(
    root: Path,
    sourceFile: File,
    files: ConcurrentHashMap.KeySetView<String, Boolean>,
    newEntries: ConcurrentHashMap.KeySetView<BackupDatabaseService.BackupEntry, Boolean>,
): BackupDatabaseService.BackupEntry {
    return retry(5) {
        try {
            val path = root.normalize().relativize(sourceFile.toPath()).normalize()
            // files is a concurrent set, so adding the same path again on a repeated attempt
            // leaves it unchanged.
            files.add(path.toString())
            // Check if the entry already exists
            val existingEntry: BackupDatabaseService.BackupEntry? = dbQuery {
                BackupEntryTable.selectAll().where {
                    (BackupEntryTable.path eq path.toString()) and
                            (BackupEntryTable.size eq (if (sourceFile.isFile) sourceFile.length() else 0)) and
                            (BackupEntryTable.lastModified eq sourceFile.lastModified())
                }.singleOrNull()?.toBackupEntry()
            }
            // A matching row skips hashing. Directories always reuse it; files reuse it only while
            // the blob for its stored hash still exists, and otherwise fall through to rehash and
            // rewrite.
            if (existingEntry != null) {
                if (sourceFile.isDirectory) {
                    return existingEntry
                }
                if (sourceFile.isFile) {
                    if (getBlobFile(existingEntry.hash).exists()) {
                        return existingEntry
                    }
                }
            }

            // Directories are not hashed, so they get an empty hash.
            val hash = if (sourceFile.isFile) sourceFile.inputStream().digest("MD5") else ""
            val hashedEntry: BackupDatabaseService.BackupEntry? = dbQuery {
                BackupEntryTable.selectAll().where {
                    (BackupEntryTable.path eq path.toString()) and
                            (BackupEntryTable.size eq (if (sourceFile.isFile) sourceFile.length() else 0)) and
                            (BackupEntryTable.hash eq hash) and
                            (BackupEntryTable.lastModified eq sourceFile.lastModified())
                }.singleOrNull()?.toBackupEntry()
            }
            val blob = getBlobFile(hash)
            // The cutoff is strict: a 1024-byte file is stored raw, while a 1025-byte file is
            // gzipped.
            val gzipped = sourceFile.length() > 1024 // don't compress small files
            val size = if (sourceFile.isFile) {
                if (!blob.exists())
                    // runCatching discards a failed create, for example when the blob already
                    // exists; the stream opened next still writes it.
                    runCatching { blob.createParentDirectories().createFile() }
                if (!gzipped) {
                    try {
                        blob.outputStream().buffered().use { bo ->
                            FileInputStream(sourceFile).buffered().use { bi ->
                                bi.copyTo(bo)
                            }
                        }
                    } catch (_: FileAlreadyExistsException) {
                        // ignore
                    }
                    // A raw blob's stored size is the source length itself.
                    sourceFile.length()
                } else {
                    GZIPOutputStream(blob.outputStream().buffered()).use { bo ->
                        FileInputStream(sourceFile).buffered().use { bi ->
                            bi.copyTo(bo)
                        }
                    }
                    // For gzipped blobs the stored zippedSize is the compressed size; size keeps
                    // the source length.
                    blob.fileSize()
                }
            } else 0L
            // check file hash
            if (sourceFile.isFile) {
                // The file is read a second time and compared with the earlier streamed digest. A
                // change between the two reads makes check throw IllegalStateException, which the
                // IOException handler below does not wrap.
                val md5 = MessageDigest.getInstance("MD5").digest(sourceFile.readBytes())
                    .joinToString("") { "%02x".format(it) }
                check(md5 == hash) {
                    "File hash mismatch when creating backup, file: $path, expected: $hash"
                }
            }
            // An entry found by its hash is reused once its blob is written again.
            return hashedEntry ?: syncDbQuery {
                BackupEntryTable.insert {
                    it[this.path] = path.toString()
                    it[this.size] = if (sourceFile.isFile) sourceFile.length() else 0
                    it[zippedSize] = size
                    it[lastModified] = sourceFile.lastModified()
                    it[isDirectory] = sourceFile.isDirectory
                    it[this.hash] = hash
                    it[gzip] = gzipped
                }.resultedValues!!.single().toBackupEntry().also {
                    newEntries.add(it)
                }
            }
        } catch (e: IOException) {
            // The wrapped exception keeps the original as its cause.
            throw IOException("Error backing up file: $sourceFile", e)
        }
    }
}
