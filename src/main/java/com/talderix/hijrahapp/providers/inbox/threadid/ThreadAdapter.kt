/*
 * Binds a list of ThreadMessage objects to a RecyclerView, one item_thread_message row per
 * message. onCreateViewHolder inflates the row and caches its three TextViews in ThreadViewHolder.
 * onBindViewHolder copies the sender, time and body of the message at that position into them.
 */
package com.talderix.hijrahapp.providers.inbox.threadid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talderix.hijrahapp.R

class ThreadAdapter(private val messages: List<ThreadMessage>) :
    RecyclerView.Adapter<ThreadAdapter.ThreadViewHolder>() {

    /**
     * Looks up the TextViews once per inflated row, so rebinding a recycled row only sets text.
     */
    class ThreadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val senderName: TextView = view.findViewById(R.id.senderTextView)
        val receivedAt: TextView = view.findViewById(R.id.receivedAtTextView)
        val messageBody: TextView = view.findViewById(R.id.messageTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThreadViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_thread_message, parent, false)
        return ThreadViewHolder(view)
    }

    override fun onBindViewHolder(holder: ThreadViewHolder, position: Int) {
        // The position always falls below getItemCount, which is the size of the same list.
        val item = messages[position]
        holder.senderName.text = item.senderName
        holder.receivedAt.text = item.receivedAt
        holder.messageBody.text = item.message
    }

    override fun getItemCount(): Int = messages.size
}
