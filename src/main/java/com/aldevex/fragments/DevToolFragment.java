/*
 * Fetches the list of environments when the dialog starts and shows their names in a list. A tap
 * writes that environment's URL to the app preferences and closes the dialog. The environments
 * list and the adapter are filled in the same order, so a tapped position indexes both. A failed
 * fetch leaves the list empty and shows a network error.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aldevex.R;
import com.aldevex.http.BaseHttpApi;
import com.aldevex.http.SimpleHttpApi;
import com.aldevex.models.Environment;
import com.aldevex.models.EnvironmentResult;
import com.aldevex.parsers.EnvironmentResultParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer tool: lists the backend environments and stores the chosen one's root URL as
 * "developmentToolUrl", which DevToolTrigger.applyDevUrlOverride puts in place of the backend host.
 */
public class DevToolFragment extends BaseDialogFragment {
    private static final String TAG = DevToolFragment.class.getSimpleName();
    private static final String ENVIRONMENTS_URL = "https://rest.backend.example/info/environments";

    /**
     * Kept parallel to the adapter's names: entry i here is the environment shown at row i.
     */
    private final List<Environment> environments = new ArrayList<Environment>();
    private ArrayAdapter<String> adapter;
    private View loadingView;

    public DevToolFragment() { }

    public static DevToolFragment newInstance() {
        return new DevToolFragment();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.generic_list, container, false);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = (ListView) contentView.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes synchronously, so the new URL is stored before the dialog is
                // dismissed.
                getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit()
                        .putString("developmentToolUrl", environments.get(position).getUrl()).commit();
                dismiss();
            }
        });
        loadingView = contentView.findViewById(R.id.loading_list_items);
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches only while nothing is loaded, so restarting the dialog after a successful load
        // neither fetches again nor adds duplicate rows. After a failure the list stays empty, so
        // the next start tries again.
        if (environments.isEmpty()) {
            new LoadEnvironmentsTask().execute();
        }
    }

    private class LoadEnvironmentsTask extends AsyncTask<Void, Void, EnvironmentResult> {
        @Override
        protected EnvironmentResult doInBackground(Void... params) {
            // A fresh client is made for each fetch. Any failure, network or parsing, is logged
            // and turned into a null result.
            SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());
            try {
                return api.execute(api.createGet(ENVIRONMENTS_URL), new EnvironmentResultParser());
            } catch (Exception e) {
                Log.e(TAG, "Could not load environments", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(EnvironmentResult result) {
            // The loading indicator is hidden whether or not the fetch worked; loadingView is null
            // if the view was never created.
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            if (result == null || result.getResults() == null) {
                // getString and the error dialog both need the fragment to be attached, so nothing
                // is shown after it has been removed.
                if (isAdded()) {
                    showErrorDialog(getString(R.string.network_problem), false);
                }
                return;
            }
            environments.addAll(result.getResults());
            for (Environment environment : environments) {
                adapter.add(environment.getName());
            }
        }
    }
}
