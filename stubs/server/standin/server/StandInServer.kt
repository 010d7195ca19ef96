// Stand-in for the vendor's HTTP API server, NOT the real one. It answers the endpoints the app
// calls (api/v2/...) from the request and the files under its data directory, on loopback only.
package standin.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class StandInServer private constructor(private val server: HttpServer, val dataDir: File) {
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    private val posted = CopyOnWriteArrayList<Map<String, Any?>>()
    /** Firmware events posted to /api/v2/firmware/events, in arrival order. */
    val events: List<Map<String, Any?>> get() = posted.toList()
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-server").apply { isDaemon = true } }
    private val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    companion object {
        /** Binds 127.0.0.1:[port] (0 picks a free port) and serves [dataDir]. */
        @JvmStatic
        fun start(port: Int, dataDir: File): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return StandInServer(http, dataDir.absoluteFile).also { s ->
                http.createContext("/") { ex -> s.handle(ex) }
                http.executor = s.executor
                http.start()
            }
        }

        /** Compares dotted versions numerically part by part ("1.10.0" > "1.9"). */
        fun compareVersions(a: String, b: String): Int {
            val pa = Regex("\\d+").findAll(a).map { it.value.toBigInteger() }.toList()
            val pb = Regex("\\d+").findAll(b).map { it.value.toBigInteger() }.toList()
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val c = pa.getOrElse(i) { 0.toBigInteger() }.compareTo(pb.getOrElse(i) { 0.toBigInteger() })
                if (c != 0) return c
            }
            return 0
        }
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private class Reply(val code: Int, val type: String, val body: ByteArray)

    private fun json(value: Any?, code: Int = 200) =
        Reply(code, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

    private fun error(code: Int, message: String) = json(mapOf("error" to message), code)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Exception) {
            error(500, e.toString())
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(reply.code, if (head) -1 else if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (!head) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = if ('=' in it) it.substringAfter('=') else ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.trimEnd('/')
        val method = ex.requestMethod.uppercase()
        val q = query(ex)
        val model = q["model"]?.trim().orEmpty()
        if (method == "POST") {
            if (path != "/api/v2/firmware/events") return error(404, "not found: $path")
            return postEvent(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        }
        if (method != "GET" && method != "HEAD") return error(405, "method not allowed")
        val parts = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        return when {
            path == "/api/v2/entrypoint" -> json(mapOf("apiBaseUrl" to baseUrl))
            path == "/api/v2/html/version" -> htmlVersion()
            path == "/api/v2/html/download" -> htmlZip()
            path == "/api/v2/firmware/list" -> json(firmware(model).map { toJson(it) })
            path == "/api/v2/firmware/latest" ->
                firmware(model).firstOrNull { it.isLatest }?.let { json(toJson(it)) }
                    ?: error(404, "no firmware for model '$model'")
            path == "/api/v2/devices/config" -> deviceConfig(model)
            parts.size == 5 && path.startsWith("/api/v2/firmware/") && parts[4] == "download" ->
                image(firmware(model).firstOrNull { it.version == parts[3] })
            parts.size == 6 && path.startsWith("/api/v2/firmware/files/") ->
                image(firmware(parts[4]).firstOrNull { it.filename == parts[5] })
            else -> error(404, "not found: $path")
        }
    }

    private fun postEvent(body: String): Reply {
        val obj = runCatching { JsonParser.parseString(body) }.getOrNull()
        if (obj == null || !obj.isJsonObject) return error(400, "body must be a JSON object")
        @Suppress("UNCHECKED_CAST")
        val map = gson.fromJson(obj, Map::class.java) as Map<String, Any?>
        val id = synchronized(posted) { posted.add(map); posted.size }
        return json(mapOf("ok" to true, "id" to id))
    }

    // ---- firmware catalogue ----

    private class Entry(val model: String, val version: String, val releaseDate: String, val filename: String,
                        val changelog: Any?, val deviceVersions: Any?, val rawVersions: Any?, var isLatest: Boolean = false)

    /** The catalogue's entries for [model] (all models when blank), newest first per model. */
    private fun firmware(model: String): List<Entry> {
        val root = JsonParser.parseString(File(dataDir, "catalogue.json").readText()).asJsonObject
        fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        fun JsonObject.list(k: String): Any? = get(k)?.let { gson.fromJson(it, List::class.java) } ?: emptyList<Any>()
        val all = root.getAsJsonArray("firmware").map { it.asJsonObject }.map {
            Entry(it.str("model"), it.str("version"), it.str("releaseDate"), it.str("filename"),
                it.list("changelog"), it.list("deviceVersions"), it.list("rawVersions"))
        }
        val byModel = all.groupBy { it.model }
        byModel.values.forEach { list -> list.maxWithOrNull { a, b -> compareVersions(a.version, b.version) }?.isLatest = true }
        return byModel.filterKeys { model.isEmpty() || it.equals(model, ignoreCase = true) }.values
            .flatMap { list -> list.sortedWith { a, b -> compareVersions(b.version, a.version) } }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun toJson(e: Entry) = linkedMapOf(
        "version" to e.version, "releaseDate" to e.releaseDate,
        "downloadUrl" to "${baseUrl}api/v2/firmware/files/${enc(e.model)}/${enc(e.filename)}",
        "model" to e.model, "filename" to e.filename, "isLatest" to e.isLatest,
        "changelog" to e.changelog, "deviceVersions" to e.deviceVersions, "rawVersions" to e.rawVersions,
    )

    private fun image(e: Entry?): Reply {
        val file = e?.let { File(dataDir, "firmware/${safe(it.model)}/${File(it.filename).name}") }
        if (file == null || !file.isFile) return error(404, "no such firmware image")
        return Reply(200, "application/octet-stream", file.readBytes())
    }

    private fun safe(s: String) = s.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_')

    // ---- device config ----

    private fun deviceConfig(model: String): Reply {
        val dir = File(dataDir, "config")
        val file = dir.listFiles { f -> f.name.endsWith(".json") }
            ?.firstOrNull { model.isNotEmpty() && it.name.removeSuffix(".json").equals(safe(model), ignoreCase = true) }
            ?: return error(404, "no config for model '$model'")
        return Reply(200, "application/json; charset=utf-8", file.readBytes())
    }

    // ---- web UI folder ----

    private val htmlDir get() = File(dataDir, "html")

    private fun htmlFiles(): List<Pair<String, File>> =
        htmlDir.walkTopDown().filter { it.isFile }.sortedBy { it.path } // isFile follows symlinks, drops broken ones
            .map { it.relativeTo(htmlDir).invariantSeparatorsPath to it }.toList()

    private fun htmlVersion(): Reply {
        val meta = runCatching { JsonParser.parseString(File(htmlDir, "version.json").readText()).asJsonObject }
            .getOrNull() ?: return error(404, "web UI folder has no version.json")
        val version = meta.get("version")?.asString ?: return error(404, "version.json has no version")
        val lastUpdated = meta.get("lastUpdated")?.asString
            ?: Instant.ofEpochMilli(htmlFiles().maxOfOrNull { it.second.lastModified() } ?: 0L).toString()
        return json(mapOf("version" to version, "lastUpdated" to lastUpdated))
    }

    /** The web UI folder zipped with index.html at the zip root; symlinked files are followed. */
    private fun htmlZip(): Reply {
        val files = htmlFiles()
        if (files.isEmpty()) return error(404, "web UI folder is empty")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.forEach { (name, file) ->
                zip.putNextEntry(ZipEntry(name).apply { time = file.lastModified() })
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return Reply(200, "application/zip", out.toByteArray())
    }
}

/** Usage: main [port=8765] [dataDir=stubs/server/data]. Blocks until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8765
    val dir = File(args.getOrNull(1) ?: "stubs/server/data")
    val server = StandInServer.start(port, dir)
    println("Stand-in server (not the vendor's) at ${server.baseUrl} serving ${dir.absolutePath}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
