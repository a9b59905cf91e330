// Stand-in for the site API server, which can't be had here: a small HTTP server on 127.0.0.1 that
// serves the search filters, a filter's option pages and search result pages (videos or
// collections) from stubs/catalog.json, matching the query against titles and the selected
// options against each entry's options, PAGE_SIZE entries a page.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

object SiteApiServer {
    const val PAGE_SIZE = 3

    private class Option(val id: Long, val title: String)
    private class Filter(val id: Long, val title: String, val options: List<Option>)
    private class Entry(val id: Long, val title: String, val options: List<Long>)
    private class Catalog(val filters: List<Filter>, val videos: List<Entry>, val collections: List<Entry>)

    /** Starts serving on [port] (0: a free one) until the returned server is stopped. */
    fun start(port: Int = 0, catalogFile: String = "stubs/catalog.json"): HttpServer {
        val gson = Gson()
        val catalog = gson.fromJson(File(catalogFile).readText(), Catalog::class.java)
        return HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/search/") { exchange ->
                val path = exchange.requestURI.path.removePrefix("/search/").split('/')
                val params = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                val page = params["page"]?.toInt() ?: 1
                val body = when {
                    path == listOf("filters") ->
                        mapOf("filters" to catalog.filters.map { mapOf("id" to it.id, "title" to it.title) })
                    path.size == 3 && path[0] == "filters" && path[2] == "options" ->
                        catalog.filters.find { it.id.toString() == path[1] }?.let { page(it.options, page) }
                    path.size == 1 && path[0] in setOf("videos", "collections") -> {
                        val options = params["options"].orEmpty().split(',').filter { it.isNotEmpty() }.map { it.toLong() }
                        val entries = if (path[0] == "videos") catalog.videos else catalog.collections
                        page(entries.filter {
                            it.title.contains(params["query"].orEmpty(), ignoreCase = true) && it.options.containsAll(options)
                        }, page)
                    }
                    else -> null
                }
                val bytes = gson.toJson(body ?: mapOf("error" to "not found")).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    private fun page(entries: List<Any>, page: Int) = mapOf(
        "items" to entries.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE),
        "total" to entries.size,
        "nextPage" to (page + 1).takeIf { page * PAGE_SIZE < entries.size }
    )
}
