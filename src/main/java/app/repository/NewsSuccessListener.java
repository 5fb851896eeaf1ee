/*
 * Parses the news reply with Gson and posts only its news list as a success Resource.
 */
package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.google.gson.Gson;

import app.model.response.NewsDto;
import com.terminal.app.model.NewsResponse;
import app.model.response.Resource;

import java.util.List;

final class NewsSuccessListener<T> implements Response.Listener<String> {
    final private MutableLiveData<Resource<List<NewsDto>>> liveData;

    NewsSuccessListener(MutableLiveData<Resource<List<NewsDto>>> liveData) {
        this.liveData = liveData;
    }

    @Override
    public final void onResponse(String response) {
        Gson gson = new Gson();
        // Malformed JSON throws here rather than reaching NewsErrorListener, and an empty body
        // yields null, which would then fail on getNews.
        NewsResponse newsResponse = gson.fromJson(response, NewsResponse.class);
        liveData.setValue(Resource.Companion.success(newsResponse.getNews()));
    }
}
