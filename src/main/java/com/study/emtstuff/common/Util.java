/*
 * Provides shared helpers for a drug-reference app. The main flow is `getData`: for each dataset
 * it calls `shouldDownload`, fetches a fresh copy through `FetchData` when allowed, then always
 * decodes the cached bytes into `Drug` objects. `shouldDownload` compares the cache's stored
 * last-modified time and the dataset's expiration with the server's `Last-Modified` header. Other
 * helpers cover date formatting, KMZ unpacking, random keys and IDs, numeric input checks and
 * hiding the keyboard. The logging wrappers need the singleton from `init`, while every other
 * helper is static.
 */
package com.study.emtstuff.common;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.study.emtstuff.MainActivity;
import com.study.emtstuff.io.DataCache;
import com.study.emtstuff.io.Serializer;
import com.study.emtstuff.model.Dataset;
import com.study.emtstuff.model.Drug;
import com.study.emtstuff.net.FetchData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Util {
    private static final String TAG = "Util";
    /**
     * Chooses which `android.util.Log` method `log` calls.
     */
    private enum Type {ERROR, DEBUG, INFO}
    private static Util instance;
    /**
     * HTTP-date pattern, used by `parseDate` on the `Last-Modified` header; `Locale.US` makes
     * English day and month names parse whatever the device locale is.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    /**
     * Output is a short month name, day, year and 12-hour time with an AM/PM marker.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
    public final static long ALWAYS = 10000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int.
     */
    public final static long DAY = 24 * 60 * 60 * 1000;
    public final static long HOUR = 60 * 60 * 1000;
    /**
     * Thirty days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so the factors are
     * long literals to avoid overflow.
     */
    public final static long MONTH = 30L * 24L * 60L * 60L * 1000L;
    private final Context mContext;
    /**
     * The instance built by `init` has this set to false, so its `error`, `debug` and `info` calls
     * log nothing.
     */
    private final boolean debug;

    private Util() {
        this.mContext = null;
        this.debug = true;
    }

    private Util(Context context) {
        this.mContext = context;
        this.debug = false;
    }

    public static void init(Context context) {
        // Only the first call's context is kept; later calls are ignored.
        if (instance == null) {
            instance = new Util(context);
        }
    }

    public static Util getInstance() {
        if (instance == null) {
            throw new RuntimeException("Must call init first");
        }
        return instance;
    }

    /**
     * Returns null when the text does not match `dateFormat`; `shouldDownload` treats that null as
     * a reason to download.
     */
    public static final Date parseDate(String data) {
        Date _date = null;
        try {
            _date = dateFormat.parse(data);
        } catch (ParseException e) {
            Log.e(TAG, "Parsing date received " + data, e);
        }
        return _date;
    }

    public static final String formatTimestamp(long unixTimestamp) {
        // The argument is in seconds and `SimpleDateFormat` wants milliseconds, so 60 becomes
        // 60,000 ms.
        return formatter.format(1000 * unixTimestamp);
    }

    /**
     * Determines whether or not we should download the data set, returning the decision.
     * Only decide to download the data set if:
     * - it doesn't exist locally
     * - the expiration on the local data is expired, and
     * - the 'last modified' HEAD result is missing, unparsable or differs from the local file's time.
     * @param fetcher Fetcher object, assumed to be valid.
     */
    public static final boolean shouldDownload(Dataset dataset, FetchData fetcher) {
        long lm = DataCache.getInstance().getLastModified(dataset.name());
        boolean download = false;
        // A last-modified of 0 means the cache has no record for this dataset, so it is fetched
        // without asking the server.
        if (lm == 0) {
            Log.i(TAG, "Could not locate last-modified for: " + dataset);
            download = true;
        } else if ((dataset.expiration() + lm) < System.currentTimeMillis()) {
            Log.i(TAG, "Getting header");
            Map<String, List<String>> header = fetcher.head(dataset);
            // No header answer keeps the cached copy.
            if (header == null) {
                Log.d(TAG, "Got a null header");
                download = false;
            } else {
                long datasetLM = DataCache.getInstance().getLastModified(dataset.name());
                Date datasetDate = new Date(datasetLM);
                List<String> lmList = header.get("Last-Modified");
                // A response without `Last-Modified` gives nothing to compare, so the data is
                // fetched.
                if (lmList == null || lmList.size() <= 0) {
                    download = true;
                } else {
                    Date d = parseDate(lmList.get(0));
                    Log.i(TAG, "Got a date " + d);
                    if (d == null) {
                        download = true;
                    } else if (d.after(datasetDate)) {
                        Log.i(TAG, "Last modified is newer than phone");
                        download = true;
                    } else if (d.equals(datasetDate)) {
                        Log.i(TAG, "Last modified is the same");
                        download = false;
                    } else if (d.before(datasetDate)) {
                        Log.i(TAG, "Last modified is before");
                        download = true;
                    }
                }
            }
        } else {
            Log.i(TAG, "Not yet expired");
            download = false;
        }
        return download;
    }

    public static final byte[] kmzToKml(byte[] compressed) throws IOException {
        byte[] bytes = new byte[0];
        ByteArrayInputStream is = new ByteArrayInputStream(compressed);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry ze;
        // Scans entries in order and stops at the first one named `doc.kml`; if there is none, the
        // empty array from the start is returned.
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.getName().equals("doc.kml")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int count;
                // `read` returns -1 at the end of the current entry, so only this entry's bytes
                // are copied, 512 at a time.
                while ((count = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                bytes = baos.toByteArray();
                break;
            }
        }
        is.close();
        return bytes;
    }

    public static final void getData(List<Dataset> datasets,
                                     FetchData fetcher,
                                     List<Tuple<Drug, Dataset>> drugs) {
        // Go through what we own and see if we should update
        for (Dataset dataset : datasets) {
            boolean download = shouldDownload(dataset, fetcher);
            // Offline, the download is skipped but the cached data below is still read.
            if (download && MainActivity.isConnected) {
                Log.i(TAG, "Downloading " + dataset);
                fetcher.get(dataset);
            }
            // Always read the data from the cache.
            Log.d(TAG, "Retrieving cache: " + dataset);
            byte[] fileData = DataCache.getInstance().retrieve(dataset.name());
            Serializer serializer = dataset.getSerializer();
            serializer.decode(fileData);
            // Each dataset's serializer must produce a list of Drug, or this assignment fails.
            ArrayList<Drug> _data = serializer.getData();
            for (Drug drug : _data) {
                // Appends to the caller's list without clearing it, pairing each drug with the
                // dataset it came from.
                drugs.add(new Tuple<>(drug, dataset));
            }
        }
    }

    private static String[] nonceAlphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".split("(?!^)");
    private static int NONCE_SIZE = 32;

    public static String generateKey() {
        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        for (int i = 0; i < NONCE_SIZE; i++) {
            // Each of the 32 picks uses `nextInt(62)`, an index from 0 to 61, so every key is 32
            // letters and digits long.
            sb.append(nonceAlphabet[random.nextInt(nonceAlphabet.length)]);
        }
        return sb.toString();
    }

    public static String generateID() {
        // A random (version 4) UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    /* Wrapper methods for logging. */
    public final void error(String tag, String msg, Throwable tr) {
        if (debug) {
            log(Type.ERROR, tag, msg, tr);
        }
    }

    public final void debug(String tag, String msg) {
        if (debug) {
            log(Type.DEBUG, tag, msg, null);
        }
    }

    public final void info(String tag, String msg) {
        if (debug) {
            log(Type.INFO, tag, msg, null);
        }
    }

    /**
     * Maps the level to the matching `Log` call; ERROR is the only level that passes the
     * throwable.
     */
    private static final void log(Type log, String tag, String msg, Throwable tr) {
        switch(log) {
            case ERROR:
                Log.e(tag, msg, tr);
                break;
            case DEBUG:
                Log.d(tag, msg);
                break;
            case INFO:
                Log.i(TAG, msg);
            default:
                Log.i(tag, msg);
                break;
        }
    }

    /**
     * `editable` is the field being edited, `all` are the fields to read, and `results` gets their
     * values in the same order, so it needs at least `all.length` slots; returns true only when
     * every field holds a positive number.
     */
    public static final boolean isReady(Editable editable, float[] results, EditText ... all) {
        boolean success = false;
        if (editable.length() != 0) {
            if (editable.charAt(0) == '.') {
                // Turns ".5" into "0.5" and reports not ready for this call.
                editable.insert(0, "0");
                return false;
            } else if (editable.length() == 2 && editable.charAt(0) == '0') {
                return false;
            } else {
                boolean nonEmpty = true;
                for (EditText editText : all) {
                    // Any empty field makes `nonEmpty` false, and then nothing is parsed.
                    nonEmpty = !editText.getText().toString().isEmpty() && nonEmpty;
                }
                if (nonEmpty) {
                    for (int i = 0; i < all.length; i++) {
                        results[i] = Float.parseFloat(all[i].getText().toString());
                        // Stops at the first zero or negative value; slots filled before it keep
                        // their new values.
                        if (results[i] <= 0) {
                            return false;
                        }
                    }
                    success = true;
                }
            }
        }
        return success;
    }

    public static void hideKeyboard(View pView, Activity pActivity) {
        // Without a view, the activity's focused view is used; if nothing has focus, nothing is
        // hidden.
        if (pView == null)
            pView = pActivity.getWindow().getCurrentFocus();

        if (pView != null) {

            InputMethodManager imm = (InputMethodManager) pActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(pView.getWindowToken(), 0);
        }
    }
}
