/*
 * Gives each test a fresh copy of the sample drugs file in a temporary folder and serves it
 * through DrugsApiServer, so a test can rewrite or re-date the file. AsyncTask work goes to a
 * paused executor, and load() runs it and then drains the main looper. DataCache and isConnected
 * are reset before each test because both are static. The helpers find views, read row names and
 * build JSON in the shape the app decodes.
 */
package com.study.emtstuff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.study.emtstuff.io.DataCache;

import drugsapi.DrugsApiServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the drugs API stand-in on a copy of the sample file, and holds the app's loads until
 * load() runs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The folder and the copied file are removed after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Queued AsyncTask work waits here until load() runs it.
     */
    protected final PausedExecutorService background = new PausedExecutorService();
    protected Path drugsFile;
    private ServerSocket server;

    @Before
    public void startStandIn() throws Exception {
        drugsFile = folder.getRoot().toPath().resolve("drugs.json");
        // Copying keeps the sample file in the project unchanged when a test writes to drugsFile
        // or changes its time.
        Files.copy(Paths.get("stubs/drugs-api/drugs.json"), drugsFile);
        server = DrugsApiServer.start(drugsFile);
        ShadowPausedAsyncTask.overrideExecutor(background);
        DataCache.init(RuntimeEnvironment.getApplication());
        // The flag is static and an earlier activity may have left it false, so each test starts
        // online.
        MainActivity.isConnected = true;
    }

    @After
    public void stopStandIn() throws Exception {
        server.close();
    }

    /** Runs the queued loads and hands their results to the screen. */
    protected void load() {
        // Background work runs first, then the main looper is drained so that the results posted
        // back reach the views.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first from view, view included, and returns the first match or null.
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Ends the loop at once when view is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static RecyclerView list(Activity activity) {
        return find(activity.findViewById(R.id.container), RecyclerView.class);
    }

    /** The names that the list's rows show. */
    protected static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        // Reads only the child views the RecyclerView has laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    protected static String drug(String name) {
        // All fields are present but empty, which is enough for the decoder to accept the drug.
        return "{\"name\":\"" + name + "\",\"brand_name\":\"B\",\"notes\":\"\",\"interactions\":\"\","
                + "\"administration\":\"\",\"scopes\":[],\"contraindications\":[],"
                + "\"indications\":[],\"drug_classes\":[]}";
    }

    /** A body as the drugs API answers it, holding the given array of drugs. */
    protected static byte[] body(String drugs) {
        // Wraps the array in status 200, the shape a successful answer takes.
        return ("{\"status\":200,\"data\":" + drugs + "}").getBytes();
    }
}
