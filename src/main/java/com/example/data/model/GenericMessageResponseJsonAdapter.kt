/*
 * Converts GenericMessageResponse to and from a JSON object with the keys success, message and
 * error. fromJson tracks which keys are present in a bit mask and uses the cached defaults
 * constructor when any key is missing. toJson writes all three keys in order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GenericMessageResponseJsonAdapter(moshi: Moshi) : JsonAdapter<GenericMessageResponse>() {
  /**
   * Index 0 is success, 1 is message and 2 is error, matching fromJson's branches and mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "message", "error")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "success")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  // Cached synthetic constructor used when some properties are absent and take their defaults.
  @Volatile
  private var constructorRef: Constructor<GenericMessageResponse>? = null

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("GenericMessageResponse").append(')') }

  override fun fromJson(reader: JsonReader): GenericMessageResponse {
    var success: Boolean? = null
    var message: String? = null
    var error: String? = null
    // All bits are set at the start, and each key read clears its own bit, even when its value is
    // JSON null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          success = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 means the three low bits are cleared, so all keys appeared. Example: reading only
    // success gives 0xfffffffe, so message and error keep their bits and take their null defaults.
    return if (mask0 == 0xfffffff8.toInt()) {
      GenericMessageResponse(
        success = success,
        message = message,
        error = error
      )
    } else {
      // Cached after the first lookup. The int argument is mask0, and the final null fills the
      // marker parameter.
      val localConstructor = this.constructorRef ?:
          GenericMessageResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType, kotlin.String::class.java,
          kotlin.String::class.java, kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          success,
          message,
          error,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: GenericMessageResponse?) {
    // A null value throws instead of writing JSON null, and nullSafe() wraps the adapter to allow
    // it.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    nullableBooleanAdapter.toJson(writer, value.success)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value.message)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.endObject()
  }
}
