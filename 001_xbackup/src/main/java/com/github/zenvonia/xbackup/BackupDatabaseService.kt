package com.github.zenvonia.xbackup

import com.github.zenvonia.xbackup.org.jetbrains.exposed.sql.ResultRow
import com.github.zenvonia.xbackup.org.jetbrains.exposed.sql.selectAll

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
