/*
 * Holds the views of one message row for a RecyclerView adapter. The constructor looks up the
 * sender, date, text and image views once by id, and the getters hand them to whatever code binds
 * message data to the row.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drareren.startechup.jfe2021.R;

import kotlin.jvm.internal.Intrinsics;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    private final TextView dateText;

    private final ImageView imageView;

    private final TextView messageText;

    private final View rootView;

    private final TextView senderText;

    public MessageViewHolder(View view) {

        super(view);
        View findViewById;
        // Each lookup is checked for non-null right away, so a layout missing any of these ids
        // makes construction throw here rather than fail later during binding.
        Intrinsics.checkNotNullParameter(view, "view");
        this.rootView = view;
        findViewById = view.findViewById(R.id.textViewSender);
        Intrinsics.checkNotNull(findViewById);
        this.senderText = (TextView) findViewById;
        findViewById = view.findViewById(R.id.textViewDate);
        Intrinsics.checkNotNull(findViewById);
        this.dateText = (TextView) findViewById;
        findViewById = view.findViewById(R.id.textViewText);
        Intrinsics.checkNotNull(findViewById);
        this.messageText = (TextView) findViewById;
        findViewById = view.findViewById(R.id.imageViewImage);
        Intrinsics.checkNotNull(findViewById);
        this.imageView = (ImageView) findViewById;
        // This id must also be present in the layout, or construction throws.
        findViewById = view.findViewById(R.id.imageViewUser);
        Intrinsics.checkNotNull(findViewById);
        ImageView userImage = (ImageView) findViewById;
    }

    public final ImageView getImageView() {
        return this.imageView;
    }

    public final TextView getDateText() {
        return this.dateText;
    }

    public final TextView getSenderText() {
        return this.senderText;
    }

    public final TextView getMessageText() {
        return this.messageText;
    }
}
