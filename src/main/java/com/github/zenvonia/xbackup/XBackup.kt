/*
 * onInitialize fills the shared lateinit service with a backup service over xbackup.db and
 * xbackup-blobs in the working directory; reading service before that throws.
 */
package com.github.zenvonia.xbackup

import java.nio.file.Path

import net.fabricmc.api.ModInitializer
import org.jetbrains.exposed.sql.Database

class XBackup : ModInitializer {
    override fun onInitialize() {
        service = BackupDatabaseService(Database.connect("jdbc:sqlite:xbackup.db"), Path.of("xbackup-blobs"))
    }

    companion object {
        lateinit var service: BackupDatabaseService
    }
}
