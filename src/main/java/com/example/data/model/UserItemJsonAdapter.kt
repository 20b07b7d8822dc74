/*
 * Converts UserItem objects to and from JSON objects with Moshi. fromJson streams the object's
 * keys and matches each against a fixed name table. It reads each value with a shared String,
 * Boolean or Int adapter and records in an int bitmask which keys appeared. When all 26 keys
 * appeared it calls the UserItem constructor with named arguments. Otherwise it hands the bitmask
 * to a defaults-aware constructor, found by reflection and cached in a volatile field, so absent
 * keys take UserItem's declared defaults; toJson writes all 26 properties back in name-table
 * order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserItemJsonAdapter(moshi: Moshi) : JsonAdapter<UserItem>() {

    /**
     * Cache for the defaults-aware constructor, filled by the first fromJson call that sees a
     * missing key. It is volatile so a value stored by one thread is seen by the others; two
     * racing threads may each do the lookup, and the last one to store wins.
     */
    @Volatile
    private var constructorRef: Constructor<UserItem>? = null

    /**
     * A name's position here is the index selectName returns, and each index must line up with its
     * when branch and mask bit: "plan" is index 6, handled by branch 6, which clears bit 64 (1 shl
     * 6). Inserting or reordering a name without renumbering those branches would store values in
     * the wrong fields.
     */
    private val options = JsonReader.Options.of(
        "id", "username", "email", "applicationId", "applicationName", "appVersion", "plan",
        "hwid", "hwidStatus", "hwidProtection", "status", "licenseKey", "licenseType", "licenseStatus",
        "licenseDuration", "daysRemaining", "startDate", "expiresAt", "expiry", "createdAt", "updatedAt",
        "lastActivity", "lastLogin", "discordId", "notes", "ip"
    )

    /**
     * Each adapter is shared by every field of its type, so this one serves all 24 string fields.
     * The trailing string only names a field for Moshi's error messages.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")
    /**
     * The boxed type makes JSON null read as a null Boolean instead of failing as the primitive
     * adapter would.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "hwidProtection")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "daysRemaining")

    /**
     * Reads one JSON object in a single pass. Every local starts null and keeps the last value
     * seen for its key, so a key repeated in the input keeps only its final value.
     */
    override fun fromJson(reader: JsonReader): UserItem {
        var id: String? = null
        var username: String? = null
        var email: String? = null
        var applicationId: String? = null
        var applicationName: String? = null
        var appVersion: String? = null
        var plan: String? = null
        var hwid: String? = null
        var hwidStatus: String? = null
        var hwidProtection: Boolean? = null
        var status: String? = null
        var licenseKey: String? = null
        var licenseType: String? = null
        var licenseStatus: String? = null
        var licenseDuration: String? = null
        var daysRemaining: Int? = null
        var startDate: String? = null
        var expiresAt: String? = null
        var expiry: String? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        var lastActivity: String? = null
        var lastLogin: String? = null
        var discordId: String? = null
        var notes: String? = null
        var ip: String? = null
        // All 32 bits start set, and each branch clears the bit for its key's index. Afterwards a
        // set bit among bits 0 to 25 marks a key absent from the input, while bits 26 to 31 are
        // never touched.
        var mask0: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null
                    // counts as present and overrides any default. Clearing the same bit again for
                    // a duplicate key changes nothing.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    applicationId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    applicationName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    appVersion = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    plan = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    hwid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    hwidStatus = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    hwidProtection = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1024.inv()
                }
                11 -> {
                    licenseKey = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2048.inv()
                }
                12 -> {
                    licenseType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4096.inv()
                }
                13 -> {
                    licenseStatus = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8192.inv()
                }
                14 -> {
                    licenseDuration = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16384.inv()
                }
                15 -> {
                    daysRemaining = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 32768.inv()
                }
                16 -> {
                    startDate = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 65536.inv()
                }
                17 -> {
                    expiresAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 131072.inv()
                }
                18 -> {
                    expiry = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 262144.inv()
                }
                19 -> {
                    createdAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 524288.inv()
                }
                20 -> {
                    updatedAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1048576.inv()
                }
                21 -> {
                    lastActivity = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2097152.inv()
                }
                22 -> {
                    lastLogin = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4194304.inv()
                }
                23 -> {
                    discordId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8388608.inv()
                }
                24 -> {
                    notes = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16777216.inv()
                }
                25 -> {
                    ip = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 33554432.inv()
                }
                -1 -> {
                    // Keys not in the name table come back as -1. Both the name and its whole
                    // value, nested content included, are consumed so the loop stays aligned on
                    // the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All 26 fields present: call the primary constructor directly
        if (mask0 == 0xFC000000.toInt()) {
            // This branch runs when bits 0 to 25 are all cleared, leaving only the untouched high
            // bits (0xFC000000). Every value, including explicit nulls, goes straight into the
            // constructor and no reflection is used.
            return UserItem(
                id = id,
                username = username,
                email = email,
                applicationId = applicationId,
                applicationName = applicationName,
                appVersion = appVersion,
                plan = plan,
                hwid = hwid,
                hwidStatus = hwidStatus,
                hwidProtection = hwidProtection,
                status = status,
                licenseKey = licenseKey,
                licenseType = licenseType,
                licenseStatus = licenseStatus,
                licenseDuration = licenseDuration,
                daysRemaining = daysRemaining,
                startDate = startDate,
                expiresAt = expiresAt,
                expiry = expiry,
                createdAt = createdAt,
                updatedAt = updatedAt,
                lastActivity = lastActivity,
                lastLogin = lastLogin,
                discordId = discordId,
                notes = notes,
                ip = ip
            )
        }

        // Any missing key leads here. For example, input with every key except "ip" leaves bit 25
        // (33554432) set, so mask0 is 0xFE000000 rather than 0xFC000000. The parameter list must
        // mirror UserItem's 26 constructor parameters in order, with Boolean and Int boxed,
        // followed by the int mask and the marker class. If UserItem's parameters change and this
        // list does not, getDeclaredConstructor throws NoSuchMethodException.
        val constructor = this.constructorRef ?: UserItem::class.java.getDeclaredConstructor(
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, Boolean::class.javaObjectType, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }

        // The arguments follow the parameter order above and the marker slot is passed as null.
        // mask0 tells the constructor which parameters take their declared defaults, so the null
        // locals of absent keys are ignored.
        return constructor.newInstance(
            id, username, email, applicationId, applicationName, appVersion, plan,
            hwid, hwidStatus, hwidProtection, status, licenseKey, licenseType, licenseStatus,
            licenseDuration, daysRemaining, startDate, expiresAt, expiry, createdAt,
            updatedAt, lastActivity, lastLogin, discordId, notes, ip, mask0, null
        )
    }

    /**
     * Writes every property in name-table order, and a null UserItem is rejected. Whether a null
     * property yields a name with a null value or is dropped depends on the writer's
     * serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: UserItem?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("applicationId")
        nullableStringAdapter.toJson(writer, value_.applicationId)
        writer.name("applicationName")
        nullableStringAdapter.toJson(writer, value_.applicationName)
        writer.name("appVersion")
        nullableStringAdapter.toJson(writer, value_.appVersion)
        writer.name("plan")
        nullableStringAdapter.toJson(writer, value_.plan)
        writer.name("hwid")
        nullableStringAdapter.toJson(writer, value_.hwid)
        writer.name("hwidStatus")
        nullableStringAdapter.toJson(writer, value_.hwidStatus)
        writer.name("hwidProtection")
        nullableBooleanAdapter.toJson(writer, value_.hwidProtection)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("licenseKey")
        nullableStringAdapter.toJson(writer, value_.licenseKey)
        writer.name("licenseType")
        nullableStringAdapter.toJson(writer, value_.licenseType)
        writer.name("licenseStatus")
        nullableStringAdapter.toJson(writer, value_.licenseStatus)
        writer.name("licenseDuration")
        nullableStringAdapter.toJson(writer, value_.licenseDuration)
        writer.name("daysRemaining")
        nullableIntAdapter.toJson(writer, value_.daysRemaining)
        writer.name("startDate")
        nullableStringAdapter.toJson(writer, value_.startDate)
        writer.name("expiresAt")
        nullableStringAdapter.toJson(writer, value_.expiresAt)
        writer.name("expiry")
        nullableStringAdapter.toJson(writer, value_.expiry)
        writer.name("createdAt")
        nullableStringAdapter.toJson(writer, value_.createdAt)
        writer.name("updatedAt")
        nullableStringAdapter.toJson(writer, value_.updatedAt)
        writer.name("lastActivity")
        nullableStringAdapter.toJson(writer, value_.lastActivity)
        writer.name("lastLogin")
        nullableStringAdapter.toJson(writer, value_.lastLogin)
        writer.name("discordId")
        nullableStringAdapter.toJson(writer, value_.discordId)
        writer.name("notes")
        nullableStringAdapter.toJson(writer, value_.notes)
        writer.name("ip")
        nullableStringAdapter.toJson(writer, value_.ip)
        writer.endObject()
    }

    /**
     * Capacity 30 is the exact length of "GeneratedJsonAdapter(UserItem)": 21 characters for the
     * prefix with its parenthesis, 8 for the name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("UserItem").append(')')
    }
}
