package jp.co.cytarel.onkyo.tws.network

import jp.co.cytarel.onkyo.tws.model.AppConfiguration
import jp.co.cytarel.onkyo.tws.model.FirmwareVersion
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * TWSファームウェアAPI通信インターフェース
 */
interface FirmwareAPIService {

    // 最新ファームウェア情報取得
    @GET(AppConfiguration.FW_LATEST_ENDPOINT)
    fun getLatestFirmware(@Query("model") model: String?): Call<FirmwareVersion>

    // ファームウェアリスト取得
    @GET(AppConfiguration.FW_LIST_ENDPOINT)
    fun getFirmwareList(@Query("model") model: String?): Call<List<FirmwareVersion>>

    // ファームウェアダウンロード
    @GET("/api/v2/firmware/{version}/download")
    @Streaming
    fun downloadFirmware(
        @Path("version") version: String,
        @Query("model") model: String?
    ): Call<ResponseBody>

    // server-provided downloadUrl / artifact URL downloads.
    @GET
    @Streaming
    fun downloadFirmwareByUrl(@Url url: String): Call<ResponseBody>

    // イベント送信
    @POST("/api/v2/firmware/events")
    fun postFirmwareEvent(@Body body: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>
}
