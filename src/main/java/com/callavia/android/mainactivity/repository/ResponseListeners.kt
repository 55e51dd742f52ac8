/*
 * Builds Volley string listeners that finish a suspended repository call. Each one runs its reader
 * on the body inside runCatching, so a reader that throws, such as a JSONException on a malformed
 * body, ends the call as a failure instead of escaping on the delivery thread. The String readers
 * pass the body through, the Boolean readers read a success key, and the List readers map a JSON
 * array of objects item by item. Only a delivered success body passes through here.
 */
package com.callavia.android.mainactivity.repository

import com.android.volley.Response
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.feed.model.Marker
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.Continuation

/**
 * ResponseListeners.kt - each listener resumes its continuation once with what it read from the
 * response body, or with the exception when the body can't be read.
 */
private fun <T> Continuation<T>.responseListener(read: (String) -> T) =
    Response.Listener<String> { resumeWith(runCatching { read(it) }) }

// {"success": true|false}
private fun Continuation<Boolean>.successResponseListener() =
    responseListener { JSONObject(it).getBoolean("success") }

// A JSON array of objects whose keys are the model's field names
private fun <T> Continuation<List<T>>.listResponseListener(item: JSONObject.() -> T) =
    responseListener { body -> JSONArray(body).let { array -> List(array.length()) { array.getJSONObject(it).item() } } }

/**
 * The body is returned unchanged, so these four readers cannot fail once a body arrives.
 */
fun Continuation<String>.profileResponseListener() = responseListener { it }
fun Continuation<String>.mainConfigResponseListener() = responseListener { it }
fun Continuation<String>.sectionsConfigResponseListener() = responseListener { it }
fun Continuation<String>.sectionFeedResponseListener() = responseListener { it }

/**
 * A missing key or a position that isn't a number throws, and that fails the whole call rather
 * than dropping one item; an empty array gives an empty list.
 */
fun Continuation<List<Marker>>.recentMarkersResponseListener() =
    listResponseListener { Marker(getString("assetId"), getInt("position")) }

fun Continuation<List<LiveSchedule>>.liveVideoScheduleResponseListener() =
    listResponseListener { LiveSchedule(getString("title"), getString("start"), getString("end")) }

/**
 * A reply without a boolean success key fails the call with JSONException rather than resuming
 * with false.
 */
fun Continuation<Boolean>.registerFirebaseTokenResponseListener() = successResponseListener()
fun Continuation<Boolean>.updateFirebaseTokenResponseListener() = successResponseListener()
fun Continuation<Boolean>.subscribeResponseListener() = successResponseListener()
fun Continuation<Boolean>.unsubscribeResponseListener() = successResponseListener()

fun Continuation<List<NotificationTopic>>.subscribedTopicsResponseListener() =
    listResponseListener { NotificationTopic(getString("id"), getString("title")) }

fun Continuation<List<HourlyWeather>>.hourlyWeatherResponseListener() =
    listResponseListener { HourlyWeather(getString("time"), getInt("temperature"), getString("conditions")) }

/**
 * High and low must both read as integers, otherwise the whole list fails.
 */
fun Continuation<List<DailyWeather>>.dailyWeatherResponseListener() =
    listResponseListener { DailyWeather(getString("date"), getInt("high"), getInt("low"), getString("conditions")) }
