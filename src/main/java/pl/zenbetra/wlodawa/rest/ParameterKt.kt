/*
 * Encodes Parameter arrays either as a JSON object or as an ampersand-joined form string, and
 * tests whether text parses as a JSON array or object.
 */
@file:JvmName("ParameterKt")

package pl.zenbetra.wlodawa.rest

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

fun Array<Parameter>.json(): String {
    val json = JsonObject()
    val gson = GsonBuilder().create()
    for (i in this) {
        // Strings, numbers and booleans become JSON primitives. Any other value is serialized by
        // Gson and parsed back, so a nested model lands as an object rather than a quoted string.
        // A repeated name overwrites the earlier entry.
        when (i.value) {
            is String -> json.addProperty(i.name, i.value)
            is Number -> json.addProperty(i.name, i.value)
            is Boolean -> json.addProperty(i.name, i.value)
            else -> json.add(i.name, JsonParser.parseString(gson.toJson(i.value)))
        }
    }
    return json.toString()
}

fun checkIsJson(string: String): Boolean {
    val gson = Gson()
    var isJson = false
    try {
        // Gson gives null, not an error, for empty or blank text.
        isJson = gson.fromJson(string, JsonArray::class.java) != null
    } catch (ignore: Exception) {
    }
    
    // The object parse runs only when the array parse failed or gave null. Any parse error just
    // leaves the answer false.
    if (!isJson) {
        try {
            isJson = gson.fromJson(string, JsonObject::class.java) != null
        } catch (ignore: Exception) {
        }
    }
    
    return isJson
}

fun Array<Parameter>.formData(): String {
    val builder = StringBuilder()
    // Values are appended through their toString, so [a=1, b=x] gives a=1&b=x, and an empty array
    // gives an empty string.
    for (i in indices) {
        if (i == 0) {
            builder.append(this[0].name)
            builder.append("=")
            builder.append(this[0].value)
        } else {
            builder.append("&")
            builder.append(this[i].name)
            builder.append("=")
            builder.append(this[i].value)
        }
    }
    return builder.toString()
}
