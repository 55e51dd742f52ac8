/*
 * Registers and refreshes a Firebase token, lists its notification topics, and subscribes or
 * unsubscribes it, all through one notification endpoint and each as a suspend call. Every method
 * sets an action query parameter naming the operation, adds its token or topic values and the
 * fixed profile id, then queues a VolleyGetRequest carrying the coroutine's continuation and a
 * listener made from it. The caller stays suspended until that continuation is resumed, and the
 * boolean or topic list it gets comes from that resumption, not from this class.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri

import com.android.volley.RequestQueue
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest

import javax.inject.Inject

import kotlin.coroutines.suspendCoroutine

class NotificationRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue): NotificationRepository {
    /**
     * One endpoint serves all five methods; the action parameter, not the path, selects the
     * operation.
     */
    private val baseUrl = "https://news.example/tncms/webservice/v1/app/notification"

    //Register firebase token
    override suspend fun registerFirebaseToken(token: String): Boolean = suspendCoroutine { continuation ->
        val listener = continuation.registerFirebaseTokenResponseListener()

        val uri = Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter("action", "register")
            .appendQueryParameter("token", token)
            .appendQueryParameter("profile", "YOUR_PROFILE_ID")

        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        // As with every method here, the suspended caller waits until something resumes the
        // continuation passed into the request and listener.
        requestQueue.add(request)
    }

    //Update firebase token
    override suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean = suspendCoroutine { continuation ->
        val listener = continuation.updateFirebaseTokenResponseListener()

        // Both tokens are sent under separate keys, so swapping the arguments swaps what the
        // server receives as old and new.
        val uri = Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter("action", "token_refresh")
            .appendQueryParameter("old_token", oldToken)
            .appendQueryParameter("new_token", newToken)
            .appendQueryParameter("profile", "YOUR_PROFILE_ID")
        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }

    //Get subscribed notification topics
    override suspend fun getSubscribedTopics(token: String): List<NotificationTopic> = suspendCoroutine { continuation ->
        val listener = continuation.subscribedTopicsResponseListener()

        // The current time in milliseconds makes every topics request URL different, even for the
        // same token twice in a row.
        val uri = Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter("action", "topics")
            .appendQueryParameter("token", token)
            .appendQueryParameter("timestamp", System.currentTimeMillis().toString())
            .appendQueryParameter("profile", "YOUR_PROFILE_ID")

        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }

    //Subscribe to a notification topic
    override suspend fun subscribe(token: String, topicId: String): Boolean = suspendCoroutine { continuation ->
        val listener = continuation.subscribeResponseListener()

        // subscribe and unsubscribe build the same query apart from the action value, and the
        // topic id is sent exactly as passed.
        val uri = Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter("action", "subscribe")
            .appendQueryParameter("token", token)
            .appendQueryParameter("topic", topicId)
            .appendQueryParameter("profile", "YOUR_PROFILE_ID")
        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }

    //Unsubscribe from a notification topic
    override suspend fun unsubscribe(token: String, topicId: String): Boolean = suspendCoroutine { continuation ->
        val listener = continuation.unsubscribeResponseListener()

        val uri = Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter("action", "unsubscribe")
            .appendQueryParameter("token", token)
            .appendQueryParameter("topic", topicId)
            .appendQueryParameter("profile", "YOUR_PROFILE_ID")
        val buildUri = uri.build()

        val request = VolleyGetRequest(
            buildUri,
            continuation,
            listener
        )
        requestQueue.add(request)
    }
}
