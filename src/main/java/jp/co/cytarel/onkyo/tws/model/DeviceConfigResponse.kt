package jp.co.cytarel.onkyo.tws.model

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/** The JSON that /api/v2/devices/config returns, kept as it came so it is saved and published unchanged. */
@JsonAdapter(DeviceConfigResponse.Adapter::class)
class DeviceConfigResponse(val json: JsonElement) {
    class Adapter : TypeAdapter<DeviceConfigResponse>() {
        override fun write(out: JsonWriter, value: DeviceConfigResponse) = Gson().toJson(value.json, out)
        override fun read(reader: JsonReader) = DeviceConfigResponse(JsonParser.parseReader(reader))
    }
}
