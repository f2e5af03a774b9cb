/*
 * Fetches a batch of NNPs from the current shop's server and stores them in the local database.
 * getNNPs runs the POST on the calling thread. It serializes a RequestData with Gson, wraps it
 * with createJwt and sends the bytes. A 200 reply is parsed into NnpDto and inserted through
 * nnpDao. The error callback is the only failure signal: it fires for a non-200 reply, an empty
 * NNP list or any thrown exception.
 */
package com.synovik.webrequests

import android.util.Log
import com.google.gson.GsonBuilder
import com.synovik.App
import com.synovik.ACTION_GET_NNPS
import com.synovik.model.NNP
import java.io.DataOutputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection

class GetNNPsRequest : WebRequest()
{
    fun getNNPs(error: () -> Unit = {})
    {
        try
        {
            // Connect and read each time out after 5000 ms, and the timeout surfaces as an
            // exception handled by the catch below.
            with(URL("${App.currentShopInstance.base_url}$ACTION_GET_NNPS").openConnection() as HttpsURLConnection) {
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true

                // fetch from the lower of the last known news and teaser IDs
                val lastId = if (App.lastNewsNNPID < App.lastTeaserNNPID) App.lastNewsNNPID else App.lastTeaserNNPID
                // maxEntries caps one response at 100 NNPs.
                val data = RequestData(App.deviceId, APP_VERSION, DATA_VERSION, lastId, 100)
                val json = GsonBuilder().setPrettyPrinting().create().toJson(data)
                val postData = createJwt(json).toByteArray(StandardCharsets.UTF_8)

                val wr = DataOutputStream(outputStream)
                wr.write(postData)
                wr.flush()

                // Reading responseCode sends the request and blocks until the server answers, and
                // only 200 counts as success.
                val success = responseCode == 200

                val returnValue = getInputStream(this, success)
                if (success)
                {
                    val dto =gson.fromJson(returnValue, NnpDto::class.java)

                    Log.d(App.TAG, "GET NNP SUCCESS - got ${dto.NNPs.size} NNPs")

                    // An empty list is reported through error() even though the HTTP call
                    // succeeded, so callers cannot tell it apart from a failed request.
                    if (!dto.NNPs.isEmpty())
                    {
                        App.database.nnpDao().insertNNPs(dto.NNPs)
                    }
                    else error()
                }
                else
                {
                    val returnJson = gson.fromJson(returnValue, ErrorDTO::class.java)
                    Log.d(App.TAG, "GET NNP ERROR${returnJson.errCode}")
                    error()
                }
            }
        }
        catch (e: Exception)
        {
            // Exceptions from connecting, parsing or the database insert all end here.
            Log.d(App.TAG, "GET NNP Exception${e.localizedMessage}")
            error()
        }
    }
    
    data class RequestData(
        val deviceid : String,
        val app_version: Int,
        val data_version: Int,
        val lastNNPID: Int,
        val maxEntries: Int
    )

    data class NnpDto(
        val NNPs: List<NNP>
    )
}
