/*
 * Binds Drug rows for the list and narrows them by search text. mAll holds the full set that
 * searches scan, and mValues holds the rows shown now. Binding and the item count read only
 * mValues. A search builds its matches from mAll in performFiltering, then publishResults swaps
 * them into mValues and redraws. clear empties both lists, so later searches find nothing until a
 * new adapter is built.
 */
package com.study.emtstuff.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.study.emtstuff.R;
import com.study.emtstuff.event.OnListFragmentInteractionListener;
import com.study.emtstuff.model.Drug;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row a drug, with its name and brand name. A tap hands the Drug to the listener. The filter
 * works on the adapter's own copy of the list, so the list it was given is never changed.
 */
public class DrugRecyclerViewAdapter extends RecyclerView.Adapter<DrugRecyclerViewAdapter.ViewHolder>
        implements Filterable {

    /**
     * The unfiltered drugs; only clear changes this list after construction.
     */
    private final List<Drug> mAll;
    /**
     * The rows on screen; the filter's publishResults replaces its contents in place.
     */
    private final List<Drug> mValues;
    private final OnListFragmentInteractionListener mListener;

    public DrugRecyclerViewAdapter(List<Drug> items, OnListFragmentInteractionListener listener) {
        // Both lists start as separate copies, so filtering mValues never shrinks the set that
        // later searches use.
        mAll = new ArrayList<>(items);
        mValues = new ArrayList<>(items);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_drug, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(holder.mItem.getName());
        holder.mBrandView.setText(holder.mItem.getBrandName());
        // A new listener is set on every bind because holders are recycled; it reads holder.mItem
        // when tapped, so a reused row hands over the drug it shows now.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes taps do nothing.
                if (mListener != null) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Empties the shown list, as a forced refresh does before it loads again.
     */
    public void clear() {
        mAll.clear();
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Keeps the drugs whose name or brand name holds the text, ignoring case.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Locale.US gives the same case mapping on every device locale; "NITRO" becomes
                // "nitro" and matches "Nitroglycerin".
                String text = constraint.toString().toLowerCase(Locale.US);
                List<Drug> found = new ArrayList<>();
                for (Drug drug : mAll) {
                    // The match is a substring test on either field, so an empty text keeps every
                    // drug.
                    if (drug.getName().toLowerCase(Locale.US).contains(text)
                            || drug.getBrandName().toLowerCase(Locale.US).contains(text)) {
                        found.add(drug);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clears and refills rather than reassigning, because mValues is final and is the
                // list the adapter counts.
                mValues.clear();
                mValues.addAll((List<Drug>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Keeps the row's views and the drug bound to it, so a tap can read the drug without looking
     * up its position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mBrandView;
        public Drug mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = view.findViewById(R.id.name);
            mBrandView = view.findViewById(R.id.brand_name);
        }
    }
}
