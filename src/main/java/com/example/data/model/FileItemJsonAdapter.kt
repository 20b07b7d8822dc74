/*
 * Reads a FileItem from a JSON object and writes one back, using the keys id, name, size, hash and
 * createdAt. fromJson records in a bit mask which keys appeared. It then picks between the plain
 * constructor and a cached defaults constructor. toJson writes all five keys in a fixed order, and
 * both directions share the two nullable delegate adapters.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FileItemJsonAdapter(moshi: Moshi) : JsonAdapter<FileItem>() {
  /**
   * Key order sets the indices that selectName returns, from 0 for id to 4 for createdAt, and
   * fromJson's branches and mask bits depend on that order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "size", "hash",
      "createdAt")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "size")

  // Cached synthetic constructor used when some properties are absent and take their defaults.
  @Volatile
  private var constructorRef: Constructor<FileItem>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("FileItem").append(')') }

  override fun fromJson(reader: JsonReader): FileItem {
    var id: String? = null
    var name: String? = null
    var size: Long? = null
    var hash: String? = null
    var createdAt: String? = null
    // Starts with every bit set, and each key read clears its own bit, from bit 0 for id to bit 4
    // for createdAt. A JSON null still clears the bit, so that property gets null rather than its
    // default. A repeated key overwrites the earlier value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          size = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          hash = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 means all five low bits are cleared, so every key was present. Example: reading
    // only id and size gives 0xfffffffa, which leaves the name, hash and createdAt bits set for
    // the defaults constructor.
    return if (mask0 == 0xffffffe0.toInt()) {
      FileItem(
        id = id,
        name = name,
        size = size,
        hash = hash,
        createdAt = createdAt
      )
    } else {
      // Looked up once and then stored. Concurrent first calls may each look it up, and whichever
      // result is written last is kept.
      val localConstructor: Constructor<FileItem> = this.constructorRef ?:
          FileItem::class.java.getDeclaredConstructor(kotlin.String::class.java,
          kotlin.String::class.java, kotlin.Long::class.javaObjectType, kotlin.String::class.java,
          kotlin.String::class.java, kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          id,
          name,
          size,
          hash,
          createdAt,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: FileItem?) {
    // A null value throws instead of being written as JSON null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value.name)
    writer.name("size")
    nullableLongAdapter.toJson(writer, value.size)
    writer.name("hash")
    nullableStringAdapter.toJson(writer, value.hash)
    writer.name("createdAt")
    nullableStringAdapter.toJson(writer, value.createdAt)
    writer.endObject()
  }
}
