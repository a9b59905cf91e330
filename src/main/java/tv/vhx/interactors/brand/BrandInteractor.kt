package tv.vhx.interactors.brand

import tv.vhx.api.SiteApiClient

object BrandInteractor {
    /** The site API lives at the URL of the setting `tv.vhx.siteApiUrl`, by default on this machine. */
    fun getSiteApiClient() = SiteApiClient(System.getProperty("tv.vhx.siteApiUrl", "http://127.0.0.1:8080/"))
}
