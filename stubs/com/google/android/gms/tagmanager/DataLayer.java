/*
 * Stand-in for Google Tag Manager's data layer (the Tag Manager server cannot be had): the values
 * pushed by the app.
 */
package com.google.android.gms.tagmanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataLayer {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void push(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
