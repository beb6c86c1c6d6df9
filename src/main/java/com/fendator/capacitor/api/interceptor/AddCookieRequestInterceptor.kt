package com.fendator.capacitor.api.interceptor

import com.fendator.capacitor.util.cookies.CookieProvider
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the backend cookies kept by [CookieProvider] and the app header to every request.
 */
class AddCookieRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any Cookie or X-Fendator-App header the request already has instead of
        // adding a second one.
        val request = chain.request()
            .newBuilder()
            .header(cookieHeader.first, cookieHeader.second)
            .header(fendatorAppHeader.first, fendatorAppHeader.second)
            .build()
        return chain.proceed(request)
    }

    /**
     * Both pairs are getters that read CookieProvider on each request, so changed cookies apply
     * from the next request on.
     */
    companion object {
        /**
         * The Cookie header with the cookies currently kept by [CookieProvider].
         */
        val cookieHeader: Pair<String, String>
            get() = "Cookie" to CookieProvider.cookies

        /**
         * Names the app to the backend by its slug.
         */
        val fendatorAppHeader: Pair<String, String>
            get() = "X-Fendator-App" to CookieProvider.slug
    }
}
