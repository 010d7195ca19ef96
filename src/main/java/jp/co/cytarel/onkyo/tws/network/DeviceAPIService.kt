package jp.co.cytarel.onkyo.tws.network

import jp.co.cytarel.onkyo.tws.model.AppConfiguration
import jp.co.cytarel.onkyo.tws.model.DeviceConfigResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * TWS機種設定API通信インターフェース
 */
interface DeviceAPIService {

    // デバイス情報取得
    @GET(AppConfiguration.DEVICE_CONFIG_ENDPOINT)
    fun getDeviceConfig(
        @Query("model") model: String,
        @Query("_") cacheBust: Long = System.currentTimeMillis()
    ): Call<DeviceConfigResponse>

    // 対応デバイス一覧取得
    @GET("/api/devices/whitelist")
    fun getSupportedDevices(): Call<ResponseBody>
}
