/*
 * Records directory backups in a relational store through Exposed and writes them back to disk.
 * Backups, file entries and a link table joining them form a schema that is created when the
 * service is built. createBackup walks a root, sums its entries into one backup row and links each
 * entry to it. restore reads a backup and its entries through toBackup, calls preRestore on every
 * world, copies each blob named by its hash out of blobDir, ungzipping where flagged, then calls
 * postRestore. Helpers for retrying, hashing streams and mapping rows sit alongside.
 */
package com.github.zenvonia.xbackup

import com.github.zenvonia.xbackup.multi.RestoreAware
import java.io.InputStream
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlinx.coroutines.Dispatchers
import org.jetbrains.exposed.dao.id.IntIdTable
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.batchInsert
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.transactions.transaction

class BackupDatabaseService(private val database: Database, private val blobDir: Path) {
    object BackupTable : IntIdTable() {
        val size = long("size")
        val zippedSize = long("zipped_size")
        val created = long("created")
        val comment = text("comment").nullable()
    }

    object BackupEntryTable : IntIdTable() {
        val path = text("path")
        val size = long("size")
        val zippedSize = long("zipped_size")
        val lastModified = long("last_modified")
        val isDirectory = bool("is_directory")
        val hash = text("hash")
        val gzip = bool("gzip")
        /**
         * A stored 0 means no cloud drive; toBackupEntry reads it back as null.
         */
        val cloudDriveId = byte("cloud_drive_id").default(0)
    }

    /**
     * Many-to-many link, so an entry row can be referenced by any number of backups and a backup
     * by many entries.
     */
    object BackupEntryBackupTable : Table() {
        val entry = reference("entry", BackupEntryTable)
        val backup = reference("backup", BackupTable)
    }

    data class Backup(val id: Int, val size: Long, val zippedSize: Long, val created: Long, val comment: String?, val entries: List<BackupEntry>)

    data class BackupEntry(
        val id: Int, val path: String, val size: Long, val zippedSize: Long, val lastModified: Long,
        val isDirectory: Boolean, val hash: String, val gzip: Boolean, val cloudDriveId: Byte?,
    )

    init {
        /**
         * Runs synchronously in the constructor, and create only adds tables that are missing, so
         * an existing database keeps its rows.
         */
        transaction(database) { SchemaUtils.create(BackupTable, BackupEntryTable, BackupEntryBackupTable) }
    }

    /**
     * Suspends on the IO dispatcher instead of blocking the caller's thread.
     */
    suspend fun <T> dbQuery(block: suspend Transaction.() -> T): T = newSuspendedTransaction(Dispatchers.IO, database, statement = block)

    fun <T> syncDbQuery(block: Transaction.() -> T): T = transaction(database, block)

    /**
     * Blobs sit flat under blobDir, one file per content hash, so entries with equal hashes share
     * one file.
     */
    fun getBlobFile(hash: String): Path = blobDir.resolve(hash)

    suspend fun createBackup(root: Path, comment: String?): Backup {
        val files = ConcurrentHashMap.newKeySet<String>()
        val newEntries = ConcurrentHashMap.newKeySet<BackupEntry>()
        // drop(1) skips the root itself, which walk yields first; the map runs sequentially even
        // though the two sets it shares are concurrent.
        val entries = root.toFile().walk().drop(1).toList().map { createBackupEntry(root, it, files, newEntries) }
        return syncDbQuery {
            val id = BackupTable.insertAndGetId {
                // Totals are plain sums over the entries, e.g. files of 10 and 20 bytes give a
                // size of 30.
                it[size] = entries.sumOf { entry -> entry.size }
                it[zippedSize] = entries.sumOf { entry -> entry.zippedSize }
                it[created] = System.currentTimeMillis()
                it[this.comment] = comment
            }
            // Only link rows are inserted here, so every entry must already have an id in
            // BackupEntryTable.
            BackupEntryBackupTable.batchInsert(entries) {
                this[BackupEntryBackupTable.entry] = it.id
                this[BackupEntryBackupTable.backup] = id
            }
            // Read back inside the same transaction, because toBackup runs its own subquery for
            // the entries.
            BackupTable.selectAll().where { BackupTable.id eq id }.single().toBackup()
        }
    }

