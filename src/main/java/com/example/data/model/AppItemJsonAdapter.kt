/*
 * Converts AppItem to and from JSON objects with Moshi. One shared String adapter reads the string
 * properties, one Int adapter reads the counts, and unknown keys are skipped. fromJson records in
 * a bitmask which of the 16 known keys appeared. When every key appeared, it calls the AppItem
 * constructor directly. Otherwise it calls Kotlin's default-argument constructor through
 * reflection, so absent keys get AppItem's declared defaults; that constructor is looked up once
 * and cached in constructorRef. toJson writes every property under the same key names that
 * fromJson reads.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppItemJsonAdapter(moshi: Moshi) : JsonAdapter<AppItem>() {
    
    /**
     * A key's position in this list is the index selectName returns, which picks both the when
     * branch and the mask bit in fromJson, so reordering or inserting keys means renumbering both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "internalApplicationId", "name", "version", "platform",
        "ownerId", "appKey", "applicationKey", "secret", "appSecret", "apiUrl", "status", "createdAt",
        "updatedAt", "totalLicenses", "totalUsers"
    )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * javaObjectType asks for the boxed Integer type, so a JSON null can be read into the nullable
     * totalLicenses and totalUsers.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "totalLicenses")

    /**
     * Volatile so a constructor stored by one thread is seen by others. If two threads race on
     * first use, both look up an equal Constructor and the later write simply replaces the earlier
     * one.
     */
    @Volatile
    private var constructorRef: Constructor<AppItem>? = null

    override fun fromJson(reader: JsonReader): AppItem {
        var id: String? = null
        var internalApplicationId: String? = null
        var name: String? = null
        var version: String? = null
        var platform: String? = null
        var ownerId: String? = null
        var appKey: String? = null
        var applicationKey: String? = null
        var secret: String? = null
        var appSecret: String? = null
        var apiUrl: String? = null
        var status: String? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        var totalLicenses: Int? = null
        var totalUsers: Int? = null
        
        // All 32 bits start set, and a set bit tells the defaults constructor to use that
        // property's declared default instead of the passed argument. An explicit JSON null still
        // clears its bit, so {"version": null} gives version null, not "1.0".
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown key has both its name and its value consumed, so the loop stays
                    // aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                // The branch number equals the key's index in options, and the cleared bit is 1
                // shl that index; for example, key 3 (version) clears 8.
                0 -> { id = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 1.inv() }
                1 -> { internalApplicationId = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 2.inv() }
                2 -> { name = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 4.inv() }
                3 -> { version = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 8.inv() }
                4 -> { platform = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 16.inv() }
                5 -> { ownerId = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 32.inv() }
                6 -> { appKey = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 64.inv() }
                7 -> { applicationKey = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 128.inv() }
                8 -> { secret = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 256.inv() }
                9 -> { appSecret = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 512.inv() }
                10 -> { apiUrl = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 1024.inv() }
                11 -> { status = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 2048.inv() }
                12 -> { createdAt = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 4096.inv() }
                13 -> { updatedAt = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 8192.inv() }
                14 -> { totalLicenses = nullableIntAdapter.fromJson(reader); mask0 = mask0 and 16384.inv() }
                15 -> { totalUsers = nullableIntAdapter.fromJson(reader); mask0 = mask0 and 32768.inv() }
            }
        }
        reader.endObject()

        // Only the low 16 bits map to properties, so 0xffff0000 means every key was read. For
        // example, JSON with just name leaves -1 and 4.inv() = 0xfffffffb, so the else branch runs
        // and version, apiUrl and status take their defaults.
        if (mask0 == 0xffff0000.toInt()) {
            // All 16 properties were present: call the primary constructor directly
            return AppItem(
                id = id,
                internalApplicationId = internalApplicationId,
                name = name,
                version = version,
                platform = platform,
                ownerId = ownerId,
                appKey = appKey,
                applicationKey = applicationKey,
                secret = secret,
                appSecret = appSecret,
                apiUrl = apiUrl,
                status = status,
                createdAt = createdAt,
                updatedAt = updatedAt,
                totalLicenses = totalLicenses,
                totalUsers = totalUsers
            )
        } else {
            // Some properties missing: use the synthetic defaults constructor with the mask
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // The parameter list must match AppItem's 16 properties in order, followed by the
                // Int mask and the marker type. Adding a property to AppItem needs a matching
                // entry here, in options and in newInstance.
                localConstructor = AppItem::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java, 
                    Int::class.javaObjectType, Int::class.javaObjectType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                constructorRef = localConstructor
            }
            // The mask passes through unchanged, and the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                id, internalApplicationId, name, version, platform,
                ownerId, appKey, applicationKey, secret, appSecret,
                apiUrl, status, createdAt, updatedAt, totalLicenses, totalUsers, mask0, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: AppItem?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Every property is written, null ones included; whether a null entry is emitted or
        // dropped depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("id"); nullableStringAdapter.toJson(writer, value.id)
        writer.name("internalApplicationId"); nullableStringAdapter.toJson(writer, value.internalApplicationId)
        writer.name("name"); nullableStringAdapter.toJson(writer, value.name)
        writer.name("version"); nullableStringAdapter.toJson(writer, value.version)
        writer.name("platform"); nullableStringAdapter.toJson(writer, value.platform)
        writer.name("ownerId"); nullableStringAdapter.toJson(writer, value.ownerId)
        writer.name("appKey"); nullableStringAdapter.toJson(writer, value.appKey)
        writer.name("applicationKey"); nullableStringAdapter.toJson(writer, value.applicationKey)
        writer.name("secret"); nullableStringAdapter.toJson(writer, value.secret)
        writer.name("appSecret"); nullableStringAdapter.toJson(writer, value.appSecret)
        writer.name("apiUrl"); nullableStringAdapter.toJson(writer, value.apiUrl)
        writer.name("status"); nullableStringAdapter.toJson(writer, value.status)
        writer.name("createdAt"); nullableStringAdapter.toJson(writer, value.createdAt)
        writer.name("updatedAt"); nullableStringAdapter.toJson(writer, value.updatedAt)
        writer.name("totalLicenses"); nullableIntAdapter.toJson(writer, value.totalLicenses)
        writer.name("totalUsers"); nullableIntAdapter.toJson(writer, value.totalUsers)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(AppItem)"
}
