/*
 * A Retrofit interface whose single call fetches the HTML version as an HTMLVersionResponse.
 */
package jp.co.cytarel.onkyo.tws.network

import jp.co.cytarel.onkyo.tws.model.AppConfiguration
import retrofit2.Call
import retrofit2.http.GET

interface HTMLVersionService {
    @GET(AppConfiguration.HTML_VERSION_ENDPOINT)
    fun getHTMLVersion(): Call<HTMLVersionResponse>
}
