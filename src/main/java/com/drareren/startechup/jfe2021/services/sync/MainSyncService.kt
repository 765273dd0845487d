/*
 * Runs one background sync. It asks the repository for section versions and, when that check
 * succeeds, reloads each of six sections whose remote version differs from the stored one,
 * broadcasting that section's SyncType key when its load ends. Each load callback shows progress
 * while LOADING, then increments it, and saves the new version only on SUCCESS. While the MIGRATED
 * preference is false, it copies the comment, favorite and note of marked rows from an old SQLite
 * file onto matching Realm sessions, exhibitors and faculty, then deletes that file. The four
 * reader objects give readRows each table's id as an Int or a String.
 */
package com.drareren.startechup.jfe2021.services.sync

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.drareren.startechup.jfe2021.device.Checks
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Session
import io.realm.Realm

class MainSyncService : BaseSyncService() {

    companion object {
        /**
         * JobIntentService requires the same job id, here 0, for every enqueue of this class. The
         * Intent is empty because this class reads no extras from it.
         */
        fun start(context: Context) {
            JobIntentService.enqueueWork(context, MainSyncService::class.java, 0, Intent())
        }
    }

    override val syncKey: String
        get() = "main"

    /**
     * Looks the name up in sqlite_master. Index and trigger rows also carry their table's name in
     * tbl_name, so DISTINCT folds them together, and any row at all means the table exists. A null
     * cursor counts as absent, and the cursor is closed on both paths.
     */
    private fun tableExists(db: SQLiteDatabase, tableName: String): Boolean {
        val cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '$tableName'", null)
        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.close()
                return true
            }
            cursor.close()
        }
        return false
    }

    // Reads the user data (comment, favorite, note) of every row, keyed by the row's id
    private fun readRows(
        cursor: Cursor,
        idName: String,
        idReader: (String, Cursor) -> Any
    ): MutableList<Map<String, Any?>> {
        // The list is returned mutable so that mergeFaculties can append the speaker rows to the
        // chairmen list.
        val rows = mutableListOf<Map<String, Any?>>()
        // An empty cursor yields an empty list. The cursor is closed either way.
        // A NULL comment or note reads as an empty one, as the query takes them alike.
        if (cursor.moveToFirst()) {
            while (true) {
                // The merge methods cast these values back, so the keys and types must match: id
                // is whatever the reader returned (Int or String), and favorite is the raw Int.
                rows.add(
                    mapOf(
                        "id" to idReader(idName, cursor),
                        "comment" to (cursor.getString(cursor.getColumnIndex("comment")) ?: ""),
                        "favorite" to cursor.getInt(cursor.getColumnIndex("favorite")),
                        "note" to (cursor.getString(cursor.getColumnIndex("note")) ?: "")
                    )
                )

                // Testing after the add makes this a do-while, so the first row is read before any
                // moveToNext.
                if (!cursor.moveToNext()) break
            }
        }
        cursor.close()

        return rows
    }

    private fun buildQuery(tableName: String): String {
        // Selects only rows the user marked. For example, a row with comment '', favorite 0 and
        // note '' is left out, while comment '', favorite 1 and note '' is read.
        return "SELECT * FROM $tableName WHERE comment != '' OR favorite == 1 OR note != ''"
    }

    /**
     * A missing exhibitor table means no write and no broadcast. A present table with no marked
     * rows still opens an empty transaction and broadcasts.
     */
    private fun mergeExhibitors(db: SQLiteDatabase) {
        if (tableExists(db, "exhibitor")) {
            val cursor = db.rawQuery(buildQuery("exhibitor"), null)

            val rows = readRows(cursor, "ExhibitorId", ExhibitorIdReader)

            // The Realm instance is opened and closed here, on the thread running the merge, since
            // a Realm instance is tied to the thread that got it.
            val realm = Realm.getDefaultInstance()
            // All matched rows are written in one transaction, committed once after the loop.
            realm.beginTransaction()

            rows.forEach { row ->
                val id = row["id"] as Int

                val exhibitorQuery = realm.where(Exhibitor::class.java)
                exhibitorQuery.equalTo("id", id)
                // Rows whose id has no Exhibitor in Realm are skipped, so their marks are dropped.
                val exhibitor = exhibitorQuery.findFirst()

                exhibitor?.let {
                    // The old values replace the current ones in all three fields. A favorite of 1
                    // gives true, 0 gives false, and any other non-zero value also gives true.
                    exhibitor.favorite = (row["favorite"] as Int) != 0
                    exhibitor.comment = row["comment"] as String
                    exhibitor.note = row["note"] as String

                    realm.insertOrUpdate(exhibitor)
                }
            }

            realm.commitTransaction()
            realm.close()

            // Receivers of the EXHIBITORS key hear about the merged marks through the same
            // broadcast that follows an exhibitor reload.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.EXHIBITORS.key))
        }
    }

    private fun mergeFaculties(db: SQLiteDatabase) {
        // Chairmen and speakers both key on a text Num column and both land in Faculty, so their
        // rows are read into one list. A missing table gives null rather than an empty list.
        val chairmenRows = if (tableExists(db, "chairmen")) {
            val cursor = db.rawQuery(buildQuery("chairmen"), null)

            readRows(cursor, "Num", ChairmanNumReader)
        } else {
            null
        }
        val speakersRows = if (tableExists(db, "speaker")) {
            val cursor = db.rawQuery(buildQuery("speaker"), null)

            readRows(cursor, "Num", SpeakerNumReader)
        } else {
            null
        }

        val rows = if (chairmenRows != null) {
            // Speaker rows follow chairman rows, so when both tables mark the same Num the speaker
            // row is applied last and wins. For example, chairman "12" with favorite 1, then
            // speaker "12" with favorite 0, leaves that faculty unfavorited.
            speakersRows?.let { chairmenRows.addAll(it) }
            chairmenRows
        } else {
            speakersRows
        }

        // Unlike the other two merges, this one writes and broadcasts nothing when neither table
        // has a marked row.
        if (rows != null && rows.isNotEmpty()) {
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()

            rows.forEach { row ->
                val id = row["id"] as String

                val facultyQuery = realm.where(Faculty::class.java)
                // Faculty is matched on num, using the String read by ChairmanNumReader or
                // SpeakerNumReader.
                facultyQuery.equalTo("num", id)
                val faculty = facultyQuery.findFirst()

                faculty?.let {
                    faculty.favorite = (row["favorite"] as Int) != 0
                    faculty.comment = row["comment"] as String
                    faculty.note = row["note"] as String

                    realm.insertOrUpdate(faculty)
                }
            }

            realm.commitTransaction()
            realm.close()

            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.FACULTIES.key))
        }
    }

    private fun mergeSessions(db: SQLiteDatabase) {
        if (tableExists(db, "session")) {
            val cursor = db.rawQuery(buildQuery("session"), null)

            val rows = readRows(cursor, "SessionId", SessionIdReader)

            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()

            rows.forEach { row ->
                val id = row["id"] as Int

                val sessionQuery = realm.where(Session::class.java)
                // SessionId is read as an Int, but Session ids are matched as text, so 42 is
                // looked up as "42".
                sessionQuery.equalTo("id", id.toString())
                val session = sessionQuery.findFirst()

                session?.let {
                    session.favorite = (row["favorite"] as Int) != 0
                    session.comment = row["comment"] as String
                    session.note = row["note"] as String

                    realm.insertOrUpdate(session)
                }
            }

            realm.commitTransaction()
            realm.close()

            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.SESSIONS.key))
        }
    }

    override fun onHandleWork(intent: Intent) {
        super.onHandleWork(intent)

        // Every step below runs inside this callback, and only when the version check succeeds.
        // Any other status leaves the sections, the migration and stopSelf all untouched.
        repository.getVersions { versions ->
            if (versions.status == ResultStatus.SUCCESS) {
                val homeVersion = versions.data?.home

                // Storing the version after the sync makes later runs skip this section until the
                // remote version changes.
                // A load that fails stores no version, so the next run loads that section again.
                if (!Checks.INSTANCE.equalStrings(homeVersion, preferences.get<String>(PreferenceStore.StringField.HOME))) {
                    repository.loadConfiguration {
                        if (it.status == ResultStatus.LOADING) {
                            showProgress("Settings", 1)
                        } else {
                            // Failed loads still advance progress and broadcast, so a listener
                            // hears of every finished section. Only the saved version tells
                            // success apart.
                            if (it.status == ResultStatus.SUCCESS)
                                // The version saved is the one read from the versions result
                                // above, not anything from the loaded data.
                                preferences.save(home = versions.data?.home)
                            incrementProgress(1)
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.SETTINGS.key))
                        }
                    }
                }

                val sessionsVersion = versions.data?.sessions

                if (!Checks.INSTANCE.equalStrings(sessionsVersion, preferences.get<String>(PreferenceStore.StringField.SESSIONS))) {
                    repository.loadSessions {
                        if (it.status == ResultStatus.LOADING) {
                            showProgress("Programme scientifique", 1)
                        } else {
                            if (it.status == ResultStatus.SUCCESS)
                                preferences.save(sessions = versions.data?.sessions)
                            incrementProgress(1)
                            // mergeSessions sends this same SESSIONS key, so receivers may get it
                            // twice in one run: once for the reload and once for the merge.
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.SESSIONS.key))
                        }
                    }
                }

                val exhibitorsVersion = versions.data?.exhibitors

                if (!Checks.INSTANCE.equalStrings(exhibitorsVersion, preferences.get<String>(PreferenceStore.StringField.EXHIBITORS))) {
                    repository.loadExhibitors {
                        if (it.status == ResultStatus.LOADING) {
                            showProgress("Exposants", 1)
                        } else {
                            if (it.status == ResultStatus.SUCCESS)
                                preferences.save(exhibitors = versions.data?.exhibitors)
                            incrementProgress(1)
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.EXHIBITORS.key))
                        }
                    }
                }

                val interventionsVersion = versions.data?.interventions

                if (!Checks.INSTANCE.equalStrings(interventionsVersion, preferences.get<String>(PreferenceStore.StringField.INTERVENTIONS))) {
                    repository.loadInterventions {
                        if (it.status == ResultStatus.LOADING) {
                            showProgress("Interventions", 1)
                        } else {
                            if (it.status == ResultStatus.SUCCESS)
                                preferences.save(interventions = versions.data?.interventions)
                            incrementProgress(1)
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.INTERVENTIONS.key))
                        }
                    }
                }

                val facultyVersion = versions.data?.faculty

                if (!Checks.INSTANCE.equalStrings(facultyVersion, preferences.get<String>(PreferenceStore.StringField.FACULTY))) {
                    repository.loadFaculties {
                        if (it.status == ResultStatus.LOADING) {
                            showProgress("Conférenciers", 1)
                        } else {
                            if (it.status == ResultStatus.SUCCESS)
                                preferences.save(faculty = versions.data?.faculty)
                            incrementProgress(1)
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.FACULTIES.key))
                        }
                    }
                }

                val abstractsVersion = versions.data?.abstracts

                if (!Checks.INSTANCE.equalStrings(abstractsVersion, preferences.get<String>(PreferenceStore.StringField.ABSTRACTS))) {
                    repository.loadAbstracts {
                        if (it.status == ResultStatus.LOADING) {
                            showProgress("Résumés", 1)
                        } else {
                            if (it.status == ResultStatus.SUCCESS)
                                preferences.save(abstracts = versions.data?.abstracts)
                            incrementProgress(1)
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.ABSTRACTS.key))
                        }
                    }
                }

                // Carries the user data over from the old local database once, then removes it
                // (once the loads of this sync have stored what the marks belong to)
                if (preferences.get<Boolean>(PreferenceStore.StringField.MIGRATED) == false) afterSteps {
                    // Version 1 with empty onCreate and onUpgrade leaves the file's tables as they
                    // are. A missing file opens as a new empty database, where tableExists finds
                    // no table, so nothing is merged before the file is deleted.
                    val oldDatabaseHelper = object : SQLiteOpenHelper(this, "sfcd_achbt2019.sqlite", null, 1) {
                        override fun onCreate(db: SQLiteDatabase) {}

                        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
                    }
                    val db = oldDatabaseHelper.readableDatabase

                    repository.executeAsync {
                        // The merges run in this fixed order, each in its own Realm transaction.
                        mergeSessions(db)
                        mergeExhibitors(db)
                        mergeFaculties(db)

                        // The handle is closed before deleteDatabase removes the file.
                        db.close()
                        deleteDatabase("sfcd_achbt2019.sqlite")

                        // The flag is set only after the file is gone. If a merge throws, this
                        // line is not reached and the flag stays false.
                        preferences.put(PreferenceStore.StringField.MIGRATED, true)
                    }
                }

                // Queued after every successful version check, whether or not any section was out
                // of date or the migration ran.
                repository.executeAsync {
                    stopSelf()
                }
            }
        }
    }
}
