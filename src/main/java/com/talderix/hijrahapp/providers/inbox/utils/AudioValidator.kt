/*
 * Gives a yes/no answer on a recorded file and logs the reason. It turns any exception from
 * reading metadata into false instead of throwing to the caller.
 */
package com.talderix.hijrahapp.providers.inbox.utils

import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.File

/**
 * Validates recorded audio file:
 * - File exists
 * - File is not empty
 * - Audio duration >= minDurationMs milliseconds
 */
object AudioValidator {

    fun isValidAudioFile(filePath: String, minDurationMs: Long = 1000L): Boolean {
        val file = File(filePath)
        // The cheap file checks run first, so the retriever is never opened for a missing or
        // zero-length file.
        if (!file.exists() || file.length() == 0L) {
            Log.e("AudioValidator", "File tidak ada atau kosong: $filePath")
            return false
        }

        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(filePath)
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A missing or non-numeric duration becomes 0, which fails any positive minimum. For
            // example, "850" fails against the default 1000 ms.
            val duration = durationStr?.toLongOrNull() ?: 0L
            if (duration < minDurationMs) {
                Log.e("AudioValidator", "Durasi audio terlalu pendek: $duration ms")
                false
            } else {
                Log.d("AudioValidator", "Audio valid, durasi: $duration ms")
                true
            }
        } catch (e: Exception) {
            Log.e("AudioValidator", "Gagal membaca metadata: ${e.message}")
            false
        } finally {
            // release() can itself throw. The exception is swallowed so the finally block cannot
            // replace the returned result.
            try { retriever.release() } catch (_: Exception) {}
        }
    }
}
