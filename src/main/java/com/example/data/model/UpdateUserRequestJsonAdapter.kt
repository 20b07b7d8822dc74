/*
 * Converts UpdateUserRequest to and from a JSON object with eight string keys, using one shared
 * nullable-string adapter for every value. fromJson accepts keys in any order and records in a bit
 * mask which ones appeared. If all eight appeared, it calls the primary constructor directly.
 * Otherwise it calls, through reflection, the constructor that fills absent fields with their
 * declared defaults. toJson always writes the same eight names in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpdateUserRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UpdateUserRequest>() {
    /**
     * The index of each name here is the case number in fromJson and the bit position cleared in
     * mask0, so reordering this list would mix up fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "userId", "action", "status",
            "hwid", "email", "password", "applicationId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "id")

    @Volatile
    private var constructorRef: Constructor<UpdateUserRequest>? = null

    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("UpdateUserRequest").append(')')
        }

    override fun fromJson(reader: JsonReader): UpdateUserRequest {
        var id: String? = null
        var userId: String? = null
        var action: String? = null
        var status: String? = null
        var hwid: String? = null
        var email: String? = null
        var password: String? = null
        var applicationId: String? = null
        // Starts with every bit set; bit i is cleared when option i is read. For example, a body
        // with only id and email clears 0x01 and 0x20, leaving 0xffffffde.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip
                    reader.skipName()
                    // Discards a key not in options together with its whole value, so extra fields
                    // are ignored rather than rejected.
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null still clears the bit, so the field is treated as
                    // supplied with null rather than defaulted.
                    id = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x01.inv()
                }
                1 -> {
                    userId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x02.inv()
                }
                2 -> {
                    action = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x04.inv()
                }
                3 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x08.inv()
                }
                4 -> {
                    hwid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    password = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    applicationId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
            }
        }
        reader.endObject()
        // All eight low bits cleared gives 0xffffff00, meaning every field was present and no
        // defaults are needed.
        if (mask0 == 0xffffff00.toInt()) {
            return UpdateUserRequest(
                id = id,
                userId = userId,
                action = action,
                status = status,
                hwid = hwid,
                email = email,
                password = password,
                applicationId = applicationId
            )
        }
        // Looks up the constructor taking the eight values, the int mask (a set bit means use the
        // default) and the marker parameter, which receives null.
        val localConstructor: Constructor<UpdateUserRequest> = this.constructorRef ?:
                UpdateUserRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            id,
            userId,
            action,
            status,
            hwid,
            email,
            password,
            applicationId,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: UpdateUserRequest?) {
        // Only non-null values are accepted; a nullable value must go through the adapter's
        // nullSafe wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("userId")
        nullableStringAdapter.toJson(writer, value_.userId)
        writer.name("action")
        nullableStringAdapter.toJson(writer, value_.action)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("hwid")
        nullableStringAdapter.toJson(writer, value_.hwid)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("password")
        nullableStringAdapter.toJson(writer, value_.password)
        writer.name("applicationId")
        nullableStringAdapter.toJson(writer, value_.applicationId)
        writer.endObject()
    }
}
