package com.calnefen.rydrawing.model;

import java.util.Date;

/**
 * A search text entered by a user: entity of table SEARCH_HISTORY_ITEM
 * (dao/SearchHistoryItemDao). userId is the uid of the user who searched, empty when logged out.
 */
public class SearchHistoryItem {

    private Long id;
    private String text;
    private Date date;
    private String userId;

    public SearchHistoryItem() {
    }

    public SearchHistoryItem(Long id, String text, Date date, String userId) {
        this.id = id;
        this.text = text;
        this.date = date;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "SearchHistoryItem{text='" + text + "', userId='" + userId + "'}";
    }
}
