/*
 * Prepares the shared Util and DataCache singletons, sets the static isConnected flag and then
 * keeps it current through a receiver that lives from onCreate to onDestroy, and adds the drug
 * list fragment only on a fresh start. In onCreate the two init calls and the first connection
 * check come before setContentView and the fragment transaction, so the flag and both singletons
 * are already set when the fragment is added. The options menu opens the settings screen, and
 * anything this class does not handle goes to the superclass.
 */
package com.study.emtstuff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.study.emtstuff.activity.SettingsActivity;
import com.study.emtstuff.common.Util;
import com.study.emtstuff.event.OnListFragmentInteractionListener;
import com.study.emtstuff.fragment.DrugListFragment;
import com.study.emtstuff.fragment.SavableFragment;
import com.study.emtstuff.io.DataCache;

import java.io.Serializable;

/**
 * Launcher activity: sets up Util and DataCache, tracks the network in isConnected and hosts
 * DrugListFragment.
 */
public class MainActivity extends AppCompatActivity implements OnListFragmentInteractionListener {
    /**
     * Read by the loaders before they download; kept up to date from ConnectivityManager.
     */
    public static boolean isConnected;

    /**
     * Every connectivity broadcast just reads the active network again; the intent's extras are
     * never looked at.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnection();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.init(getApplicationContext());
        DataCache.init(getApplicationContext());
        // Reading the state before registering means isConnected is right even if no broadcast
        // ever arrives.
        updateConnection();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            SavableFragment fragment = DrugListFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, fragment.getSavableTag())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate, so a destroyed activity is no longer called on
        // network changes.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    private void updateConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null network, as the offline test sets with setActiveNetworkInfo(null), counts as
        // offline, and so does a network that exists but is not connected.
        isConnected = info != null && info.isConnected();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; other items, such as refresh, go to super and so
        // reach the fragment's menu handling.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * DrugListFragment opens the detail itself; nothing is left for the host to do.
     */
    @Override
    public <T extends Serializable> void onListFragmentInteraction(T item) {
    }
}
