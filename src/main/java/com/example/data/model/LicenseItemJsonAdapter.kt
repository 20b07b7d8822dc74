/*
 * Converts LicenseItem to and from a JSON object with Moshi, using one shared nullable String
 * adapter for eighteen properties and a nullable Int adapter for daysRemaining. Reading matches
 * each name against a fixed options table, stores the value in a local and clears that field's bit
 * in a mask. It then builds the item through the primary constructor when every field was seen, or
 * else through Kotlin's default-arguments constructor, which fills in defaults for the unseen
 * ones. That second constructor is found by reflection and cached. Writing puts out all nineteen
 * names in declaration order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LicenseItemJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LicenseItem>() {
  /**
   * The position of each name here is the index selectName returns, so the when branches in
   * fromJson must keep the same order as this list.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "key", "licenseKey",
      "applicationId", "applicationName", "appVersion", "status", "type", "plan", "duration",
      "daysRemaining", "boundHwid", "hwidStatus", "redeemedUser", "userId", "createdAt", "startDate",
      "expiresAt", "lastUsed")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  /**
   * javaObjectType gives the boxed Integer type, so a JSON null for daysRemaining is accepted
   * instead of failing as a primitive int would.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "daysRemaining")

  /**
   * Caches the reflected defaults constructor after its first lookup; volatile so a reference
   * stored by one thread is seen by others.
   */
  @Volatile
  private var constructorRef: Constructor<LicenseItem>? = null

  /**
   * The capacity 33 is exactly the length of "GeneratedJsonAdapter(LicenseItem)".
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("LicenseItem").append(')')
  }

  /**
   * Every local starts at null regardless of the class defaults; the mask, not these initial
   * values, decides whether a default is applied later.
   */
  override fun fromJson(reader: JsonReader): LicenseItem {
    var id: String? = null
    var key: String? = null
    var licenseKey: String? = null
    var applicationId: String? = null
    var applicationName: String? = null
    var appVersion: String? = null
    var status: String? = null
    var type: String? = null
    var plan: String? = null
    var duration: String? = null
    var daysRemaining: Int? = null
    var boundHwid: String? = null
    var hwidStatus: String? = null
    var redeemedUser: String? = null
    var userId: String? = null
    var createdAt: String? = null
    var startDate: String? = null
    var expiresAt: String? = null
    var lastUsed: String? = null
    // Starts with all bits set; each field read clears its own bit, so after the loop a set bit
    // among the low nineteen marks a field absent from the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown names are consumed together with their values, so extra server fields are
          // ignored instead of causing an error.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // If a name appears twice, the later value overwrites the earlier one and the bit is
          // simply cleared again.
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          key = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          licenseKey = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          applicationId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          applicationName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          appVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          status = nullableStringAdapter.fromJson(reader)
          // An explicit "status": null clears bit 0x40 and yields a null status, while a missing
          // status leaves the bit set so the constructor supplies "Active".
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          type = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          plan = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          duration = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          daysRemaining = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          boundHwid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          hwidStatus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        13 -> {
          redeemedUser = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2000.inv()
        }
        14 -> {
          userId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4000.inv()
        }
        15 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8000.inv()
        }
        16 -> {
          startDate = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10000.inv()
        }
        17 -> {
          expiresAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20000.inv()
        }
        18 -> {
          lastUsed = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40000.inv()
        }
        else -> {  }
      }
    }
    reader.endObject()
    // The value is -1 with the low nineteen bits cleared, one bit per property, and matches only
    // when every field was present, so no defaults are needed.
    if (mask0 == 0xfff80000.toInt()) {
      return LicenseItem(
        id,
        key,
        licenseKey,
        applicationId,
        applicationName,
        appVersion,
        status,
        type,
        plan,
        duration,
        daysRemaining,
        boundHwid,
        hwidStatus,
        redeemedUser,
        userId,
        createdAt,
        startDate,
        expiresAt,
        lastUsed,
      )
    } else {
      // The signature is the nineteen property types, a primitive int for the mask and the marker
      // type that Kotlin appends to its synthetic defaults constructor; concurrent first calls may
      // each look it up before one reference is stored.
      @Suppress("UNCHECKED_CAST") 
      val localConstructor: Constructor<LicenseItem> = this.constructorRef ?:
          LicenseItem::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaObjectType, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
      }
      // Passing mask0 lets the constructor substitute defaults for set bits; for example, JSON
      // holding only "key" leaves every other bit set, giving status "Active" and all other
      // properties null.
      return localConstructor.newInstance(
          id,
          key,
          licenseKey,
          applicationId,
          applicationName,
          appVersion,
          status,
          type,
          plan,
          duration,
          daysRemaining,
          boundHwid,
          hwidStatus,
          redeemedUser,
          userId,
          createdAt,
          startDate,
          expiresAt,
          lastUsed,
          mask0,
          null
      )
    }
  }

  /**
   * A null item is rejected outright; callers needing nullable output must wrap this adapter with
   * nullSafe as the message states.
   */
  override fun toJson(writer: JsonWriter, value_: LicenseItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null properties are still handed to the nullable adapters, so every name is written even
    // when its value is null.
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("key")
    nullableStringAdapter.toJson(writer, value_.key)
    writer.name("licenseKey")
    nullableStringAdapter.toJson(writer, value_.licenseKey)
    writer.name("applicationId")
    nullableStringAdapter.toJson(writer, value_.applicationId)
    writer.name("applicationName")
    nullableStringAdapter.toJson(writer, value_.applicationName)
    writer.name("appVersion")
    nullableStringAdapter.toJson(writer, value_.appVersion)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.name("plan")
    nullableStringAdapter.toJson(writer, value_.plan)
    writer.name("duration")
    nullableStringAdapter.toJson(writer, value_.duration)
    writer.name("daysRemaining")
    nullableIntAdapter.toJson(writer, value_.daysRemaining)
    writer.name("boundHwid")
    nullableStringAdapter.toJson(writer, value_.boundHwid)
    writer.name("hwidStatus")
    nullableStringAdapter.toJson(writer, value_.hwidStatus)
    writer.name("redeemedUser")
    nullableStringAdapter.toJson(writer, value_.redeemedUser)
    writer.name("userId")
    nullableStringAdapter.toJson(writer, value_.userId)
    writer.name("createdAt")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.name("startDate")
    nullableStringAdapter.toJson(writer, value_.startDate)
    writer.name("expiresAt")
    nullableStringAdapter.toJson(writer, value_.expiresAt)
    writer.name("lastUsed")
    nullableStringAdapter.toJson(writer, value_.lastUsed)
    writer.endObject()
  }
}
