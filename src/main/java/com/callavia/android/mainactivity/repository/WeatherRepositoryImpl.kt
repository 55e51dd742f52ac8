/*
 * Fetches hourly and daily weather forecasts for a zip code as suspend calls. Each builds a
 * forecast query Uri and queues a VolleyGetRequest that holds the coroutine's continuation and a
 * listener made from it, so the caller resumes only when that continuation is resumed.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri

import com.android.volley.RequestQueue
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.network.VolleyGetRequest

import javax.inject.Inject

import kotlin.coroutines.suspendCoroutine

class WeatherRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue): WeatherRepository {
    private val baseUrl = "https://news.example/tncms/webservice/v1"

    //Get hourly weather
    override suspend fun getHourlyWeather(zipcode: String): List<HourlyWeather> = suspendCoroutine { continuation ->
        val listener = continuation.hourlyWeatherResponseListener()

        val uri = Uri.parse(baseUrl + "/weather/forecast").buildUpon()

        // Hourly requests send type and a fixed period of 48 with no vendor. The zip code is sent
        // unchecked, so an empty one is still queued.
        uri.appendQueryParameter("type", "hourly").appendQueryParameter("period", "48").appendQueryParameter("zipcode",  zipcode)
        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }

    //Get daily weather
    override suspend fun getDailyWeather(zipcode: String): List<DailyWeather> = suspendCoroutine { continuation ->
        val listener = continuation.dailyWeatherResponseListener()

        val uri = Uri.parse(baseUrl + "/weather/forecast").buildUpon()

        // Daily requests also name the noaa vendor and use period 7, on the same forecast path.
        uri.appendQueryParameter("vendor", "noaa").appendQueryParameter("type", "daily").appendQueryParameter("period", "7").appendQueryParameter("zipcode",  zipcode)
        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }

}
