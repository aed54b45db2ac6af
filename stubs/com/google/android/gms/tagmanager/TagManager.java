/*
 * Stand-in for Google Tag Manager (the Tag Manager server cannot be had). A container is loaded
 * from the app's files directory, tagmanager/<containerId>, a Java properties file, where the server
 * would have published it; with no file there the container is empty.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

public class TagManager {

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();

    private TagManager(Context context) {
        this.context = context;
    }

    public static TagManager getInstance(Context context) {
        return new TagManager(context.getApplicationContext());
    }

    public void setVerboseLoggingEnabled(boolean enable) {
        // the stand-in logs nothing of its own
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    /** Starts loading the container; the default container resource is not used. */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        final File file = new File(new File(context.getFilesDir(), "tagmanager"), containerId);
        final CompletableFuture<ContainerHolder> load = CompletableFuture.supplyAsync(() -> {
            Properties values = new Properties();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    values.load(in);
                } catch (IOException e) {
                    values.clear();
                }
            }
            return new ContainerHolder(new Container(values));
        });
        return load::join;
    }
}
