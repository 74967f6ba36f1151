/*
 * Sends HTTP requests to a Dataset's URL and returns nothing, the body bytes or the response
 * headers, depending on which public method is used. All three share send, whose unchecked generic
 * return lets each caller pick its type. get stores the body in DataCache instead of returning it.
 */
package com.study.emtstuff.net;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.study.emtstuff.io.DataCache;
import com.study.emtstuff.model.Dataset;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class FetchData {
    
    private static final String TAG = "Fetch";
    
    public FetchData(Activity context) {}
    
    public Void get(final Dataset dataset) {
        return send("GET", dataset, true);
    }
    
    public byte[] getData(final Dataset dataset) {
        return send("GET", dataset, false);
    }
    
    public Map<String, List<String>> head(final Dataset dataset) {
        return send("HEAD", dataset, false);
    }
    
    @SuppressWarnings("unchecked")
    private <T> T send(String method, final Dataset dataset, boolean put) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) dataset.url().openConnection();
            con.setRequestMethod(method);
            con.connect();
            con.getContentLength();
            final int code = con.getResponseCode();
            if (code != 200) {
                FirebaseCrash.log("Server response " + code);
            }
            // Null here for -1 (no valid HTTP response) or 304. Other non-200 codes are logged and
            // the body is still read.
            if (code == -1 || code == 304) { return null; }
            if (method.equals("HEAD")) {
                return (T) con.getHeaderFields();
            }
            BufferedInputStream stream = new BufferedInputStream(con.getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int oneByte;
            // Reads one byte at a time; the BufferedInputStream keeps each read from going to the
            // connection.
            while ((oneByte = stream.read()) != -1) {
                baos.write(oneByte);
            }
            stream.close();
            if (put) {
                // Stored under the enum constant's name, such as "EMT_B", together with the
                // Last-Modified value, which HttpURLConnection gives as 0 when the header is
                // absent.
                DataCache.getInstance().save(dataset.name(), baos.toByteArray(),
                                             con.getLastModified());
                return null;
            } else {
                return (T) baos.toByteArray();
            }
        } catch (IOException e) {
            // Any IO failure, including the one getInputStream throws for error status codes, ends
            // in a null return after this log.
            Log.e(TAG, "IO " + dataset, e);
        } finally {
            // Also closes the body's stream where a read failed.
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }
}
