/*
 * Reads and writes DeleteUserRequest as JSON with the keys id and userId. fromJson clears bit 0 or
 * bit 1 of mask0 as each key is read. If both keys were seen, it calls the constructor directly;
 * otherwise it passes the mask to the reflective defaults constructor cached in constructorRef.
 * Since both defaults are null, either path yields the same field values.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DeleteUserRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DeleteUserRequest>() {
  /**
   * Index 0 maps to id and index 1 to userId in the when below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "userId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "id")

  @Volatile
  private var constructorRef: Constructor<DeleteUserRequest>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("DeleteUserRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): DeleteUserRequest {
    var id: String? = null
    var userId: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Any other key is skipped along with its value.
          reader.skipValue()
        }
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          userId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // 0xfffffffc means bits 0 and 1 are both clear. Example: {"id":"a"} leaves bit 1 set, giving
    // 0xfffffffd, so userId takes its default through the reflective path.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with default values are present.
      return DeleteUserRequest(
        id = id,
        userId = userId
      )
    }
    // The synthetic constructor takes both strings, the Int mask and a marker; it is resolved on
    // first need and then reused.
    val localConstructor = this.constructorRef
        ?: DeleteUserRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
    return localConstructor.newInstance(
        id,
        userId,
        mask0,
        /* DefaultConstructorMarker */ null
    )
  }

  override fun toJson(writer: JsonWriter, value_: DeleteUserRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both keys are always written, even when their values are null.
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("userId")
    nullableStringAdapter.toJson(writer, value_.userId)
    writer.endObject()
  }
}
