package com.study.emtstuff.io;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps each dataset's body in a file of the app's storage, named after the dataset, with the
 * server's Last-Modified time (ms) as the file's modification time.
 */
public final class DataCache {
    private static final String TAG = "DataCache";
    private static DataCache instance;
    private final File dir;

    private DataCache(Context context) {
        this.dir = context.getFilesDir();
    }

    /**
     * Every call replaces the instance, so the cache follows the latest application's storage.
     */
    public static void init(Context context) {
        instance = new DataCache(context);
    }

    public static DataCache getInstance() {
        if (instance == null) {
            throw new RuntimeException("Must call init first");
        }
        return instance;
    }

    /**
     * Zero when there is no local copy.
     */
    public long getLastModified(String name) {
        return new File(dir, name).lastModified();
    }

    /**
     * The saved body, or an empty array when there is no local copy.
     */
    public byte[] retrieve(String name) {
        try {
            return Files.readAllBytes(new File(dir, name).toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public void save(String name, byte[] data, long lastModified) {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Saving " + name, e);
        }
        file.setLastModified(lastModified);
    }
}
