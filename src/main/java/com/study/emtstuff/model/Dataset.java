/*
 * Lists the downloadable datasets, each with its endpoint, refresh interval and serializer, and
 * builds the URL a request goes to.
 */
package com.study.emtstuff.model;

import com.study.emtstuff.R;
import com.study.emtstuff.common.Util;
import com.study.emtstuff.io.JsonSerializer;
import com.study.emtstuff.io.Serializer;

import java.net.MalformedURLException;
import java.net.URL;

public enum Dataset {
    EMT_B("https://drugs-api.example/drugs?scope=1") {
        @Override
        public long expiration() {
            return Util.MONTH;
        }

    }, EMT_I("https://drugs-api.example/drugs?scope=2") {
        @Override
        public long expiration() {
            return Util.MONTH;
        }

    }, EMT_P("https://drugs-api.example/drugs") {
        @Override
        public long expiration() {
            return Util.MONTH;
        }

    };

    private final String url;
    /**
     * Set by url(path) and kept on the shared enum constant, so every later url() call on that
     * constant uses it until another path replaces it.
     */
    private String mUrl = "";

    Dataset(String url) {
        this.url = url;
    }

    public Serializer getSerializer() {
        return new JsonSerializer();
    }

    public int getMarkerDrawable() {
        return R.drawable.placemark;
    }

    public int getInfoDrawable() {
        return R.drawable.placemark;
    }

    public abstract long expiration();

    public URL url() {
        URL url;
        try {
            url = !mUrl.isEmpty()
                  ? new URL(mUrl)
                  : new URL(this.url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed string makes url() return null.
            url = null;
        }
        return url;
    }

    public Dataset url(String path) {
        // Plain concatenation: no separator is added between the base and the path.
        mUrl = url + path;
        return this;
    }

    @Override
    public String toString() {
        // For example, EMT_B displays as "EMT B".
        return name().replaceAll("_", " ");
    }
}
