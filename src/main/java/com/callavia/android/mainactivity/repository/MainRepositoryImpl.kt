/*
 * Turns Volley GET requests into suspend calls that fetch site profile, config, section feed,
 * video marker and live schedule data. Each method builds a Uri and passes it to VolleyGetRequest
 * along with the suspended coroutine's continuation and a listener made from that continuation. It
 * then adds the request to the injected RequestQueue, and the caller resumes only when that
 * continuation is resumed elsewhere. The queue and the base address are the only shared state.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri

import com.android.volley.RequestQueue
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.feed.model.Marker
import com.callavia.android.utilities.network.VolleyGetRequest

import javax.inject.Inject

import kotlin.coroutines.suspendCoroutine

/**
 * MainRepositoryImpl.kt - implementation of the webservice function definitions to get the json/xml values
 */

class MainRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue): MainRepository {
    /**
     * Root of the web-service paths used by getProfile and getRecentMarkers. The config methods
     * build on the site root instead, and the url methods take a full address.
     */
    private val baseUrl = "https://news.example/tncms/webservice/v1"

    //Get sites profile
    override suspend fun getProfile(versionSelected: Int): String = suspendCoroutine { continuation ->
        val listener = continuation.profileResponseListener()

        val uri = Uri.parse(baseUrl + "/app/profile").buildUpon()
        uri.appendQueryParameter("id", "YOUR_PROFILE_ID")

        // A version of 0 sends no version parameter. Any other value, negatives included, is sent
        // as text, so 3 gives version=3.
        if (versionSelected!=0){
            uri.appendQueryParameter("version", versionSelected.toString())
        }

        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        // suspendCoroutine returns only after the continuation is resumed, so if the request never
        // reports back, the caller stays suspended.
        requestQueue.add(request)
    }

    //get site's main config file
    override suspend fun getMainConfig(suffix: String): String = suspendCoroutine { continuation ->
        val listener = continuation.mainConfigResponseListener()
        // A suffix containing the text http anywhere is taken as a complete address. Otherwise it
        // is appended to the site root, so a suffix of sports yields sports/index.json under that
        // root.
        val baseUri = if (suffix.contains("http")) "" else "https://news.example/"

        val uri = Uri.parse(baseUri + suffix + "/index.json").buildUpon()

        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }

    //get site's sections config file
    override suspend fun getSectionsConfig(suffix: String): String = suspendCoroutine { continuation ->
        val listener = continuation.sectionsConfigResponseListener()
        // Same rule as getMainConfig, but the path ends in sections/index.json.
        val baseUri = if (suffix.contains("http")) "" else "https://news.example/"

        val uri = Uri.parse(baseUri + suffix + "/sections/index.json").buildUpon()

        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }

    //Get recent markers under the video section
    override suspend fun getRecentMarkers(authToken: String): List<Marker> = suspendCoroutine { continuation ->
        val listener = continuation.recentMarkersResponseListener()

        val uri = Uri.parse(baseUrl + "/video/get_recent_markers").buildUpon()

        // The token goes in the query string, and appendQueryParameter encodes it, so reserved
        // characters in it need no escaping here.
        uri.appendQueryParameter("authtoken", authToken)
        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }

    //Get sites available live video schedules
    override suspend fun getLiveVideoSchedule(url: String): List<LiveSchedule> = suspendCoroutine { continuation ->
        val listener = continuation.liveVideoScheduleResponseListener()

        // The url is used as given, with no added parameters. Parsing and rebuilding only turn it
        // into the Uri type the request takes.
        val buildUri = Uri.parse(url).buildUpon().build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }

    //get site's section feed file
    override suspend fun getSectionFeed(url: String): String = suspendCoroutine { continuation ->
        val listener = continuation.sectionFeedResponseListener()

        val buildUri = Uri.parse(url).buildUpon().build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }
}
