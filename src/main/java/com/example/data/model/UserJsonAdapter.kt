/*
 * Converts User objects to and from JSON with Moshi, using the same bitmask scheme as the UserItem
 * adapter over nine string fields that share one String adapter. fromJson records which keys are
 * present and builds User directly when all nine appear. Otherwise it passes the mask to a cached
 * reflective constructor so absent keys get User's defaults.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserJsonAdapter(moshi: Moshi) : JsonAdapter<User>() {

    @Volatile
    private var constructorRef: Constructor<User>? = null

    /**
     * The index order here must match the when branches below; "role", at index 8, clears bit 256.
     */
    private val options = JsonReader.Options.of(
        "id", "username", "email", "plan", "accountId", "ownerId", "createdAt", "status", "role"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

    override fun fromJson(reader: JsonReader): User {
        var id: String? = null
        var username: String? = null
        var email: String? = null
        var plan: String? = null
        var accountId: String? = null
        var ownerId: String? = null
        var createdAt: String? = null
        var status: String? = null
        var role: String? = null
        // The mask starts as all ones. After parsing, a set bit among bits 0 to 8 marks an absent
        // key.
        var mask0: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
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
                    plan = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    accountId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    ownerId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    createdAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    role = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 256.inv()
                }
                -1 -> {
                    // Unknown keys (-1) are skipped together with their whole values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // When all nine keys are present, bits 0 to 8 (together 511) are cleared, leaving
        // 0xFFFFFE00. Explicit nulls count as present.
        if (mask0 == 0xFFFFFE00.toInt()) {
            return User(
                id = id,
                username = username,
                email = email,
                plan = plan,
                accountId = accountId,
                ownerId = ownerId,
                createdAt = createdAt,
                status = status,
                role = role
            )
        }

        // For example, a body with only "id" and "email" clears bits 0 and 2 (values 1 and 4),
        // leaving 0xFFFFFFFA, so this path runs and the other seven fields take their defaults.
        // The lookup mirrors User's nine String parameters, then the int mask and the marker
        // class.
        val constr = this.constructorRef ?: User::class.java.getDeclaredConstructor(
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }

        // The arguments follow the parameter order above, with the marker slot passed as null.
        return constr.newInstance(
            id, username, email, plan, accountId, ownerId, createdAt, status, role, mask0, null
        )
    }

    /**
     * Writes all nine properties in name-table order, and a null User is rejected unless the
     * adapter is wrapped with nullSafe(). Null properties appear or are dropped according to the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: User?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("plan")
        nullableStringAdapter.toJson(writer, value_.plan)
        writer.name("accountId")
        nullableStringAdapter.toJson(writer, value_.accountId)
        writer.name("ownerId")
        nullableStringAdapter.toJson(writer, value_.ownerId)
        writer.name("createdAt")
        nullableStringAdapter.toJson(writer, value_.createdAt)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("role")
        nullableStringAdapter.toJson(writer, value_.role)
        writer.endObject()
    }

    /**
     * 26 is the exact length of "GeneratedJsonAdapter(User)".
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("User").append(')')
    }
}
