/*
 * Holds one message of a thread exactly as parsed from the JSON reply.
 */
package com.talderix.hijrahapp.providers.inbox.threadid

data class ThreadMessage(
    val messageId: String,
    val senderName: String,
    val senderEmail: String,
    val message: String,
    val receivedAt: String,
    val threadId: String
)
