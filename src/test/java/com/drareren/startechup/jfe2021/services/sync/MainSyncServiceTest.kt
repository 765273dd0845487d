/*
 * Drives MainSyncService under Robolectric and checks what a sync leaves behind: objects in the
 * default Realm, version strings in the PreferenceStore, and local broadcasts keyed by SyncType.
 * Each test calls onHandleWork on a newly created service and then waits in await, whose block
 * gives null through takeIf until the expected broadcasts or flag appear. The second test seeds an
 * old SQLite database first. The third breaks the API host in the middle of a sync and restores it
 * for a second run.
 */
package com.drareren.startechup.jfe2021.services.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.drareren.startechup.jfe2021.AppTest
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Session
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainSyncServiceTest : AppTest() {

    /** The keys of the sync broadcasts the screens hear, as they arrive. */
    private fun syncBroadcasts(): MutableList<String> {
        val received = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.action!!)
            }
        }
        // One receiver, registered once per SyncType key, collects every sync broadcast in arrival
        // order; it is never unregistered.
        SyncType.values().forEach { LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(it.key)) }
        return received
    }

    @Test
    fun syncWritesTheChangedDataAndTellsTheScreens() {
        val received = syncBroadcasts()
        // A stored exhibitors version makes the run skip that section; sessions have none stored,
        // so they are loaded.
        prefs.save(exhibitors = "2021-06-08.2")

        // onHandleWork is called directly with an empty Intent instead of starting the service
        // through an intent.
        Robolectric.buildService(MainSyncService::class.java).create().get().onHandleWork(Intent())

        await { received.takeIf { it.contains(SyncType.ABSTRACTS.key) && it.contains(SyncType.SESSIONS.key) } }
        assertEquals(6, Realm.getDefaultInstance().where(Session::class.java).findAll().size)
        assertEquals("2021-06-10.7", prefs.get<String>(PreferenceStore.StringField.SESSIONS))
        // the exhibitors' version did not change, so they are not synced
        assertEquals(false, received.contains(SyncType.EXHIBITORS.key))
        assertEquals(0, Realm.getDefaultInstance().where(Exhibitor::class.java).findAll().size)
    }

    @Test
    fun aFirstSyncCarriesTheOldDatabasesMarksIntoTheStoreAndRemovesIt() {
        // use closes the database before the service opens it and later deletes the file.
        app.openOrCreateDatabase("sfcd_achbt2019.sqlite", Context.MODE_PRIVATE, null).use { db ->
            for ((table, id) in listOf("session" to "SessionId INTEGER", "exhibitor" to "ExhibitorId INTEGER",
                    "chairmen" to "Num TEXT", "speaker" to "Num TEXT")) {
                // session and exhibitor are keyed by an INTEGER id, chairmen and speaker by a TEXT
                // Num.
                db.execSQL("CREATE TABLE $table ($id, comment TEXT, favorite INTEGER, note TEXT)")
            }
            db.execSQL("INSERT INTO session VALUES (?, ?, ?, ?)", arrayOf(102, "", 1, "Bring the checklist"))
            db.execSQL("INSERT INTO exhibitor VALUES (?, ?, ?, ?)", arrayOf(2, "Good demo", 0, ""))
            db.execSQL("INSERT INTO speaker VALUES (?, ?, ?, ?)", arrayOf("13", "", 1, ""))
            // a favourite the user never wrote a comment or note for
            db.execSQL("INSERT INTO session (SessionId, favorite) VALUES (?, ?)", arrayOf(105, 1))
        }

        Robolectric.buildService(MainSyncService::class.java).create().get().onHandleWork(Intent())

        // takeIf { it } maps false to null, so the wait lasts until the flag is true.
        await { prefs.get<Boolean>(PreferenceStore.StringField.MIGRATED)?.takeIf { it } }
        val realm = Realm.getDefaultInstance()
        // SessionId 102 is found as the string id "102"; exhibitor 2 keeps a number, and speaker
        // Num "13" becomes a Faculty num.
        val session = realm.where(Session::class.java).equalTo("id", "102").findFirst()!!
        assertEquals(true to "Bring the checklist", session.favorite to session.note)
        assertEquals(true, realm.where(Session::class.java).equalTo("id", "105").findFirst()!!.favorite)
        assertEquals("Good demo", realm.where(Exhibitor::class.java).equalTo("id", 2).findFirst()!!.comment)
        assertEquals(true, realm.where(Faculty::class.java).equalTo("num", "13").findFirst()!!.favorite)
        assertEquals(false, app.getDatabasePath("sfcd_achbt2019.sqlite").exists())
    }

    @Test
    fun aSectionWhoseLoadFailsIsLoadedByTheNextSync() {
        val received = syncBroadcasts()
        val apiHost = System.getProperty("k4e.api.host")

        Robolectric.buildService(MainSyncService::class.java).create().get().onHandleWork(Intent())
        // the versions have come; then the connection drops before the sections are loaded
        val end = System.currentTimeMillis() + 30_000
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(5)
        // Requests made from here on fail to connect; the test relies on the host being read for
        // each request.
        System.setProperty("k4e.api.host", "http://127.0.0.1:1")
        await { received.takeIf { it.contains(SyncType.SESSIONS.key) && it.contains(SyncType.ABSTRACTS.key) } }
        assertEquals(0, Realm.getDefaultInstance().where(Session::class.java).findAll().size)
        // A failed load saves no SESSIONS version, which is what lets the next sync retry it.
        assertNull(prefs.get<String>(PreferenceStore.StringField.SESSIONS))

        // back online, the next sync loads what the failed one missed
        System.setProperty("k4e.api.host", apiHost)
        // The receiver is still registered; clearing stops the next wait from matching the first
        // run's broadcasts.
        received.clear()
        Robolectric.buildService(MainSyncService::class.java).create().get().onHandleWork(Intent())
        await { received.takeIf { it.contains(SyncType.SESSIONS.key) } }
        assertEquals(6, Realm.getDefaultInstance().where(Session::class.java).findAll().size)
        assertEquals("2021-06-10.7", prefs.get<String>(PreferenceStore.StringField.SESSIONS))
    }
}
