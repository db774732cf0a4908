/*
 * Shows the sub-annotations of one cluster in a list and hands the tapped one, together with this
 * dialog, to a ClusterItemListener. The cluster is kept both in a field and in the arguments. That
 * lets setAnnotation swap it while the list is shown, and lets a recreated fragment still find it.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aldevex.R;
import com.aldevex.adapters.PropertyAdapter;
import com.aldevex.search.IHomeAnnotation;

/**
 * Lists the listings grouped under one map cluster and reports the one tapped.
 */
public class ClusterListFragment extends BaseDialogFragment {
    private IHomeAnnotation annotation;
    private PropertyAdapter adapter;
    private ClusterItemListener clusterItemListener;

    public interface ClusterItemListener {
        void onClusterItemClicked(BaseDialogFragment dialog, IHomeAnnotation item);
    }

    public ClusterListFragment() { }

    public static ClusterListFragment newInstance(IHomeAnnotation cluster) {
        ClusterListFragment fragment = new ClusterListFragment();
        Bundle args = new Bundle();
        // The cluster must also implement Parcelable, or this cast throws ClassCastException.
        args.putParcelable("annotation", (Parcelable) cluster);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also writes the new cluster into the arguments so a recreated fragment shows it rather than
     * the first one. The adapter is refreshed only once the view exists.
     */
    public void setAnnotation(IHomeAnnotation cluster) {
        this.annotation = cluster;
        if (getArguments() != null) {
            getArguments().putParcelable("annotation", (Parcelable) cluster);
        }
        if (adapter != null) {
            adapter.setAnnotations(cluster.getSubAnnotations());
            adapter.notifyDataSetChanged();
        }
    }

    public void setClusterItemListener(ClusterItemListener listener) {
        this.clusterItemListener = listener;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.generic_list, container, false);
        // A cluster set through setAnnotation before the view is built takes precedence over the
        // one in the arguments.
        if (annotation == null && getArguments() != null) {
            annotation = (IHomeAnnotation) getArguments().getParcelable("annotation");
        }
        adapter = new PropertyAdapter(getActivity(), annotation.getSubAnnotations());
        ListView list = (ListView) contentView.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clusterItemListener != null) {
                    // The item is taken from the adapter at the tapped position, so it matches the
                    // row shown even after setAnnotation replaced the data.
                    clusterItemListener.onClusterItemClicked(ClusterListFragment.this,
                            (IHomeAnnotation) adapter.getItem(position));
                }
            }
        });
        // The items are already in memory, so the loading indicator from the shared list layout is
        // hidden at once.
        contentView.findViewById(R.id.loading_list_items).setVisibility(View.GONE);
        return contentView;
    }
}
