package pl.zenbetra.wlodawa.tools

import android.content.Context
import com.google.gson.Gson

//
// Object used for fast and dirty key-value saving
// It uses private SharedPreferences file as a storage
//
object Prefs {
    //
    // Filename of private SharedPreferences
    //
    private const val PREFS_FILENAME = "pl.zenbetra.wlodawa"

    ///
    /// Saves given json string under the key built from the class name and given string
    ///
    fun <T> put(context: Context, jsonString: String?, cls: Class<T>, key: String) {
        // Stores the string as given, so get parses it as JSON of cls. apply writes
        // asynchronously.
        val editor = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit()

        // Key is the lowercased simple class name plus the suffix, e.g. String with "lang" gives
        // "stringlang".
        editor.putString((cls.simpleName.toLowerCase() + key), jsonString)
        editor.apply()
    }

    fun <T : Any> put(context: Context, obj: T) {
        put(context, obj, "")
    }

    ///
    /// Saves any data in given object, and appends given string to the key
    ///
    fun <T : Any> put(context: Context, obj: T, key: String) {
        val editor = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit()

        // The key uses the runtime class, so get must pass that same class to find the value.
        editor.putString((obj.javaClass.simpleName.toLowerCase() + key), Gson().toJson(obj))
        editor.apply()
    }

    ///
    /// Gets value under given key
    ///
    fun <T> get(context: Context, cls: Class<T>): T {
        return get(context, cls, "")
    }

    ///
    /// Gets value under given key, and appends given string to the key
    ///
    fun <T> get(context: Context, cls: Class<T>, key: String): T {
        // A missing key gives getString null, and Gson returns null for null input.
        return Gson().fromJson(
            context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
                .getString((cls.simpleName.toLowerCase() + key), null),
            cls
        )
    }

    ///
    /// Gets value under given key, stored for the class given as type argument
    ///
    inline fun <reified T : Any> get(context: Context, key: String): T? {
        return get(context, T::class.java, key)
    }

    ///
    /// Saves given object under given key, for the class given as type argument; null clears it
    ///
    @JvmName("putOrClear")
    inline fun <reified T : Any> put(context: Context, obj: T?, key: String) {
        put(context, obj?.let { Gson().toJson(it) }, T::class.java, key)
    }

    ///
    /// Keys that will be used by this app ever
    ///
    class Keys {
        companion object {
            const val LANGUAGE = "lang"
            const val SERVICE_PERMISSION = "service_permission"
            const val ARTICLE_ABOUT_GHETTO = "article_about_ghetto"
            const val ARTICLE_ABOUT_PROJECT = "article_about_project"
            const val ARTICLE_CONTACT = "article_contact"
        }
    }
}
