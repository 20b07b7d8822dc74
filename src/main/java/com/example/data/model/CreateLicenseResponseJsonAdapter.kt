/*
 * Converts CreateLicenseResponse to and from JSON objects with Moshi. Reading walks the object's
 * names and matches each against a fixed name table, hands the value to a per-type adapter, and
 * clears one bit of a mask for each name seen. The mask then decides between the plain constructor
 * and the reflective one that fills in defaults. Writing emits all six names in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class CreateLicenseResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CreateLicenseResponse>() {
    /**
     * Position in this list is the index selectName returns, which picks the branch in fromJson
     * and the mask bit it clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("success", "license", "key",
        "licenseKey", "message", "error")

    /**
     * Uses javaObjectType, the boxed Boolean, so the adapter can yield null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "success")

    private val nullableLicenseItemAdapter: JsonAdapter<LicenseItem?> =
        moshi.adapter(LicenseItem::class.java, emptySet(), "license")

    /**
     * This one adapter reads and writes all four string properties.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "key")

    /**
     * Caches the reflective constructor lookup. If two threads both find it empty, each looks up
     * the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CreateLicenseResponse>? = null

    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("CreateLicenseResponse").append(')')
        }

    override fun fromJson(reader: JsonReader): CreateLicenseResponse {
        var success: Boolean? = null
        var license: LicenseItem? = null
        var key: String? = null
        var licenseKey: String? = null
        var message: String? = null
        var error: String? = null
        // Starts with all bits set. Reading success clears bit 0, license bit 1, and so on up to
        // error at bit 5.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Skips both the unknown name and its value so the reader stays on the next
                    // name.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null still clears the bit, so the property gets null rather
                    // than its default.
                    success = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    license = nullableLicenseItemAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    key = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    licenseKey = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFC0 has the low six bits cleared, meaning every property appeared, so no defaults
        // are needed.
        if (mask0 == 0xFFFFFFC0.toInt()) {
            return CreateLicenseResponse(
                success = success,
                license = license,
                key = key,
                licenseKey = licenseKey,
                message = message,
                error = error,
            )
        }
        // Otherwise uses Kotlin's default-argument constructor, where a set bit asks for that
        // parameter's default. Example: with only success and key present, the mask is -1 and ~1
        // and ~4 = 0xFFFFFFFA, so the other four take defaults.
        var localConstructor: Constructor<CreateLicenseResponse>? = constructorRef
        if (localConstructor == null) {
            localConstructor = CreateLicenseResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType, LicenseItem::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructor
        }
        // The trailing null fills the default-constructor marker parameter.
        return localConstructor.newInstance(
            success,
            license,
            key,
            licenseKey,
            message,
            error,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: CreateLicenseResponse?) {
        // Accepts only non-null values; a nullable value needs the adapter wrapped with nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes every name, even when its value is null; the nullable adapters write the null.
        writer.beginObject()
        writer.name("success")
        nullableBooleanAdapter.toJson(writer, value.success)
        writer.name("license")
        nullableLicenseItemAdapter.toJson(writer, value.license)
        writer.name("key")
        nullableStringAdapter.toJson(writer, value.key)
        writer.name("licenseKey")
        nullableStringAdapter.toJson(writer, value.licenseKey)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
