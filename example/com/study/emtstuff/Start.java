package com.study.emtstuff;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import drugsapi.DrugsApiServer;

import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: the drugs API stand-in with the sample file, then MainActivity
 * under Robolectric. It lets the list load, prints the rows that the list shows, and stops the
 * stand-in. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ServerSocket server = DrugsApiServer.start(Paths.get("stubs/drugs-api/drugs.json"));
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            // The fragment's view is the list; the container also holds the bar while it loads.
            RecyclerView list = (RecyclerView) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.container).getView();
            for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println(((TextView) row.findViewById(R.id.name)).getText() + " ("
                        + ((TextView) row.findViewById(R.id.brand_name)).getText() + ")");
            }
        } finally {
            server.close();
        }
    }
}
