/*
 * Shows the drugs of one dataset in a searchable `RecyclerView` list and opens a detail screen
 * when an item is chosen. Loading runs on `DrugDataUtilTask`: it decides whether to download,
 * reads and decodes the cache, and can filter by a preference. The finished list goes into `data`
 * and into the saved instance state. While a load runs, a progress bar sits in the parent
 * container. `onStop` cancels a running load and leaves a pending copy in `currentTask`, which
 * `onStart` starts again. The refresh menu action forces a download.
 */
package com.study.emtstuff.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.study.emtstuff.MainActivity;
import com.study.emtstuff.R;
import com.study.emtstuff.activity.DrugDetailActivity;
import com.study.emtstuff.adapter.DrugRecyclerViewAdapter;
import com.study.emtstuff.common.Util;
import com.study.emtstuff.event.OnListFragmentInteractionListener;
import com.study.emtstuff.io.DataCache;
import com.study.emtstuff.io.Serializer;
import com.study.emtstuff.model.Dataset;
import com.study.emtstuff.model.Drug;
import com.study.emtstuff.net.FetchData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DrugListFragment extends SavableFragment implements OnListFragmentInteractionListener,
                                                     SearchView.OnQueryTextListener {
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * One column or fewer uses a linear list; more columns use a grid.
     */
    private  int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The dataset this fragment loads and shows; nothing in this file changes it.
     */
    private Dataset mDataset = Dataset.EMT_P;
    private ProgressBar progressBar;
    private static final String TAG = "DrugList";
    private SharedPreferences preferences;
    /**
     * Parent view from `onCreateView`; the progress bar is added to it and removed from it here.
     */
    private ViewGroup container;
    /**
     * Last loaded list, saved and restored under `PARAM` so a recreated view can skip reloading.
     */
    private ArrayList<Drug> data;
    private RecyclerView recyclerView;
    private DrugRecyclerViewAdapter adapter;
    /**
     * The one load this fragment tracks; refresh, `onStart` and `onStop` check its status before
     * acting.
     */
    private DrugDataUtilTask currentTask;
    private LinearLayout.LayoutParams params;

    // Key for the saved drug list and for the item passed to the detail activity.
    private static final String PARAM = "data";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DrugListFragment() {
    }

    @SuppressWarnings("unused")
    public static DrugListFragment newInstance() {
        DrugListFragment fragment = new DrugListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // `getInt` gives 0 for a missing key, which still selects the linear layout.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        this.container = container;
        // A fresh bar is made for each view, because `onDetach` drops the old one.
        this.progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        View view = inflater.inflate(R.layout.fragment_drug_list, container, false);
        // Set the layout manager
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
        }

        if (savedInstanceState != null && savedInstanceState.getSerializable(PARAM) != null) {
            data = (ArrayList<Drug>) savedInstanceState.getSerializable(PARAM);
        }
        // A missing or empty list starts a normal, non-forced load; a restored list gets an
        // adapter right away.
        if (data == null || data.size() == 0) {
            currentTask = new DrugDataUtilTask();
            currentTask.execute();
        } else {
            adapter = new DrugRecyclerViewAdapter(data, this);
            recyclerView.setAdapter(adapter);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("item_name", "Drug");
        mFirebaseAnalytics.logEvent("view_item_list", bundle);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added earlier so only this fragment's menu is shown.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.drug_list_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_refresh) {
            // A forced refresh starts only when no task exists or the last one finished; a running
            // or pending task leads to the snackbar instead.
            if (currentTask == null || currentTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                currentTask = new DrugDataUtilTask(true);
                currentTask.execute();
            } else {
                Snackbar.make(getView(), "Already refreshing", Snackbar.LENGTH_SHORT)
                        .setAction("Cancel", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Does the same cleanup as `onStop`, since a cancelled task never
                                // reaches `onPostExecute`.
                                if (!currentTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                                    currentTask.cancel(true);
                                    container.removeView(progressBar);
                                }
                            }
                        }).show();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the load that onStop cancelled again.
        if (currentTask != null && currentTask.getStatus().equals(AsyncTask.Status.PENDING)) {
            currentTask.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a running load when the fragment stops, and leaves a new one of the same kind
        // for onStart. The bar is removed here because onPostExecute will not run.
        if (!(currentTask == null || currentTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            container.removeView(progressBar);
            currentTask.cancel(true);
            // Reads `forceDownload` from the old task, so a refresh that was stopped resumes as a
            // refresh.
            currentTask = new DrugDataUtilTask(currentTask.forceDownload);
            Log.d(TAG, "Cancelled task");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context throws.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        progressBar = null;
        currentTask = null;
    }

    @Override
    public <T extends Serializable> void onListFragmentInteraction(T mItem) {
        Intent intent = new Intent(getActivity(), DrugDetailActivity.class);
        // The detail activity receives the chosen item under the `PARAM` key, "data".
        intent.putExtra(PARAM, mItem);
        startActivity(intent);
    }

    @Override
    public String getSavableTag() {
        return TAG;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("search_term", query);
        mFirebaseAnalytics.logEvent("search", bundle);
        // Returning false lets the `SearchView` carry out its own default action after the event
        // is logged.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter is not there yet while the list is still loading.
        if (adapter != null) {
            // Filtering runs on the adapter's current list, so each keystroke narrows or widens
            // the shown drugs.
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        /* Save the data... */
        outState.putSerializable(PARAM, data);
    }

    /**
     * Loads the drug list off the main thread; `onPostExecute` hands the result to the fragment's
     * fields and view.
     */
    private class DrugDataUtilTask extends AsyncTask<Void, ProgressDialog, List> {

        private boolean download = false;
        /**
         * When true, `Util.shouldDownload` is skipped and a download is always attempted.
         */
        private boolean forceDownload = false;

        DrugDataUtilTask() {
            super();
        }

        DrugDataUtilTask(boolean force) {
            super();
            this.forceDownload = force;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A forced refresh empties the shown list first, so old entries are not visible while
            // the new load runs.
            if (forceDownload && adapter != null) {
                adapter.clear();
            }
            // The bar stays until `onPostExecute`, or until a cancel in `onStop` or the snackbar
            // action removes it.
            container.addView(progressBar);
        }

        @Override
        protected List doInBackground(Void... params) {
            FetchData fetcher = new FetchData(DrugListFragment.this.getActivity());
            // Go through what we own and see if we should update
            if (!forceDownload) {
                download = Util.shouldDownload(mDataset, fetcher);
            } else {
                download = forceDownload;
            }
            // Offline, even a forced refresh only reads whatever is already cached.
            if (download && MainActivity.isConnected) {
                Log.i(TAG, "Downloading " + mDataset);
                fetcher.get(mDataset);
            }
            // Always read the data from the cache.
            Log.d(TAG, "Retrieving cache: " + mDataset);
            byte[] fileData = DataCache.getInstance().retrieve(mDataset.name());
            Serializer serializer = mDataset.getSerializer();
            serializer.decode(fileData);
            ArrayList<Drug> data = serializer.getData();
            ArrayList<Drug> filtered = new ArrayList<>();
            boolean filterEnabled = preferences.getBoolean("filter_enabled", false);
            if (filterEnabled) {
                // The filter level is stored as a string, "3" by default, and parsed to an int;
                // with "2", only drugs whose scopes list contains 2 are kept.
                int filterValue = Integer.parseInt(preferences.getString("filter", "3"));
                for (Drug drug : data) {
                    if (drug.getScopesFilter().contains(filterValue)) {
                        filtered.add(drug);
                    }
                }
            } else {
                // Without filtering, the decoded list is returned as it is.
                filtered = data;
            }
            return filtered;
        }

        @Override
        protected void onPostExecute(List data) {
            // Stores the result so `onSaveInstanceState` can save it.
            DrugListFragment.this.data = (ArrayList<Drug>) data;
            adapter = new DrugRecyclerViewAdapter(data, DrugListFragment.this);
            container.removeView(progressBar);
            recyclerView.setAdapter(adapter);
        }
    }
}
