/*
 * Shows a list of key/value pairs fetched from Fusion and reports the one the user taps. Every
 * onStart runs a LoadItemsTask, which shows the loading view and calls getKeyValues off the main
 * thread. When it finishes, it hides the loading view and either replaces the adapter's rows with
 * the result or calls onLoadFailed when the fetch gave null. A tap finds the row by position and
 * passes its value and numeric id to the listener. It also dismisses the fragment when it is shown
 * as an alert dialog.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.fusion.Fusion;

import java.util.ArrayList;

public class KeyValueListFragment extends BaseDialogFragment {
    private KeyValueAdapter adapter;
    private ItemSelectListener listener;
    private View loadingView;

    public KeyValueListFragment() { }

    public interface ItemSelectListener {

        public void onItemSelected(String value, int id);
        public void onLoadFailed();

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.generic_list, container, false);
        if (contentView != null) {
            // The adapter is created along with the view, so it exists before onStart begins the
            // first load that fills it.
            adapter = new KeyValueAdapter();
            ListView list = (ListView) contentView.findViewById(android.R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (listener != null) {
                        // Rows are found by position, because getItemId always returns 0.
                        MraKeyValue listItem = (MraKeyValue) adapter.getItem(position);
                        // The id is parsed as a decimal int, so "12" becomes 12. An entry whose id
                        // is not numeric makes parseInt throw NumberFormatException here.
                        listener.onItemSelected(listItem.getValue(), Integer.parseInt(listItem.getId()));
                        if (isAlertDialog()) {
                            dismiss();
                        }
                    }
                }
            });

            this.loadingView = contentView.findViewById(R.id.loading_list_items);
        }
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new task starts on every onStart, so coming back to the fragment reloads the list.
        new LoadItemsTask().execute();
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    private class KeyValueAdapter extends BaseAdapter {
        private ArrayList<MraKeyValue> items = new ArrayList<>();

        public KeyValueAdapter() { }

        /**
         * Appends the rows and then calls notifyDataSetChanged so the ListView redraws with the
         * new count.
         */
        public void addItems(ArrayList<MraKeyValue> moreItems) {
            this.items.addAll(moreItems);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            if (convertView == null) {
                BaseApplication app = BaseApplication.getInstance();
                LayoutInflater inflater = LayoutInflater.from(app.getApplicationContext());
                itemView = inflater.inflate(R.layout.generic_list_item, parent, false);
            } else {
                itemView = convertView;
            }
            // Text is set only when the root of the row layout is itself a TextView; any other
            // root is returned without text.
            if (itemView instanceof TextView) {
                TextView textView = (TextView) itemView;
                textView.setText(items.get(position).getValue());
            }
            return itemView;
        }
    }

    private class LoadItemsTask extends AsyncTask<Void, Void, ArrayList<MraKeyValue>> {

        @Override
        protected void onPreExecute() {
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<MraKeyValue> doInBackground(Void... voids) {
            ArrayList<MraKeyValue> options = null;
            try {
                Fusion fusion = Fusion.getInstance();
                options = fusion.getKeyValues();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return options;
        }

        @Override
        protected void onPostExecute(ArrayList<MraKeyValue> options) {
            onItemsLoaded(options);
        }

        protected void onItemsLoaded(ArrayList<MraKeyValue> options) {
            if (loadingView != null)
                loadingView.setVisibility(View.GONE);
            if (options != null) {
                // Clearing first makes a reload replace the rows instead of adding them a second
                // time.
                adapter.items.clear();
                adapter.addItems(options);
            } else if (listener != null) {
                listener.onLoadFailed();
            }
        }
    }

}
