/*
 * Binds chat messages to MessageViewHolder rows. A text row only fills its labels. An image
 * message first asks Firebase Storage for the download URL of the reference in photoUrl, and Glide
 * then loads that URL as a bitmap into the row. A tap on the image passes the bitmap shown and the
 * tapped view to the listener set by setOnImageClickListener.
 */
package com.drareren.startechup.jfe2021.ui.networking.adapters

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.repository.networking.ChatMessage
import com.drareren.startechup.jfe2021.ui.widgets.MessageViewHolder
import com.google.firebase.storage.FirebaseStorage
import commons.ui.view.ext.showIf

/**
 * The messages of a chat: sender, time and text; an image message shows its photo, read from the
 * storage reference it carries, and a tap on the photo goes to the image click listener.
 */
class ChatMessageAdapter : RecyclerView.Adapter<MessageViewHolder>() {

    private var messages: List<ChatMessage> = emptyList()
    private var imageClickListener: ((Bitmap, View) -> Unit)? = null

    /** Keeps the given list itself and redraws every row. */
    fun setMessages(messages: List<ChatMessage>) {
        this.messages = messages
        notifyDataSetChanged()
    }

    fun setOnImageClickListener(listener: (Bitmap, View) -> Unit) {
        imageClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false))

    override fun getItemCount() = messages.size

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        holder.senderText.text = message.fullName
        holder.dateText.text = message.timestamp?.let { DateFormat.format("dd MMM HH:mm", it) }
        holder.messageText.text = message.text
        // Empty or null text hides the label, so an image without a caption shows only the photo.
        holder.messageText.showIf(!message.text.isNullOrEmpty())
        val isImage = message.type == "image"
        // Cleared on every bind so that a recycled row does not keep the previous message's
        // picture.
        holder.imageView.setImageDrawable(null)
        holder.imageView.showIf(isImage)
        if (isImage) {
            // The URL lookup is asynchronous: the image stays empty until it succeeds, and nothing
            // is loaded if it fails.
            FirebaseStorage.getInstance().getReferenceFromUrl(message.photoUrl).downloadUrl
                .addOnSuccessListener { uri -> Glide.with(holder.imageView).asBitmap().load(uri).into(holder.imageView) }
        }
        // Until a bitmap is shown, or while no listener is set, a tap does nothing; text rows get
        // the handler too, but their image view is hidden.
        holder.imageView.setOnClickListener { view ->
            (holder.imageView.drawable as? BitmapDrawable)?.bitmap?.let { imageClickListener?.invoke(it, view) }
        }
    }
}
