/*
 * Stand-in for a Google Tag Manager container (the Tag Manager server cannot be had): its values,
 * false and "" for a key it lacks.
 */
package com.google.android.gms.tagmanager;

import java.util.Properties;

public class Container {

    private final Properties values;

    Container(Properties values) {
        this.values = values;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.getProperty(key, "false").trim());
    }

    public String getString(String key) {
        return values.getProperty(key, "");
    }
}
