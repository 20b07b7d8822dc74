/*
 * Converts CreateUserRequest to and from JSON through Moshi. fromJson matches each key by index
 * against options and decodes it with one of five delegate adapters. For each defaulted parameter
 * it sees, it clears a bit in mask0. applicationId, username and password have no bit and must be
 * present and non-null. If every defaulted key was seen, it calls the primary constructor
 * directly; otherwise it passes the mask to the reflective defaults constructor cached in
 * constructorRef. toJson writes all fourteen keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class CreateUserRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CreateUserRequest>() {
  /**
   * Positions in this list are the indices selectName returns and the when branches in fromJson
   * use, so reordering names means renumbering those branches and the mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("applicationId", "username",
      "password", "email", "discordId", "notes", "hwidProtection", "plan", "expiryDays",
      "licenseKey", "hwid", "status", "expiresAt", "expiryTimestamp")

  /**
   * Serves every non-null string property: applicationId, username, password, plan and status.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "applicationId")

  /**
   * Serves email, discordId, notes, licenseKey, hwid and expiresAt, and lets JSON null through as
   * Kotlin null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "email")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "hwidProtection")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "expiryDays")

  /**
   * The boxed Long type lets expiryTimestamp decode as null instead of failing.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "expiryTimestamp")

  /**
   * Lazily filled by fromJson on its first reflective call; concurrent first calls may each
   * perform the lookup, and either result is stored.
   */
  @Volatile
  private var constructorRef: Constructor<CreateUserRequest>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("CreateUserRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): CreateUserRequest {
    var applicationId: String? = null
    var username: String? = null
    var password: String? = null
    var email: String? = null
    var discordId: String? = null
    var notes: String? = null
    var hwidProtection: Boolean? = false
    var plan: String? = null
    var expiryDays: Int? = 0
    var licenseKey: String? = null
    var hwid: String? = null
    var status: String? = null
    var expiresAt: String? = null
    var expiryTimestamp: Long? = null
    // Bits 3 to 13 mirror parameters 3 to 13, and each is cleared once its key is read; starting
    // at -1 leaves bits 0 to 2 and 14 upward always set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are consumed whole, so extra fields in the payload are ignored.
          reader.skipValue()
        }
        // A JSON null for a required string fails here at once; a repeated key simply overwrites
        // the earlier value.
        0 -> applicationId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("applicationId", "applicationId", reader)
        1 -> username = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("username", "username", reader)
        2 -> password = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("password", "password", reader)
        3 -> {
          email = nullableStringAdapter.fromJson(reader)
          // An explicit null still clears the bit, so null is passed on rather than the declared
          // default.
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          discordId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          notes = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          hwidProtection = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("hwidProtection", "hwidProtection", reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          plan = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("plan", "plan", reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          expiryDays = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("expiryDays", "expiryDays", reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> {
          licenseKey = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 9).inv()
        }
        10 -> {
          hwid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 10).inv()
        }
        11 -> {
          status = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("status", "status", reader)
          mask0 = mask0 and (1 shl 11).inv()
        }
        12 -> {
          expiresAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 12).inv()
        }
        13 -> {
          expiryTimestamp = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 13).inv()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // 0xffffc007 has only bits 3 to 13 clear, meaning every defaulted key was read. In that case
    // the non-null checks already ran when the key was read, which is what the !! on plan, status
    // and the others relies on. Example: a body without email leaves bit 3 set, so mask0 is
    // 0xffffc00f and decoding takes the reflective path.
    if (mask0 == 0xffffc007.toInt()) {
      // All parameters with default values are present.
      return CreateUserRequest(
        applicationId = applicationId ?: throw Util.missingProperty("applicationId",
            "applicationId", reader),
        username = username ?: throw Util.missingProperty("username", "username", reader),
        password = password ?: throw Util.missingProperty("password", "password", reader),
        email = email,
        discordId = discordId,
        notes = notes,
        hwidProtection = hwidProtection!!,
        plan = plan!!,
        expiryDays = expiryDays!!,
        licenseKey = licenseKey,
        hwid = hwid,
        status = status!!,
        expiresAt = expiresAt,
        expiryTimestamp = expiryTimestamp
      )
    }
    // Resolves the Kotlin synthetic constructor that takes the fourteen arguments plus an Int
    // bitmask and a marker, with primitive slots for hwidProtection and expiryDays.
    val localConstructor = this.constructorRef
        ?: CreateUserRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
        String::class.java, String::class.java, String::class.java, String::class.java,
        Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
    // For each bit still set in mask0, this constructor ignores the passed argument and applies
    // the declared default, so a null plan or status and the initial false and 0 are replaced.
    // Required fields are still checked before the call.
    return localConstructor.newInstance(
        applicationId ?: throw Util.missingProperty("applicationId", "applicationId", reader),
        username ?: throw Util.missingProperty("username", "username", reader),
        password ?: throw Util.missingProperty("password", "password", reader),
        email,
        discordId,
        notes,
        hwidProtection,
        plan,
        expiryDays,
        licenseKey,
        hwid,
        status,
        expiresAt,
        expiryTimestamp,
        mask0,
        /* DefaultConstructorMarker */ null
    )
  }

  override fun toJson(writer: JsonWriter, value_: CreateUserRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written, including optional ones whose value is null.
    writer.beginObject()
    writer.name("applicationId")
    stringAdapter.toJson(writer, value_.applicationId)
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value_.email)
    writer.name("discordId")
    nullableStringAdapter.toJson(writer, value_.discordId)
    writer.name("notes")
    nullableStringAdapter.toJson(writer, value_.notes)
    writer.name("hwidProtection")
    booleanAdapter.toJson(writer, value_.hwidProtection)
    writer.name("plan")
    stringAdapter.toJson(writer, value_.plan)
    writer.name("expiryDays")
    intAdapter.toJson(writer, value_.expiryDays)
    writer.name("licenseKey")
    nullableStringAdapter.toJson(writer, value_.licenseKey)
    writer.name("hwid")
    nullableStringAdapter.toJson(writer, value_.hwid)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("expiresAt")
    nullableStringAdapter.toJson(writer, value_.expiresAt)
    writer.name("expiryTimestamp")
    nullableLongAdapter.toJson(writer, value_.expiryTimestamp)
    writer.endObject()
  }
}
