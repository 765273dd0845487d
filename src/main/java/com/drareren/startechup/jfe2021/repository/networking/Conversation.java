/*
 * Holds one conversation as mapped from Firestore through its no-argument constructor and bean
 * accessors. Its string fields default to empty strings rather than null. Its member map is the
 * source for getMemberIds. The contacts list is set from outside and is not part of the mapped
 * fields.
 */
package com.drareren.startechup.jfe2021.repository.networking;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A conversation (conversations/{conversationId}): "private" between two members or a "group" with a
 * name, its members (uid to true), its last message, and the recipients' contacts once known here.
 */
public class Conversation {
    private String conversationId = "";
    private String name = "";
    private String type = "";
    private String createdBy = "";
    private Date createdAt;
    private Map<String, Boolean> members = new HashMap<>();
    private ChatMessage lastMessage;
    /**
     * The transient keyword keeps this list out of Java serialization. The class has a setter for
     * it but no getter, so it is written only through setContacts.
     */
    private transient List<Contact> contacts = new ArrayList<>();

    public Conversation() {
    }

    public Conversation(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Map<String, Boolean> getMembers() {
        return members;
    }

    public void setMembers(Map<String, Boolean> members) {
        this.members = members;
    }

    /** The uids of the members. */
    public List<String> getMemberIds() {
        // Returns a fresh copy, so changing the list leaves members untouched. The order follows
        // the HashMap's keys and is not defined.
        return new ArrayList<>(members.keySet());
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }
}
