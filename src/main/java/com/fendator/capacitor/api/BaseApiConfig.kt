package com.fendator.capacitor.api

/**
 * Where the app's backend lives.
 */
interface BaseApiConfig {

    /**
     * Base url of the backend, e.g. "https://backend.example.com".
     */
    val backendUrl: String

    /**
     * The app's slug on the backend.
     */
    val slug: String
}
