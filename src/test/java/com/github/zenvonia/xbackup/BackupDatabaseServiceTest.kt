/*
 * Exercises BackupDatabaseService against a fresh SQLite database and blob folder in a JUnit
 * temporary directory, writing small trees under world and checking entries, blob files, reuse
 * across backups, failure messages and restore. Suspending service calls run inside runBlocking.
 * The restore test goes through StandInLoader instead, whose construction runs the mod entrypoint
 * and so sets XBackup.service.
 */
package com.github.zenvonia.xbackup

import com.github.zenvonia.xbackup.multi.RestoreAware
import java.io.IOException
import java.nio.file.Path
import java.util.zip.GZIPInputStream

import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import net.fabricmc.loader.StandInLoader
import org.jetbrains.exposed.sql.Database
import org.junit.jupiter.api.io.TempDir

class BackupDatabaseServiceTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Lazy because JUnit injects dir only after the instance is built; resolving it in a plain
     * initializer would read the unset lateinit field.
     */
    private val root by lazy { dir.resolve("world") }

    /**
     * Creates missing parent folders and returns the written path, which the restore test keeps.
     */
    private fun write(path: String, text: String) = root.resolve(path).apply { parent.createDirectories(); writeText(text) }

    private fun service(blobs: Path = dir.resolve("blobs")) =
        BackupDatabaseService(Database.connect("jdbc:sqlite:${dir.resolve("xbackup.db")}"), blobs)

    private fun Any.field(name: String): Any = javaClass.getField(name).get(this)

    @Test
    fun backupGzipsFilesOver1024BytesAndStoresFoldersWithoutBlob() = runBlocking {
        // 1024 and 1025 bytes straddle the gzip cutoff: the first is stored raw with zippedSize
        // equal to size, the second gzipped with zippedSize equal to its blob's size.
        write("raw.dat", "a".repeat(1024))
        write("region/r.0.0.mca", "a".repeat(1025))
        val service = service()
        val backup = service.createBackup(root, null)
        // Path order is raw.dat, region, region/r.0.0.mca, which fixes this destructuring.
        val (raw, folder, zipped) = backup.entries.sortedBy { it.path }
        val zippedBlob = service.getBlobFile(zipped.hash)
        assertEquals(listOf(1024L, 1024L, false, "c9a34cfc85d982698c6ac89f76071abd"), listOf(raw.size, raw.zippedSize, raw.gzip, raw.hash))
        assertEquals(listOf(1025L, zippedBlob.fileSize(), true, "ae187e1febee2a150b64849c32d566ca"), listOf(zipped.size, zipped.zippedSize, zipped.gzip, zipped.hash))
        assertEquals(listOf(0L, true, ""), listOf(folder.size, folder.isDirectory, folder.hash))
        assertEquals(listOf("a".repeat(1024), "a".repeat(1025)), listOf(service.getBlobFile(raw.hash).readText(), GZIPInputStream(zippedBlob.inputStream()).reader().readText()))
        // Blobs are named by hash; exactly two exist because the folder entry stores none.
        assertEquals(setOf(raw.hash, zipped.hash), dir.resolve("blobs").listDirectoryEntries().map { it.name }.toSet())
        // 1024 + 1025 = 2049 bytes in all; the zipped total adds the raw 1024 to the compressed
        // blob size.
        assertEquals(listOf(2049L, 1024L + zippedBlob.fileSize()), listOf(backup.size, backup.zippedSize))
        assertEquals(listOf(null), backup.entries.map { it.cloudDriveId }.distinct())
    }

    @Test
    fun laterBackupsReuseUnchangedEntriesAndRewriteADeletedBlob() = runBlocking {
        write("level.dat", "level".repeat(300))
        write("raids.dat", "raids")
        val service = service()
        val (level, raids) = service.createBackup(root, null).entries.sortedBy { it.path }
        write("raids.dat", "more raids")
        val second = service.createBackup(root, null).entries.sortedBy { it.path }
        // An unchanged file's entry is reused whole, id included, while a changed file gets a new
        // entry.
        assertEquals(level, second[0])
        assertNotEquals(raids.id, second[1].id)
        service.getBlobFile(level.hash).deleteExisting()
        // Even with its blob deleted, the reused entry stays the same, yet the blob is written
        // again.
        assertEquals(second, service.createBackup(root, null).entries.sortedBy { it.path })
        assertTrue(service.getBlobFile(level.hash).exists())
    }

    @Test
    fun aFileThatCannotBeStoredFailsNamingIt(): Unit = runBlocking {
        write("level.dat", "level")
        // Blobs is made a regular file, so storing fails, and the error must name the file being
        // stored.
        val service = service(dir.resolve("blobs").createFile())
        assertContains(assertFailsWith<IOException> { service.createBackup(root, null) }.message!!, "level.dat")
    }

    @Test
    fun restoreWritesFilesBackAndEmptiesTheWorldsCaches() = runBlocking {
        // Classes loaded through StandInLoader carry the mixins, which is what lets this world be
        // cast to RestoreAware.
        val world = StandInLoader().loadClass("net.minecraft.class_3218").getConstructor().newInstance()
        val chunkWorker = world.field("field_24624").field("field_17254").field("field_21494")
        val entityWorker = world.field("field_26935").field("field_27263").field("field_48747").field("field_48760")
        val caches = listOf(chunkWorker.field("field_21499").field("field_17657"), chunkWorker.field("field_21500"), entityWorker.field("field_21500"))
        // Seeding each map makes the emptiness check after restore meaningful.
        caches.forEach { @Suppress("UNCHECKED_CAST") (it as MutableMap<Any, Any>).put(0L, "cached") }
        val files = listOf(write("region/r.0.0.mca", "chunk".repeat(300)), write("level.dat", "level"), write("raids.dat", "raids"))
        // Both text and modification time must come back, so restore has to reset timestamps too.
        val state = { files.map { it.readText() to it.toFile().lastModified() } }
        val before = state()
        val backup = XBackup.service.createBackup(root, null)
        files.forEach { it.writeText("changed") }
        // A deleted file must be recreated by restore.
        files[2].deleteExisting()
        XBackup.service.restore(backup.id, root, listOf(world as RestoreAware))
        assertEquals(before, state())
        assertTrue(caches.all { (it as Map<*, *>).isEmpty() })
    }
}
