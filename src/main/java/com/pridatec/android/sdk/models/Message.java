/*
 * A chat message model that the chat UI library reads through IMessage and its image content type,
 * that Jackson fills from JSON, and that Nitrite stores under its id. Each public field has a
 * getter and setter that read or replace it directly. The list setters store the list they are
 * given, so passing null replaces the empty default list with null.
 */
package com.pridatec.android.sdk.models;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dizitart.no2.objects.Id;

/**
 * Properties in the JSON that have no matching field are skipped instead of making deserialization
 * fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements IMessage, MessageContentType.Image, MessageContentType, Serializable{

    /**
     * Nitrite uses this field as the object's identity in its repository.
     */
    @Id
    public String id;
    public String botToken;
    public Author author;
    public String text;
    public Date createdAt;
    public String imageUrl;
    public int status;
    /**
     * A new message counts as read until setUnread(true) is called.
     */
    public boolean unread = false;
    /**
     * The lists start empty, so a message built by either constructor returns an empty list rather
     * than null until a setter replaces it.
     */
    public List<Button> buttons = new ArrayList<>();
    public List<QuickReply> quick_replies = new ArrayList<>();
    public List<Element> elements = new ArrayList<>();

    public Message(){
        //default constructor
    }

    public Author getAuthor() {
        return author;
    }

    public String getBotToken() {
        return botToken;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public List<Element> getElements() {
        return elements;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public List<QuickReply> getQuick_replies() {
        return quick_replies;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String getText() {
        return text;
    }

    public boolean isUnread() {  return unread;  }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setBotToken(String botToken) {
        this.botToken = botToken;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setQuick_replies(List<QuickReply> quick_replies) {
        this.quick_replies = quick_replies;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Sets only the id; every other field keeps its default: null, 0, false or an empty list.
     */
    public Message(String id){
        this.id = id;
    }

    /**
     * Satisfies IMessage and returns the same author that getAuthor returns.
     */
    @Override
    public Author getUser() {
        return this.author;
    }
}
