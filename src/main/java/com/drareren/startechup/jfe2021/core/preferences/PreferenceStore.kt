/*
 * Wraps five SharedPreferences files behind enum keys. Every read and write goes through
 * preferencesOf, which picks the file by the enum's class. StringField and DataField share the
 * strings file, IntField, LongField and BooleanField each have their own, and every other kind
 * falls to the hashes file. Equal key strings clash only within one file, so HashField.SESSIONS
 * and StringField.SESSIONS hold separate values. The many readers end in get and the writers in
 * put.
 */
package com.drareren.startechup.jfe2021.core.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored values. Each field names its key; the kind of field picks the preferences file it
 * lives in. The sign hash stands under several field kinds and is one value.
 */
class PreferenceStore private constructor(context: Context) {

    /**
     * get gives the key string, not a stored value; values are read through PreferenceStore.get.
     */
    interface BaseField {
        fun get(): String
    }

    enum class HashField(private val key: String) : BaseField {
        SIGNHASH(SIGN_HASH), ABSTRACTS("abstracts"), SESSIONS("sessions"), HOME("home"),
        FIRSTNAME("first_name"), LASTNAME("last_name");

        override fun get() = key
    }

    /**
     * All in the strings file; DATE and BACKGROUND_COLOR belong to saveSplashRef, and the rest
     * hold the data versions save writes.
     */
    enum class StringField(private val key: String) : BaseField {
        HOME("home"), SESSIONS("sessions"), EXHIBITORS("exhibitors"), INTERVENTIONS("interventions"),
        FACULTY("faculty"), ABSTRACTS("abstracts"), MIGRATED("migrated"), DATE("splash_date"),
        BACKGROUND_COLOR("splash_background_color");

        override fun get() = key
    }

    enum class IntField(private val key: String) : BaseField {
        GDPR("gdpr");

        override fun get() = key
    }

    enum class LongField(private val key: String) : BaseField {
        ;

        override fun get() = key
    }

    enum class BooleanField(private val key: String) : BaseField {
        ;

        override fun get() = key
    }

    enum class SessionField(private val key: String) : BaseField {
        SIGNHASH(SIGN_HASH);

        override fun get() = key
    }

    enum class UserField(private val key: String) : BaseField {
        SIGNHASH(SIGN_HASH), NUMBER("number"), EMAIL("email"), CULTURE("culture"), PICTURE_URL("picture_url");

        override fun get() = key
    }

    enum class DataField(private val key: String) : BaseField {
        SESSIONS("event_name");

        override fun get() = key
    }

    enum class SignField(private val key: String) : BaseField {
        SIGNHASH(SIGN_HASH);

        override fun get() = key
    }

    enum class AuthField(private val key: String) : BaseField {
        SIGNHASH(SIGN_HASH);

        override fun get() = key
    }

    /**
     * getSharedPreferences returns one shared object per file name in a process, so stores made by
     * separate getInstance calls see each other's writes.
     */
    val stringPreferences: SharedPreferences = context.getSharedPreferences("k4e_strings", Context.MODE_PRIVATE)
    val hashPreferences: SharedPreferences = context.getSharedPreferences("k4e_hashes", Context.MODE_PRIVATE)
    val longPreferences: SharedPreferences = context.getSharedPreferences("k4e_longs", Context.MODE_PRIVATE)
    val booleanPreferences: SharedPreferences = context.getSharedPreferences("k4e_booleans", Context.MODE_PRIVATE)
    val intPreferences: SharedPreferences = context.getSharedPreferences("k4e_ints", Context.MODE_PRIVATE)

    @PublishedApi
    internal fun preferencesOf(field: BaseField): SharedPreferences = when (field) {
        is StringField, is DataField -> stringPreferences
        is LongField -> longPreferences
        is BooleanField -> booleanPreferences
        is IntField -> intPreferences
        else -> hashPreferences
    }

    /** The stored value; a Boolean never written reads false, as SharedPreferences.getBoolean gives. */
    @Suppress("UNCHECKED_CAST")
    inline operator fun <reified T : Any> get(field: BaseField): T? =
            (preferencesOf(field).all[field.get()] ?: false.takeIf { T::class == Boolean::class }) as T?

    inline fun <reified T : Any> getField(field: BaseField): T? = get(field)

    inline fun <reified T : Any> read(field: BaseField): T? = get(field)

    /**
     * The default applies only when get gives null, which a Boolean read never does:
     * getPreference<Boolean>(f, true) on an unwritten key gives false.
     */
    inline fun <reified T : Any> getPreference(field: BaseField, default: T?): T? = get(field) ?: default

