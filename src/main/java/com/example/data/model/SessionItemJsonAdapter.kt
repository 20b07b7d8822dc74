/*
 * Converts a SessionItem to and from JSON, where any of its seven optional string keys may be
 * missing or null. fromJson records in a bitmask which keys appeared. If all of them appeared, it
 * calls the primary constructor; otherwise it calls the Kotlin default-argument constructor, found
 * by reflection and cached. toJson writes all seven keys, passing each value through the nullable
 * String adapter.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SessionItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SessionItem>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "sessionid", "ip", "location", "device", "lastActive", "createdAt"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "id"
    )

    @Volatile
    private var constructorRef: Constructor<SessionItem>? = null

    override fun fromJson(reader: JsonReader): SessionItem {
        // Each bit starts set, meaning use the default. Reading key n clears bit n, even when the
        // value is JSON null. For example, if only id and ip are present, bits 0 and 2 are cleared
        // from -1, which gives -6.
        var mask0 = -1
        var id: String? = null
        var sessionid: String? = null
        var ip: String? = null
        var location: String? = null
        var device: String? = null
        var lastActive: String? = null
        var createdAt: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> { id = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0001.inv() }
                1 -> { sessionid = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0002.inv() }
                2 -> { ip = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0004.inv() }
                3 -> { location = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0008.inv() }
                4 -> { device = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0010.inv() }
                5 -> { lastActive = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0020.inv() }
                6 -> { createdAt = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0040.inv() }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // -128 is -1 with the low seven bits cleared, which means every key was present, so no
        // default is needed and reflection is skipped.
        return if (mask0 == -128) {
            SessionItem(id, sessionid, ip, location, device, lastActive, createdAt)
        } else {
            // The parameters are the seven Strings, then the int mask and the marker, matching
            // Kotlin's default-argument constructor. Bits still set in mask0 tell it which
            // parameters to replace with their defaults.
            val localConstructor = constructorRef ?: SessionItem::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java,
                String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            localConstructor.newInstance(id, sessionid, ip, location, device, lastActive, createdAt, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: SessionItem?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("sessionid")
        nullableStringAdapter.toJson(writer, value.sessionid)
        writer.name("ip")
        nullableStringAdapter.toJson(writer, value.ip)
        writer.name("location")
        nullableStringAdapter.toJson(writer, value.location)
        writer.name("device")
        nullableStringAdapter.toJson(writer, value.device)
        writer.name("lastActive")
        nullableStringAdapter.toJson(writer, value.lastActive)
        writer.name("createdAt")
        nullableStringAdapter.toJson(writer, value.createdAt)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SessionItem)"
}
