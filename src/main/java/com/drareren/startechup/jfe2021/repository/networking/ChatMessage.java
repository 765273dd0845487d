/*
 * Holds one message as mapped from and to Firestore through its no-argument constructor and
 * getters and setters. ChatMessageParser fills in messageId afterwards from the document id, and
 * equality depends on it. When no id is known, a message is compared by its sender, time, type and
 * text.
 */
package com.drareren.startechup.jfe2021.repository.networking;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A chat message (conversations/{id}/messages/{messageId}), or a conversation's last message: its
 * sender, text or photo, type ("text", "image", "welcome", "welcomeGroup"), time, and who has seen it.
 */
public class ChatMessage {
    private String messageId;
    private String fullName;
    private String senderId;
    private String text;
    private String photoUrl;
    private String type;
    private Date timestamp;
    /**
     * Maps a uid to true once that member has seen the message. It starts empty rather than null,
     * but a setter can still put null here.
     */
    private Map<String, Boolean> seenStatus = new HashMap<>();

    public ChatMessage() {
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Boolean> getSeenStatus() {
        return seenStatus;
    }

    public void setSeenStatus(Map<String, Boolean> seenStatus) {
        this.seenStatus = seenStatus;
    }

    public boolean isSeenBy(String uid) {
        // Returns true only for an explicit true entry. A missing uid, a false value or a null map
        // all count as unseen.
        return seenStatus != null && Boolean.TRUE.equals(seenStatus.get(uid));
    }

    /** The same message: the same document, or for messages without one, the same sender, time and content. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChatMessage)) {
            return false;
        }
        ChatMessage that = (ChatMessage) other;
        // If either side has an id, only the ids decide. So a message without an id never equals
        // one with an id, even when the content matches.
        if (messageId != null || that.messageId != null) {
            return Objects.equals(messageId, that.messageId);
        }
        return Objects.equals(senderId, that.senderId) && Objects.equals(timestamp, that.timestamp)
                && Objects.equals(type, that.type) && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        // Hashes by the same fields that equals compares in each case, so equal messages always
        // get equal hashes.
        return messageId != null ? messageId.hashCode() : Objects.hash(senderId, timestamp, type, text);
    }
}