    /**
     * T is reified, so the cast is checked: a non-String value under the key throws
     * ClassCastException.
     */
    fun getString(field: BaseField): String? = get(field)

    /**
     * A null value removes the key instead of being skipped. Types SharedPreferences has no setter
     * for are written as text, e.g. a Double 2.5 as "2.5", which must be read back as String.
     */
    fun put(field: BaseField, value: Any?) {
        val editor = preferencesOf(field).edit()
        when (value) {
            null -> editor.remove(field.get())
            is Boolean -> editor.putBoolean(field.get(), value)
            is Int -> editor.putInt(field.get(), value)
            is Long -> editor.putLong(field.get(), value)
            is Float -> editor.putFloat(field.get(), value)
            else -> editor.putString(field.get(), value.toString())
        }
        // apply updates the in-memory values at once and writes the file in the background, so a
        // get right after sees the new value.
        editor.apply()
    }

    /** Stores the data versions the server reported; a value left out keeps the stored one. */
    fun save(home: String? = null, sessions: String? = null, exhibitors: String? = null, interventions: String? = null,
             faculty: String? = null, abstracts: String? = null) {
        home?.let { put(StringField.HOME, it) }
        sessions?.let { put(StringField.SESSIONS, it) }
        exhibitors?.let { put(StringField.EXHIBITORS, it) }
        interventions?.let { put(StringField.INTERVENTIONS, it) }
        faculty?.let { put(StringField.FACULTY, it) }
        abstracts?.let { put(StringField.ABSTRACTS, it) }
    }

    /**
     * Writes the same EXHIBITORS and FACULTY keys save uses, so it overwrites those versions.
     */
    fun saveLastUpdates(exhibitorsLastUpdate: String? = null, facultyLastUpdate: String? = null) =
            save(exhibitors = exhibitorsLastUpdate, faculty = facultyLastUpdate)

    /**
     * Called with no argument it passes null, which removes the abstracts hash.
     */
    fun updateHashes(abstracts: String? = null) = put(HashField.ABSTRACTS, abstracts)

    /** Stores the sessions' hash and the settings' reference colour, each only when given. */
    fun update(signHash: String? = null, bgColor: String? = null) {
        // Unlike put, a null argument here keeps the stored value.
        signHash?.let { put(HashField.SESSIONS, it) }
        bgColor?.let { put(HashField.HOME, it) }
    }

    fun setCacheKey(key: String?) = put(DataField.SESSIONS, key)

    /**
     * Each value goes through put, so a null clears the old one, e.g. a login with no last name
     * removes the last name saved before. The number is stored as an Int and reads back with
     * get<Int>.
     */
    fun saveLoginData(number: Int?, firstName: String?, lastName: String?, email: String?, culture: String?,
                      signHash: String?, pictureUrl: String?) {
        put(UserField.NUMBER, number)
        put(HashField.FIRSTNAME, firstName)
        put(HashField.LASTNAME, lastName)
        put(UserField.EMAIL, email)
        put(UserField.CULTURE, culture)
        put(HashField.SIGNHASH, signHash)
        put(UserField.PICTURE_URL, pictureUrl)
    }

    fun saveUser(number: Int?, firstName: String?, lastName: String?, email: String?, culture: String?,
                 signHash: String?, pictureUrl: String?) =
            saveLoginData(number, firstName, lastName, email, culture, signHash, pictureUrl)

    /**
     * As in saveLoginData, a null argument removes that entry.
     */
    fun saveSplashRef(date: String?, backgroundColor: String?) {
        put(StringField.DATE, date)
        put(StringField.BACKGROUND_COLOR, backgroundColor)
    }

    /** Records the user's consent under the given key (e.g. "gdpr", which IntField.GDPR reads). */
    fun markAccepted(key: String) {
        // Writes the current time in milliseconds as a String into the ints file, so reads of this
        // key must ask for String.
        intPreferences.edit().putString(key, System.currentTimeMillis().toString()).apply()
    }

    companion object {
        private const val SIGN_HASH = "signhash"

        /** The store over the app's preferences files; it holds no state of its own, so each call may make one. */
        @JvmStatic
        fun getInstance(context: Context) = PreferenceStore(context.applicationContext)

        @JvmStatic
        fun from(context: Context) = getInstance(context)

        @JvmStatic
        fun get(context: Context) = getInstance(context)
    }
}
