/*
 * Builds one Volley request queue at startup and hands it to the main, notification and weather
 * repositories, which other code reads from the lateinit fields here. The queue's HurlStack
 * rewrites any request URL that begins with SITE_URL when the webservice.url system property is
 * set, and the tests use this to send site calls to a local server.
 */
package com.callavia.android

import android.app.Application
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.callavia.android.mainactivity.repository.MainRepository
import com.callavia.android.mainactivity.repository.MainRepositoryImpl
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.mainactivity.repository.NotificationRepositoryImpl
import com.callavia.android.mainactivity.repository.WeatherRepository
import com.callavia.android.mainactivity.repository.WeatherRepositoryImpl

/**
 * MainApplication.kt - the start: creates the one Volley request queue and the repositories that use it
 */
class MainApplication : Application() {
    /**
     * These fields are set only in onCreate, so reading one before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var requestQueue: RequestQueue
    lateinit var mainRepository: MainRepository
    lateinit var notificationRepository: NotificationRepository
    lateinit var weatherRepository: WeatherRepository

    override fun onCreate() {
        super.onCreate()
        // The system property webservice.url, when set, stands in for the site's webservice root.
        requestQueue = Volley.newRequestQueue(this, HurlStack { url ->
            val webserviceUrl = System.getProperty("webservice.url")
            if (webserviceUrl != null && url.startsWith(SITE_URL)) webserviceUrl + url.removePrefix(SITE_URL) else url
        })
        // All three repositories share this queue, so the one URL rewrite covers every call they
        // make.
        mainRepository = MainRepositoryImpl(requestQueue)
        notificationRepository = NotificationRepositoryImpl(requestQueue)
        weatherRepository = WeatherRepositoryImpl(requestQueue)
    }

    private companion object {
        const val SITE_URL = "https://news.example"
    }
}
