/*
 * Before each test, a local Webservice serves src/test/resources/webservice, and its URL goes into
 * webservice.url, which MainApplication's HurlStack uses to redirect site URLs; after each test
 * the property is cleared and the server stopped. Suspend calls run without a coroutine library:
 * await starts each with a bare continuation and pumps the Robolectric main looper until it
 * resumes. Tokens and subscriptions live in each test's own Webservice instance, so every test
 * begins with none registered.
 */
package com.callavia.android.mainactivity.repository

import android.os.Looper
import com.android.volley.VolleyError
import com.callavia.android.MainApplication
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.feed.model.Marker
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.network.VolleyPostRequest
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.webservice.Webservice
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

// Each repository call, through the repositories of the app that Robolectric starts, against the stand-in webservice.
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    /**
     * These getters look the app up on each use instead of caching it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    private val main get() = app.mainRepository
    private val notifications get() = app.notificationRepository
    private val weather get() = app.weatherRepository
    private lateinit var webservice: Webservice

    private val mainConfig = "{\"name\":\"site\"}\n"
    private val sectionsConfig = "{\"sections\":[\"news\"]}\n"
    /**
     * The +, / and = characters must be form-encoded to arrive intact, because the stub
     * URL-decodes every parameter and would turn a raw + into a space.
     */
    private val token = "a+b/c="
    private val news = NotificationTopic("news", "News")

    @Before
    fun startWebservice() {
        webservice = Webservice(File("src/test/resources/webservice"))
        // This must be set before the first request; the HurlStack reads it on each request, so
        // the app built earlier picks it up.
        System.setProperty("webservice.url", webservice.url)
    }

    @After
    fun stopWebservice() {
        // The property is cleared so no later request is rewritten to this stopped server's port.
        System.clearProperty("webservice.url")
        webservice.close()
    }

    // Starts the call, then runs the main looper, where Volley delivers, until it has resumed.
    private fun <T> await(call: suspend () -> T): Result<T> {
        // The callback runs on the test thread while the looper is idled, so this plain variable
        // needs no synchronization.
        var result: Result<T>? = null
        call.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        // The deadline makes a call that never resumes fail with IllegalStateException instead of
        // hanging the test.
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            // Volley posts its delivery to the main looper, which Robolectric runs here only when
            // idled; without this the loop would always time out.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: error("no answer within 10 s")
    }

    /**
     * This gives null when the call succeeded, so an `is` check on it is then false.
     */
    private fun failure(call: suspend () -> Any) = await(call).exceptionOrNull()

    // MainRepository

    @Test
    fun profileIsTheLatestUnlessAVersionIsSent() {
        // Version 0 is expected to give the latest file, which the stub picks as the
        // highest-numbered json in the profile folder; 1 names that version.
        assertEquals("{\"version\":2}\n", await { main.getProfile(0) }.getOrThrow())
        assertEquals("{\"version\":1}\n", await { main.getProfile(1) }.getOrThrow())
    }

    @Test
    fun mainConfigFromASuffixOrAWholeUrl() {
        assertEquals(mainConfig, await { main.getMainConfig("site") }.getOrThrow())
        // A whole URL on the local server is used as it is, without a suffix being added.
        assertEquals(mainConfig, await { main.getMainConfig(webservice.url + "/site") }.getOrThrow())
    }

    @Test
    fun sectionsConfigFromASuffixOrAWholeUrl() {
        assertEquals(sectionsConfig, await { main.getSectionsConfig("site") }.getOrThrow())
        assertEquals(sectionsConfig, await { main.getSectionsConfig(webservice.url + "/site") }.getOrThrow())
    }

    @Test
    fun recentMarkersOfAKnownTokenOnly() {
        assertEquals(listOf(Marker("a1", 30)), await { main.getRecentMarkers("t0k") }.getOrThrow())
        // The stub answers an unknown auth token with 401, which reaches the caller as a
        // VolleyError rather than an empty list.
        assertTrue(failure { main.getRecentMarkers("unknown") } is VolleyError)
    }

    @Test
    fun liveVideoScheduleOrTheUnreadableBody() {
        val schedule = await { main.getLiveVideoSchedule(webservice.url + "/live.json") }
        assertEquals(listOf(LiveSchedule("Morning show", "08:00", "09:00")), schedule.getOrThrow())
        // The HTTP call succeeds here, but the body isn't a JSON array, so the list reader throws
        // a JSONException instead of a VolleyError.
        assertTrue(failure { main.getLiveVideoSchedule(webservice.url + "/site/index.json") } is JSONException)
    }

    @Test
    fun sectionFeedOrTheMissingOne() {
        // The site URL is rewritten to the local server by MainApplication before it is sent.
        val feed = await { main.getSectionFeed("https://news.example/site/sections/news.json") }
        assertEquals("{\"section\":\"news\"}\n", feed.getOrThrow())
        // The stub answers 404 for a file that isn't there, so the call fails instead of giving an
        // empty body.
        assertTrue(failure { main.getSectionFeed(webservice.url + "/none.json") } is VolleyError)
    }

    // NotificationRepository and the form POST

    @Test
    fun registerANewTokenButNotAnEmptyOne() {
        assertTrue(await { notifications.registerFirebaseToken(token) }.getOrThrow())
        // An empty token is answered with success false, so the call resumes with false rather
        // than failing.
        assertFalse(await { notifications.registerFirebaseToken("") }.getOrThrow())
    }

    @Test
    fun updateMovesARegisteredTokensSubscriptions() {
        await { notifications.registerFirebaseToken(token) }
        await { notifications.subscribe(token, "news") }
        assertTrue(await { notifications.updateFirebaseToken(token, "new token") }.getOrThrow())
        assertEquals(listOf(news), await { notifications.getSubscribedTopics("new token") }.getOrThrow())
        // The move removed the old token, so a second move from it gives false.
        assertFalse(await { notifications.updateFirebaseToken(token, "other") }.getOrThrow())
    }

    @Test
    fun subscribedTopicsAreNoneForATokenWithNone() {
        await { notifications.registerFirebaseToken(token) }
        assertEquals(emptyList<NotificationTopic>(), await { notifications.getSubscribedTopics(token) }.getOrThrow())
    }

    @Test
    fun subscribeToAnOfferedTopicOnly() {
        await { notifications.registerFirebaseToken(token) }
        assertTrue(await { notifications.subscribe(token, "news") }.getOrThrow())
        // The stub accepts only topics listed in topics.json, so "weather" is refused and the list
        // below is unchanged.
        assertFalse(await { notifications.subscribe(token, "weather") }.getOrThrow())
        assertEquals(listOf(news), await { notifications.getSubscribedTopics(token) }.getOrThrow())
    }

    @Test
    fun unsubscribeFromACurrentSubscriptionOnly() {
        await { notifications.registerFirebaseToken(token) }
        await { notifications.subscribe(token, "news") }
        assertTrue(await { notifications.unsubscribe(token, "news") }.getOrThrow())
        assertEquals(emptyList<NotificationTopic>(), await { notifications.getSubscribedTopics(token) }.getOrThrow())
        // The subscription was already removed, so the second unsubscribe gives false.
        assertFalse(await { notifications.unsubscribe(token, "news") }.getOrThrow())
    }

    @Test
    fun postedFormRegistersAToken() {
        // The request goes straight onto the app's queue, so the site URL is still rewritten and
        // the stub reads the form body as POST parameters.
        val form = mapOf("action" to "register", "token" to token, "profile" to "YOUR_PROFILE_ID")
        val url = "https://news.example/tncms/webservice/v1/app/notification"
        val registered = await<Boolean> {
            suspendCoroutine { app.requestQueue.add(VolleyPostRequest(url, form, it, it.registerFirebaseTokenResponseListener())) }
        }
        assertTrue(registered.getOrThrow())
        // This subscribe succeeds only because the posted form stored the token.
        assertTrue(await { notifications.subscribe(token, "news") }.getOrThrow())
    }

    // WeatherRepository

    @Test
    fun hourlyWeatherIsTheFirst48Hours() {
        val hours = await { weather.getHourlyWeather("12345") }.getOrThrow()
        // The stub returns at most period entries, capped at the data's length, so 48 means the
        // request asked for 48 and the data has at least that many.
        assertEquals(48, hours.size)
        assertEquals(HourlyWeather("0", 0, "sun"), hours.first())
    }

    @Test
    fun dailyWeatherIsTheFirst7Days() {
        val days = await { weather.getDailyWeather("12345") }.getOrThrow()
        assertEquals(7, days.size)
        assertEquals(DailyWeather("0", 0, 0, "rain"), days.first())
    }

    @Test
    fun anEmptyZipcodeEndsInTheVolleyError() {
        // No forecast is stored under an empty zipcode, so the stub answers 404 and the call fails
        // with a VolleyError.
        assertTrue(failure { weather.getHourlyWeather("") } is VolleyError)
    }
}