    suspend fun restore(backupId: Int, root: Path, worlds: List<RestoreAware>): Backup {
        val backup = dbQuery { BackupTable.selectAll().where { BackupTable.id eq backupId }.single().toBackup() }
        // Every world is told before any file is written, and postRestore runs only after all
        // entries succeed; an exception on the way skips it.
        worlds.forEach { it.preRestore() }
        for (entry in backup.entries) {
            val file = root.resolve(entry.path)
            if (entry.isDirectory) {
                file.createDirectories()
            } else {
                val blob = getBlobFile(entry.hash).inputStream()
                (if (entry.gzip) GZIPInputStream(blob) else blob).use { file.createParentDirectories().outputStream().use(it::copyTo) }
            }
            // Set after the content is written, because writing a file updates its modification
            // time.
            file.toFile().setLastModified(entry.lastModified)
        }
        worlds.forEach { it.postRestore() }
        return backup
    }
}

/**
 * Calls block up to times times; the first times-1 failures are swallowed and the last attempt's
 * exception propagates, e.g. times=3 gives two guarded tries and one unguarded; with times of 1 or
 * less only the final call runs.
 */
inline fun <T> retry(times: Int, block: () -> T): T {
    repeat(times - 1) {
        try {
            return block()
        } catch (_: Exception) {
            // tried again
        }
    }
    return block()
}

/**
 * Reads the whole stream into memory, closes it, and renders each byte as two lowercase hex
 * digits, e.g. 0x0a becomes "0a", so a 32-byte digest yields 64 characters.
 */
fun InputStream.digest(algorithm: String): String = use {
    MessageDigest.getInstance(algorithm).digest(readBytes()).joinToString("") { "%02x".format(it) }
}

/**
 * Runs a second query for the entries, so this must be called inside an Exposed transaction. A
 * backup with no linked entries gets an empty list.
 */
internal fun ResultRow.toBackup(): BackupDatabaseService.Backup {
    val id = get(BackupDatabaseService.BackupTable.id).value
    val size = get(BackupDatabaseService.BackupTable.size)
    val zippedSize = get(BackupDatabaseService.BackupTable.zippedSize)
    val created = get(BackupDatabaseService.BackupTable.created)
    val comment = get(BackupDatabaseService.BackupTable.comment)
    val entries = BackupDatabaseService.BackupEntryTable
        .selectAll()
        .where {
            // Entries are found through the BackupEntryBackupTable link rows whose backup column
            // equals this row's id.
            BackupDatabaseService.BackupEntryTable.id inSubQuery BackupDatabaseService.BackupEntryBackupTable
                .select(BackupDatabaseService.BackupEntryBackupTable.entry)
                .where { BackupDatabaseService.BackupEntryBackupTable.backup eq this@toBackup[BackupDatabaseService.BackupTable.id] }
        }.map {
            it.toBackupEntry()
        }
    return BackupDatabaseService.Backup(id, size, zippedSize, created, comment, entries)
}

/**
 * Reads only BackupEntryTable columns, so the row must come from a query that selects them.
 */
internal fun ResultRow.toBackupEntry(): BackupDatabaseService.BackupEntry {
    val id = get(BackupDatabaseService.BackupEntryTable.id).value
    val path = get(BackupDatabaseService.BackupEntryTable.path)
    val size = get(BackupDatabaseService.BackupEntryTable.size)
    val zippedSize = get(BackupDatabaseService.BackupEntryTable.zippedSize)
    val lastModified = get(BackupDatabaseService.BackupEntryTable.lastModified)
    val isDirectory = get(BackupDatabaseService.BackupEntryTable.isDirectory)
    val hash = get(BackupDatabaseService.BackupEntryTable.hash)
    val gzip = get(BackupDatabaseService.BackupEntryTable.gzip)
    // A stored id of 0 is treated as no cloud drive
    val cloudDriveId = get(BackupDatabaseService.BackupEntryTable.cloudDriveId).takeIf { it != 0.toByte() }
    return BackupDatabaseService.BackupEntry(id, path, size, zippedSize, lastModified, isDirectory, hash, gzip, cloudDriveId)
}
