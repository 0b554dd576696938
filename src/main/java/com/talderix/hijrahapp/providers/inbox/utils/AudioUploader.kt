/*
 * Uploads one audio file with its thread id as a multipart POST and hands the server's status
 * string to the caller on the main thread. A non-cancelable spinner dialog stays up during the
 * request and is dismissed on both the failure and response paths before the callback runs. The
 * status comes from the "status" field of a JSON reply. It falls back to "fail" for a missing
 * file, a network error, an unparsable body or an absent field. The local file is deleted only
 * when the status reads as success.
 */
package com.talderix.hijrahapp.providers.inbox.utils

import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject

object AudioUploader {

    private const val UPLOAD_URL = "https://app.example/audiokonsultasi/upload_audio.php"

    /**
     * The context must be able to show a ProgressDialog, which in practice means an Activity.
     */
    fun uploadAudio(context: Context, filePath: String, threadId: String, callback: (String) -> Unit) {
        val file = File(filePath)
        if (!file.exists()) {
            // A missing file fails synchronously, before any dialog or request is made.
            callback("fail")
            return
        }

        // Show progress dialog
        val progressDialog = ProgressDialog(context).apply {
            setMessage("Mengunggah audio...")
            setCancelable(false)
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            show()
        }

        // 30-second connect, write and read timeouts
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("audioFile", file.name, file.asRequestBody("audio/mpeg".toMediaTypeOrNull()))
            .addFormDataPart("thread_id", threadId)
            .build()

        val request = Request.Builder()
            .url(UPLOAD_URL)
            .post(requestBody)
            .build()

        // enqueue runs the call on OkHttp's background threads, so both callbacks post to the main
        // looper before touching the dialog or the caller.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post {
                    progressDialog.dismiss()
                    callback("fail")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes an empty string, which fails JSON parsing and yields
                // "fail". The HTTP status code is not consulted.
                val responseString = response.body?.string() ?: ""
                Log.d("UploadResponse", "Raw response: $responseString")

                val status = try {
                    val json = JSONObject(responseString)
                    // The "fail" default applies only when the key is absent.
                    json.optString("status", "fail")
                } catch (e: Exception) {
                    Log.e("UploadResponse", "JSON parsing error: ${e.message}")
                    "fail"
                }

                // Delete local file only if upload success
                if (status.trim().equals("success", ignoreCase = true) && file.exists()) {
                    val deleted = file.delete()
                    Log.d("UploadResponse", "File deleted: $deleted")
                }

                // Deletion happens before the callback, so by the time a success status arrives
                // the file is already gone.
                Handler(Looper.getMainLooper()).post {
                    progressDialog.dismiss()
                    callback(status)
                }
            }
        })
    }
}
