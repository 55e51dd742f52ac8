/*
 * Issues a POST to url through Volley with map sent as form parameters and the same fixed headers
 * as the GET variant; the String body goes to the caller's listener, and any error resumes cont
 * exceptionally.
 */
package com.callavia.android.utilities.network

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import okhttp3.Credentials

class VolleyPostRequest<T>(
    url: String,
    val map: Map<String, String>,
    cont: Continuation<T>,
    listener: Response.Listener<String>
) : StringRequest(
    Method.POST,
    url,
    listener,
    Response.ErrorListener {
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
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        // Merges any base-class params, or none if that returns null, with map overlaid so its
        // entries win on duplicate keys: base {a=1} plus map {a=2, b=3} gives {a=2, b=3}.
        val map = super.getParams().orEmpty().toMutableMap()
        map.putAll(this.map)
        return map
    }
}
