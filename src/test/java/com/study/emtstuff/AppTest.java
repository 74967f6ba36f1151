/*
 * Checks the list screen from start to finish. Each test starts MainActivity under Robolectric
 * with background loads held back, calls load() to release them, and then inspects the rows, the
 * progress bar, the cache, the log and the activities that were started. The tests cover the
 * cache, downloads, offline use, search, the detail screen, recreation, stopping, refreshing and
 * the scope filter from settings.
 */
package com.study.emtstuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v7.widget.SearchView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.study.emtstuff.activity.DrugDetailActivity;
import com.study.emtstuff.activity.SettingsActivity;
import com.study.emtstuff.io.DataCache;
import com.study.emtstuff.model.Dataset;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class AppTest extends AppTestBase {
    /**
     * The names in the order the sample file lists them, which is the order the rows show.
     */
    private static final List<String> SAMPLE =
            Arrays.asList("Aspirin", "Nitroglycerin", "Morphine");

    /**
     * The bar counts as shown whenever a ProgressBar is anywhere under the container.
     */
    private static boolean showsProgress(MainActivity activity) {
        return find(activity.findViewById(R.id.container), ProgressBar.class) != null;
    }

    @Test
    public void startShowsTheCachedDrugs() throws Exception {
        // A copy saved with the current time counts as fresh, so the screen shows it and not the
        // server's drugs.
        DataCache.getInstance().save(Dataset.EMT_P.name(), body("[" + drug("Cached") + "]"),
                                     System.currentTimeMillis());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(showsProgress(activity));
        load();
        assertFalse(showsProgress(activity));
        assertEquals(Collections.singletonList("Cached"), rows(activity));
        // The first entry under the analytics log tag must be the list view event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("view_item_list"));
    }

    @Test
    public void firstStartDownloadsIntoTheCache() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        load();
        assertEquals(SAMPLE, rows(activity));
        // The cache keeps the server's Last-Modified value, which is only precise to the second,
        // so the file time is cut to whole seconds: 5432 ms becomes 5000.
        assertEquals(Files.getLastModifiedTime(drugsFile).toMillis() / 1000 * 1000,
                     DataCache.getInstance().getLastModified("EMT_P"));
    }

    @Test
    public void offlineShowsTheCacheWithoutDownloading() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the test can bring the network back afterwards.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // An expired copy that the stand-in's newer file would replace when online.
        DataCache.getInstance().save("EMT_P", body("[" + drug("Cached") + "]"), 1000);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        load();
        assertFalse(MainActivity.isConnected);
        assertEquals(Collections.singletonList("Cached"), rows(activity));
        // The time is still 1000, which shows that nothing was downloaded while offline.
        assertEquals(1000, DataCache.getInstance().getLastModified("EMT_P"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Sending the broadcast runs the activity's receiver; the looper idle delivers it before
        // isConnected is checked.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.isConnected);
    }

    @Test
    public void searchTextNarrowsTheRows() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        load();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // Without submitting, the query only narrows the rows; the filter delivers its result
        // later, so the loop below polls for up to 100 × 20 ms.
        search.setQuery("NITRO", false);
        for (int i = 0; i < 100 && rows(activity).size() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList("Nitroglycerin"), rows(activity));
        // Submitting the same query adds the second analytics entry, a search event.
        search.setQuery("NITRO", true);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg.startsWith("search"));
    }

    @Test
    public void tapOnARowOpensItsDetail() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        load();
        // Row 1 is Nitroglycerin, so the detail below must show its fields.
        list(activity).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrugDetailActivity.class.getName(), intent.getComponent().getClassName());
        DrugDetailActivity detail = Robolectric.buildActivity(DrugDetailActivity.class, intent)
                .setup().get();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.name, R.id.brand_name, R.id.drug_classes, R.id.indications,
                R.id.contraindications, R.id.administration, R.id.interactions, R.id.notes,
                R.id.scopes}) {
            shown.append(((TextView) detail.findViewById(id)).getText()).append('|');
        }
        assertEquals("Nitroglycerin|Brand name: Nitrostat|Drug classes:\nVasodilator|"
                + "Indications:\nChest pain\nPulmonary edema|"
                + "Contraindications:\nSystolic pressure below 90 mmHg|"
                + "Administration:\n0.4 mg SL every 5 minutes, up to 3 doses|"
                + "Interactions:\nPhosphodiesterase inhibitors can cause severe hypotension.|"
                + "Notes:\nCheck blood pressure before each dose.|"
                + "Scopes:\nEMT-I: Standing order\nEMT-P: Standing order|", shown.toString());
    }

    @Test
    public void recreatedActivityShowsTheListWithoutLoading() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        load();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty queue shows that the recreated screen reused the loaded list and did not start
        // a new load.
        assertFalse(background.hasQueuedTasks());
        assertEquals(SAMPLE, rows(controller.get()));
    }

    @Test
    public void stopCancelsTheRunningLoadAndStartRunsItAgain() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // Stopping before load() runs means the queued load's result must not reach the screen, so
        // there is still no adapter after it runs.
        controller.pause().stop();
        assertFalse(showsProgress(controller.get()));
        load();
        assertNull(list(controller.get()).getAdapter());
        // Starting again queues a new load, which shows the bar and then fills the rows.
        controller.start().resume();
        assertTrue(showsProgress(controller.get()));
        load();
        assertEquals(SAMPLE, rows(controller.get()));
    }

    @Test
    public void refreshDownloadsWhatTheServerHoldsNow() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        load();
        // The server file changes after the first load, and only a forced refresh downloads it
        // again.
        Files.write(drugsFile, ("[" + drug("Epinephrine") + "]").getBytes());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // A refresh clears the rows and shows the bar before the new download has run.
        assertTrue(rows(activity).isEmpty());
        assertTrue(showsProgress(activity));
        load();
        assertEquals(Collections.singletonList("Epinephrine"), rows(activity));
    }

    @Test
    public void refreshWhileLoadingOffersToCancel() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The first load is still queued, so refresh offers a snackbar whose action cancels that
        // load; afterwards running the queue sets no adapter.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Already refreshing", text.getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertFalse(showsProgress(activity));
        load();
        assertNull(list(activity).getAdapter());
    }

    @Test
    public void scopeFilterFromSettingsKeepsThatScope() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        load();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((CheckBoxPreference) settings.findPreference("filter_enabled")).setChecked(true);
        ((ListPreference) settings.findPreference("filter")).setValue("1");
        // The refresh loads again with the new settings, and only Aspirin stays in the list.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        load();
        assertEquals(Collections.singletonList("Aspirin"), rows(activity));
    }
}
