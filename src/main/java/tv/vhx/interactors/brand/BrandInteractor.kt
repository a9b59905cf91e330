package tv.vhx.interactors.brand

import tv.vhx.api.SiteApiClient

object BrandInteractor {
    private var siteApiClient: SiteApiClient? = null

    /** The site API lives at the URL of the setting `tv.vhx.siteApiUrl`, by default on this machine. */
    fun getSiteApiClient(): SiteApiClient {
        val baseUrl = System.getProperty("tv.vhx.siteApiUrl", "http://127.0.0.1:8080/")
        // The client is reused until the property changes; then a new one replaces it.
        return siteApiClient?.takeIf { it.baseUrl == baseUrl } ?: SiteApiClient(baseUrl).also { siteApiClient = it }
    }
}
