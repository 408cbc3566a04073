/*
 * Provides one lazily built Gson that accepts several text layouts for Date fields and writes each
 * string array as one joined string. The four SimpleDateFormat fields are the parsers that the
 * Date deserializer tries in turn.
 */
package com.melvira.emphealth.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.yunsean.dynkotlins.extensions.kdate

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Gsons {
    internal val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    internal val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    internal val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA)
    internal val dateTimeFormat2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    val gson: Gson by lazy {
        GsonBuilder().setDateFormat("yyyy-MM-dd")
            .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ ->
                if (!json.asString.isBlank()) {
                    try {
                        Gsons.dateTimeFormat.parse(json.asString)
                    } catch (e: Exception) {
                        try {
                            Gsons.dateTimeFormat2.parse(json.asString)
                        } catch (e: Exception) {
                            try {
                                // Date-only parsing comes after the full patterns because parse
                                // accepts a matching prefix and would drop the time part.
                                Gsons.dateFormat.parse(json.asString)
                            } catch (e: Exception) {
                                try {
                                    Gsons.timeFormat.parse(json.asString)
                                } catch (e: Exception) {
                                    null
                                }
                            }
                        }
                    }
                } else null
            })
            .registerTypeAdapter(Array<String>::class.java, JsonSerializer<Array<String>?>{ src, _, _ -> src?.joinToString("*")?.let { JsonPrimitive(it) } })
            .registerTypeAdapter(Date::class.java, JsonSerializer<Date?>{ src, _, _ -> src?.let { JsonPrimitive(it.kdate()) } })
            .create()
    }
}
