/*
 * Obtained only through create, since the constructor is private.
 */
package com.zenvoto.mobile_terminal.util.livedata;

import androidx.lifecycle.LiveData;

/**
 * A LiveData that holds null, for "no request".
 */
public class AbsentLiveData<T> extends LiveData<T> {

    private AbsentLiveData() {
        // postValue can be called from any thread; observers get the null once it reaches the main
        // thread.
        postValue(null);
    }

    public static <T> LiveData<T> create() {
        return new AbsentLiveData<>();
    }
}
