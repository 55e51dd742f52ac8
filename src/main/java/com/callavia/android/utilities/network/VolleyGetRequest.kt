/*
 * Issues a GET for the given Uri through Volley and hands the body as a String to the caller's
 * listener, attaching fixed User-Agent, Basic Authorization and API version headers to each
 * request.
 */
package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import okhttp3.Credentials

class VolleyGetRequest<T>(
    uri: Uri,
    cont: Continuation<T>,
    listener: Response.Listener<String>
) : StringRequest(
    Method.GET,
    uri.toString(),
    listener,
    Response.ErrorListener {
        /**
         * Any Volley error ends the suspended caller by resuming its continuation with that error;
         * the success path never touches cont here.
         */
        cont.resumeWithException(it)
    }
) {

    override fun getHeaders(): MutableMap<String, String> {
        val headerMap = HashMap<String, String>()
        headerMap["User-Agent"] = String.format(
            "BLOXNX/%s (%s); Android)",
            "9.13.2",
            "YOUR_APP_ID"
        )
        headerMap["Authorization"] =
            Credentials.basic("YOUR_API_KEY", "YOUR_API_SECRET")

        headerMap["X-Callavia-Now-API-Version"] = "3.0"

        // 20 second timeout, no retries
        retryPolicy =
            DefaultRetryPolicy(20000, 0, 0f)
        return headerMap
    }
}
