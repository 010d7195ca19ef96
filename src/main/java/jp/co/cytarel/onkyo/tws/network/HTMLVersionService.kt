package jp.co.cytarel.onkyo.tws.network

import retrofit2.Call
import retrofit2.http.GET

interface HTMLVersionService {
    @GET("/api/v2/html/version")
    fun getHTMLVersion(): Call<HTMLVersionResponse>
}
