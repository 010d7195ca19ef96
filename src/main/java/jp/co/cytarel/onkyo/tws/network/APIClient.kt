/*
 * Resolves the server base URL and builds Retrofit services against it. initialize stores the
 * application context and starts an asynchronous fetch of the entrypoint document from the
 * fallback server. setBaseUrl writes the fetched URL, or the fallback on any failure, to shared
 * preferences and drops the cached Retrofit when the URL changes. getClient reads the stored URL
 * on every call and reuses the cached instance only while that URL matches. Until the fetch
 * completes, calls use the previously stored URL or the fallback.
 */
package jp.co.cytarel.onkyo.tws.network

import android.content.Context
import android.util.Log
import jp.co.cytarel.onkyo.tws.model.AppConfiguration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * TWS Firmware Server API Client
 */
object APIClient {
    private const val TAG = "APIClient"
    private const val PREFS = "onkyo_api_endpoint"
    private const val KEY_API_BASE_URL = "api_base_url"
    /**
     * Volatile because setBaseUrl runs on the OkHttp callback thread while other threads read
     * these fields.
     */
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var cachedBaseUrl: String? = null
    @Volatile
    private var cachedRetrofit: Retrofit? = null

    /**
     * A single client is shared by every Retrofit instance and the entrypoint fetch, and its
     * interceptor adds the agent and token headers to every request sent through it.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("User-Agent", AppConfiguration.USER_AGENT)
                    .header("X-API-Token", AppConfiguration.API_TOKEN)
                    .build()
                chain.proceed(request)
            }
            .build()
    }

    fun initialize(context: Context) {
        appContext = context.applicationContext
        refreshEntrypoint()
    }

    /**
     * Falls back when there is no context, no stored value, or a stored value without an http or
     * https scheme.
     */
    fun currentBaseUrl(): String {
        val saved = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.getString(KEY_API_BASE_URL, null)
        return normalizeBaseUrl(saved.orEmpty()).ifBlank { AppConfiguration.FALLBACK_SERVER_BASE_URL }
    }

    /**
     * Rebuilds only when the stored URL differs from the one the cache was built for, for example
     * after the entrypoint fetch stores a new URL.
     */
    fun getClient(): Retrofit {
        val baseUrl = currentBaseUrl()
        cachedRetrofit?.let { retrofit ->
            if (cachedBaseUrl == baseUrl) return retrofit
        }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .also {
                cachedBaseUrl = baseUrl
                cachedRetrofit = it
            }
    }

    fun absoluteUrl(path: String): String {
        val base = currentBaseUrl().trimEnd('/')
        return "$base/${path.trimStart('/')}"
    }

    fun refreshEntrypoint() {
        // Does nothing until initialize supplies a context.
        val context = appContext ?: return
        val request = Request.Builder()
            .url("${AppConfiguration.FALLBACK_SERVER_BASE_URL.trimEnd('/')}/api/v2/entrypoint")
            .header("User-Agent", AppConfiguration.USER_AGENT)
            .header("X-API-Token", AppConfiguration.API_TOKEN)
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "Entrypoint refresh failed, using fallback: ${e.message}")
                setBaseUrl(context, AppConfiguration.FALLBACK_SERVER_BASE_URL)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        Log.w(TAG, "Entrypoint refresh HTTP ${it.code}, using fallback")
                        setBaseUrl(context, AppConfiguration.FALLBACK_SERVER_BASE_URL)
                        return
                    }
                    // An empty body, a non-JSON body or a missing apiBaseUrl yields an empty
                    // string and so the fallback.
                    val body = it.body?.string().orEmpty()
                    val nextBaseUrl = runCatching {
                        JSONObject(body).optString("apiBaseUrl", "")
                    }.getOrDefault("")
                    val normalized = normalizeBaseUrl(nextBaseUrl)
                    if (normalized.isBlank()) {
                        setBaseUrl(context, AppConfiguration.FALLBACK_SERVER_BASE_URL)
                    } else {
                        Log.d(TAG, "Entrypoint loaded: $normalized")
                        setBaseUrl(context, normalized)
                    }
                }
            }
        })
    }

    /**
     * Normalises again so every stored value ends in a slash, and clears the cache only on a
     * change so the next getClient rebuilds.
     */
    internal fun setBaseUrl(context: Context, baseUrl: String) {
        val normalized = normalizeBaseUrl(baseUrl).ifBlank { AppConfiguration.FALLBACK_SERVER_BASE_URL }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_API_BASE_URL, normalized)
            .apply()
        if (cachedBaseUrl != normalized) {
            cachedBaseUrl = null
            cachedRetrofit = null
        }
    }

    internal fun normalizeBaseUrl(value: String): String {
        val trimmed = value.trim()
        if (!trimmed.startsWith("https://") && !trimmed.startsWith("http://")) return ""
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    /**
     * Each call creates a new service proxy from the current client.
     */
    fun getFirmwareService(): FirmwareAPIService {
        return getClient().create(FirmwareAPIService::class.java)
    }

    fun getDeviceService(): DeviceAPIService {
        return getClient().create(DeviceAPIService::class.java)
    }

    fun getHTMLVersionService(): HTMLVersionService {
        return getClient().create(HTMLVersionService::class.java)
    }
}
