/*
 * Tests the rules behind loading without the list screen: when Util.shouldDownload asks for a new
 * copy, how Util.getData chooses between the cache and the server and tags each drug with its
 * Dataset, and that a failed request keeps the cached copy. It also checks how JsonSerializer
 * deals with good, failed and broken bodies, how kmzToKml picks out the doc.kml entry of an
 * archive, and how isReady checks the number fields. The tests that load data use the server from
 * AppTestBase and the real DataCache.
 */
package com.study.emtstuff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.study.emtstuff.common.Tuple;
import com.study.emtstuff.common.Util;
import com.study.emtstuff.io.DataCache;
import com.study.emtstuff.io.JsonSerializer;
import com.study.emtstuff.model.Dataset;
import com.study.emtstuff.model.Drug;
import com.study.emtstuff.net.FetchData;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class RulesTest extends AppTestBase {

    /** Answers HEAD with the header that a test sets, without a server. */
    private static class HeaderFetcher extends FetchData {
        /**
         * Stays null until a test sets it, which stands for a HEAD request that gave no header.
         */
        Map<String, List<String>> header;

        HeaderFetcher() {
            // The constructor argument is null here, as it is for every FetchData these tests
            // build.
            super(null);
        }

        @Override
        public Map<String, List<String>> head(Dataset dataset) {
            return header;
        }
    }

    private static List<String> names(List<Tuple<Drug, Dataset>> drugs) {
        List<String> names = new ArrayList<>();
        for (Tuple<Drug, Dataset> entry : drugs) {
            // A dataset prints with a space, so entries read like "Aspirin@EMT P".
            names.add(entry.first.getName() + "@" + entry.second);
        }
        return names;
    }

    @Test
    public void shouldDownloadFollowsTheCopyAndTheHeader() {
        HeaderFetcher fetcher = new HeaderFetcher();
        // The checks run in order. With no copy a download is needed. A copy from now needs no
        // header. An old copy with no header, null, is kept. An empty header, an unreadable date
        // and a date older than the copy each ask for a download.
        assertTrue("no copy", Util.shouldDownload(Dataset.EMT_P, fetcher));
        DataCache.getInstance().save("EMT_P", body("[]"), System.currentTimeMillis());
        assertFalse("not expired", Util.shouldDownload(Dataset.EMT_P, fetcher));
        DataCache.getInstance().save("EMT_P", body("[]"), 1000000000000L);
        assertFalse("no header", Util.shouldDownload(Dataset.EMT_P, fetcher));
        fetcher.header = Collections.emptyMap();
        assertTrue("no Last-Modified", Util.shouldDownload(Dataset.EMT_P, fetcher));
        fetcher.header = Collections.singletonMap("Last-Modified", Arrays.asList("yesterday"));
        assertTrue("unparsable", Util.shouldDownload(Dataset.EMT_P, fetcher));
        fetcher.header = Collections.singletonMap("Last-Modified",
                Arrays.asList("Sat, 08 Sep 2001 00:00:00 GMT"));
        assertTrue("older than the copy", Util.shouldDownload(Dataset.EMT_P, fetcher));
    }

    @Test
    public void expiredCopyIsKeptWhenUnchangedAndReplacedWhenNewer() throws Exception {
        // Sixty days back makes the copy old enough to be checked, and cutting to whole seconds
        // makes it equal to the Last-Modified date the server sends.
        long stamp = (System.currentTimeMillis() - 60 * Util.DAY) / 1000 * 1000;
        Files.setLastModifiedTime(drugsFile, FileTime.fromMillis(stamp));
        DataCache.getInstance().save("EMT_P", body("[" + drug("Cached") + "]"), stamp);
        List<Tuple<Drug, Dataset>> drugs = new ArrayList<>();
        // The server's date equals the copy's time, so the cached drug is kept.
        Util.getData(Collections.singletonList(Dataset.EMT_P), new FetchData(null), drugs);
        assertEquals(Collections.singletonList("Cached@EMT P"), names(drugs));

        // One day newer than the copy, so getData downloads again and stores the new time.
        Files.setLastModifiedTime(drugsFile, FileTime.fromMillis(stamp + Util.DAY));
        drugs.clear();
        Util.getData(Collections.singletonList(Dataset.EMT_P), new FetchData(null), drugs);
        assertEquals(Arrays.asList("Aspirin@EMT P", "Nitroglycerin@EMT P", "Morphine@EMT P"),
                     names(drugs));
        assertEquals(stamp + Util.DAY, DataCache.getInstance().getLastModified("EMT_P"));
    }

    @Test
    public void answerOtherThan200LeavesTheCopy() {
        byte[] cached = body("[" + drug("Cached") + "]");
        DataCache.getInstance().save("EMT_P", cached, 1000);
        try {
            // Pointing the shared Dataset enum at a path that does not exist gives a 404; the
            // finally call puts the path back even if get throws, so later tests are not affected.
            new FetchData(null).get(Dataset.EMT_P.url("/missing"));
        } finally {
            Dataset.EMT_P.url("");
        }
        assertArrayEquals(cached, DataCache.getInstance().retrieve("EMT_P"));
        assertEquals(1000, DataCache.getInstance().getLastModified("EMT_P"));
        // The 404 is logged, and the cached body and its time stay as they were.
        assertEquals("Server response 404", ShadowLog.getLogsForTag("FirebaseCrash").get(0).msg);
    }

    @Test
    public void getDataTagsEachDrugWithItsDataset() {
        DataCache.getInstance().save("EMT_P", body("[" + drug("Cached") + "]"),
                                     System.currentTimeMillis());
        List<Tuple<Drug, Dataset>> drugs = new ArrayList<>();
        // EMT_B and EMT_I come from the server, while EMT_P comes from its fresh cache; the result
        // follows the order of the datasets given.
        Util.getData(Arrays.asList(Dataset.EMT_B, Dataset.EMT_I, Dataset.EMT_P),
                     new FetchData(null), drugs);
        assertEquals(Arrays.asList("Aspirin@EMT B", "Aspirin@EMT I", "Nitroglycerin@EMT I",
                                   "Cached@EMT P"), names(drugs));
    }

    @Test
    public void jsonSerializerDecodesGoodBadAndFailedBodies() throws Exception {
        JsonSerializer serializer = new JsonSerializer();
        // The raw file holds only the array, so it is wrapped in a status 200 body as the server
        // would send it.
        serializer.decode(body(new String(Files.readAllBytes(drugsFile))));
        List<Drug> drugs = serializer.getData();
        Drug aspirin = drugs.get(0);
        assertEquals(3, drugs.size());
        assertEquals(Arrays.asList(1, 2, 3), aspirin.getScopesFilter());
        assertEquals("EMT-B", aspirin.getScopes().get(0).getName());
        assertEquals("With medical control", aspirin.getScopes().get(0).getNote());
        assertEquals(Arrays.asList("Antiplatelet", "NSAID"), aspirin.getDrugClasses());

        // A status other than 200 gives an empty list even though "data" is present.
        serializer.decode("{\"status\":404,\"data\":[]}".getBytes());
        assertTrue(serializer.<List<Drug>>getData().isEmpty());

        // "Bad" lacks the required fields, so decoding stops there; "Lost" after it is dropped
        // too, and a single error is logged.
        serializer.decode(body("[" + drug("Good") + ",{\"name\":\"Bad\"}," + drug("Lost") + "]"));
        assertEquals(1, serializer.<List<Drug>>getData().size());
        assertEquals("Error decoding JSON from disk",
                     ShadowLog.getLogsForTag("FirebaseCrash").get(0).msg);
    }

    @Test
    public void kmzToKmlTakesDocKml() throws Exception {
        // The doc.kml entry comes after another entry, so the method has to search for it rather
        // than take the first entry.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("images/a.png"));
            out.write(new byte[] {1, 2});
            out.putNextEntry(new ZipEntry("doc.kml"));
            out.write("<kml/>".getBytes());
        }
        assertEquals("<kml/>", new String(Util.kmzToKml(zip.toByteArray())));

        zip.reset();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("other.kml"));
        }
        // An archive with no doc.kml gives an empty array, not an error.
        assertEquals(0, Util.kmzToKml(zip.toByteArray()).length);
    }

    @Test
    public void isReadyWantsEveryFieldPositive() {
        EditText first = new EditText(RuntimeEnvironment.getApplication());
        EditText second = new EditText(RuntimeEnvironment.getApplication());
        float[] results = new float[2];
        // Both fields are empty, so the check fails.
        assertFalse("empty", Util.isReady(first.getText(), results, first, second));

        first.setText(".5");
        // ".5" fails on this call, but the field is rewritten to "0.5"; the next call fails only
        // because the second field is empty.
        assertFalse("leading point", Util.isReady(first.getText(), results, first, second));
        assertEquals("0.5", first.getText().toString());
        assertFalse("other field empty", Util.isReady(first.getText(), results, first, second));

        second.setText("2");
        // With both fields positive, results gets the values in field order.
        assertTrue(Util.isReady(first.getText(), results, first, second));
        assertArrayEquals(new float[] {0.5f, 2f}, results, 0f);

        second.setText("0");
        // A zero in any field makes the check fail.
        assertFalse("not positive", Util.isReady(second.getText(), results, first, second));
    }
}
