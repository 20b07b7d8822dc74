/*
 * Converts VariableItem to and from a JSON object with Moshi, reading and writing its five fields
 * through nullable String and Boolean adapters. While reading, a bit mask records which names
 * appeared. If all five appeared, the item is built directly; otherwise a reflected constructor
 * that takes the mask fills in the absent ones.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class VariableItemJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VariableItem>() {
  /**
   * Name order fixes the indices that selectName returns, so id is 0 and createdAt is 4;
   * reordering here must be matched in the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "key", "value", "encrypted",
      "createdAt")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "encrypted")

  @Volatile
  private var constructorRef: Constructor<VariableItem>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("VariableItem").append(')') }

  override fun fromJson(reader: JsonReader): VariableItem {
    // Starts with every bit set, and each field read clears its own bit, so a set bit among the
    // low five marks a field absent from the JSON.
    var mask0 = -1
    var id: String? = null
    var key: String? = null
    var value: String? = null
    var encrypted: Boolean? = null
    var createdAt: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          key = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          value = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          encrypted = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equal only when all five low bits were cleared; reading just id and key, for example, leaves
    // 0xfffffffc and takes the reflective branch.
    if (mask0 == 0xffffffe0.toInt()) {
      return VariableItem(
        id = id,
        key = key,
        value = value,
        encrypted = encrypted,
        createdAt = createdAt,
      )
    } else {
      // Looked up once and cached; two threads racing here just repeat the lookup and store the
      // same constructor.
      val localConstructor: Constructor<VariableItem> = this.constructorRef ?:
          VariableItem::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Boolean::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The mask tells the Kotlin defaults constructor which arguments to replace with their
      // declared defaults; the trailing null fills the marker parameter.
      return localConstructor.newInstance(
        id,
        key,
        value,
        encrypted,
        createdAt,
        mask0,
        null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, `value`: VariableItem?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, `value`.id)
    writer.name("key")
    nullableStringAdapter.toJson(writer, `value`.key)
    writer.name("value")
    nullableStringAdapter.toJson(writer, `value`.value)
    writer.name("encrypted")
    nullableBooleanAdapter.toJson(writer, `value`.encrypted)
    writer.name("createdAt")
    nullableStringAdapter.toJson(writer, `value`.createdAt)
    writer.endObject()
  }
}
