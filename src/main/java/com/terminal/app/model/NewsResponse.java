/*
 * Wraps a page of news: Gson fills the list from the key "value", and getNews returns null when
 * that key is absent.
 */
package com.terminal.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.model.response.NewsDto;

/**
 * The server's News feed: the requested page in "value".
 */
public class NewsResponse {
    @SerializedName("value")
    private List<NewsDto> news;

    public List<NewsDto> getNews() {
        return news;
    }
}
