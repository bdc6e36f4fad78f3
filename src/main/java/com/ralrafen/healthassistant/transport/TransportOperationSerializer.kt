/*
 * Routes TransportOperation values to the serializer of their concrete class. Encoding picks it by
 * runtime type, while decoding first reads the whole JSON object and then picks by its "operation"
 * string. It works only with a Json decoder.
 */
package com.ralrafen.healthassistant.transport

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

object TransportOperationSerializer : KSerializer<TransportOperation> {
    /**
     * Describes the value as a plain JSON object, since the concrete shape is chosen only at
     * runtime.
     */
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: TransportOperation) {
        when (value) {
            is DeleteOperation -> encoder.encodeSerializableValue(DeleteOperation.serializer(), value)
            is UpsertOperation -> encoder.encodeSerializableValue(UpsertOperation.serializer(), value)
        }
    }

    override fun deserialize(decoder: Decoder): TransportOperation {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw IllegalStateException("This serializer can only be used with Json")
        
        // A JSON element that is not an object fails this cast with ClassCastException.
        val jsonObject = jsonDecoder.decodeJsonElement() as JsonObject
        // A missing key gives null and a JSON null gives the text "null"; both reach the else
        // branch and throw.
        val operation = jsonObject["operation"]?.jsonPrimitive?.content
        
        return when (operation) {
            "delete" -> jsonDecoder.json.decodeFromJsonElement(DeleteOperation.serializer(), jsonObject)
            "upsert" -> jsonDecoder.json.decodeFromJsonElement(UpsertOperation.serializer(), jsonObject)
            else -> throw IllegalArgumentException("Unknown operation: $operation")
        }
    }
}
