/*
 * Shows a list of property annotations in one of two views, a GridView or a horizontal two-way
 * view, and both views share a single PropertyAdapter. Lists come in through updateAnnotations, or
 * through startSort, which sorts on a SortTask off the UI thread and then hands the result to
 * updateAnnotations and updatePropertyCount. The hosting activity gets item clicks, scroll changes
 * and sort choices through PropertyListListener. A choice made in the sort dialog is only reported
 * to the host, and sorting starts when the host calls sortBy or sortAnnotations. Most methods read
 * the shared fields currentView, adapter and sortField, so they assume onAttach and onCreateView
 * have already run.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.adapters.PropertyAdapter;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;
import com.aldevex.util.AnnotationSorter;
import com.aldevex.widgets.ImagePagerTwoWayView;
import com.aldevex.widgets.PropertyGalleryGridView;
import com.aldevex.widgets.StatusBarView;
import org.lucasr.twowayview.TwoWayView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Create instances through newInstance so the direction and header arguments are set. The public
 * no-argument constructor lets the framework recreate the fragment, and each instance builds its
 * own AnnotationSorter.
 */
public class PropertyListFragment extends Fragment {

    private static final String TAG = PropertyListFragment.class.getSimpleName();

    /**
     * Built in onAttach from the annotations held at that moment, which may be null. Whichever
     * view is current binds to it, so selection state lives here and not in the views.
     */
    protected PropertyAdapter adapter;
    /**
     * Holds the last list given to updateAnnotations, and is null after a null update. sortBy
     * sorts this list.
     */
    protected List<IHomeAnnotation> annotations;
    private View gridChooser;
    protected View noListingsView;

    protected AdapterView horizontalView;
    /**
     * Always either gridView or horizontalView. Selection, scrolling and list updates all act on
     * it, and switchView reassigns it.
     */
    protected AdapterView currentView;
    /**
     * Read from BrandConfig in onCreateView. When true, the header is hidden and
     * updatePropertyCount sends its text to the status bar.
     */
    protected boolean zoomEnhanced;
    protected StatusBarView statusBar;
    protected TextView propertyCountView;
    /**
     * Stays null unless the device is a tablet and arguments were supplied. onCreateView treats
     * anything but HORIZONTAL as the grid, and setGridColumns uses a null value to choose the row
     * style.
     */
    private Direction direction;
    protected Button sortButton;
    protected GridView gridView;
    protected PropertyListListener listener;
    /**
     * Set by scrollToAnnotation, selectPosition and selectAnnotation, and cleared when a lookup
     * fails or the position is negative.
     */
    protected IHomeAnnotation selectedAnnotation;
    /**
     * Only the latest task is kept. startSort cancels an unfinished one before starting another.
     */
    protected SortTask sortTask;
    protected AnnotationSorter sorter;
    /**
     * The sort last passed to startSort or setSortField. The dialog compares against it so it does
     * not report a choice that is already in effect.
     */
    protected SortField sortField;
    protected View loader;

    /**
     * Only tablets overwrite this from the arguments, so on other devices the header is shown
     * unless zoom enhancements hide it.
     */
    private boolean showHeader = true;

    /**
     * Starts at 1, which switchView turns into 2. The grid chooser button then alternates between
     * 2 and 3.
     */
    protected int gridColumns = 1;

    /**
     * Ordinals are used as indexes into the dialog rows of property_sort_list_items and into
     * property_sort_labels, so the constant order must match both arrays. For example, row 1 maps
     * to PRICE_ASCEND.
     */
    protected enum ListSortType {
        PRICE_DESCEND, PRICE_ASCEND, SQRFEET_DESCEND, SQRFEET_ASCEND, LISTING_DATE_DESCEND, STATUS, MLS_ID
    }

    public enum Direction {
        HORIZONTAL, VERTICAL;

        /**
         * Scans the values linearly and returns null for an ordinal with no match, such as 5.
         * onCreateView then treats that null like VERTICAL.
         */
        public static Direction fromOrdinal(int ordinal) {
            Direction direction = null;
            for (Direction d: Direction.values()) {
                if (d.ordinal() == ordinal) {
                    direction = d;
                    break;
                }
            }
            return direction;
        }

    }

    /**
     * Implemented by the hosting activity. Every call site checks for null first, so an activity
     * that does not implement it simply gets no callbacks.
     */
    public interface PropertyListListener {
        void onListItemClicked(AdapterView<?> adapterView, View v, IHomeAnnotation annotation, int position);
        void onListSortFieldChanged(SortField sortField);
        void onListScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * The direction is stored as its ordinal, so the direction passed in must be non-null.
     * onCreate reads both values back, but only on tablets.
     */
    public static PropertyListFragment newInstance(Direction direction, boolean showListHeader) {
        Bundle args = new Bundle();
        args.putInt("key_direction", direction.ordinal());
        args.putBoolean("key_show_header", showListHeader);
        PropertyListFragment pf = new PropertyListFragment();
        pf.setArguments(args);
        return pf;
    }

    public PropertyListFragment() {
        super();
        sorter = AnnotationSorter.create();
    }

    /**
     * A failed cast is only logged and leaves listener null. The adapter is built here so it
     * exists before onCreateView binds it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PropertyListListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Parent activity must implement PropertyListListener interface");
        }

        adapter = new PropertyAdapter(getActivity(), this.annotations);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On non-tablet devices the arguments are ignored, which keeps direction null and
        // showHeader true.
        if (!BaseApplication.getInstance().isTablet()) return;
        Bundle args = getArguments();
        if (args != null) {
            direction = Direction.fromOrdinal(args.getInt("key_direction"));
            showHeader = args.getBoolean("key_show_header");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.property_list_fragment, container, false);
        if (view == null) return null;

        zoomEnhanced = BrandConfig.getInstance().getBoolean("mraEnableZoomLevelEnhancements");

        View headerView = view.findViewById(R.id.property_list_header);
        // The header is hidden when it was not requested or when zoom enhancements are on, because
        // the status bar below takes its place.
        if (headerView != null && (!showHeader || zoomEnhanced)) {
            headerView.setVisibility(View.GONE);
        }

        // automatically show the status bar only if enhancements are enabled
        statusBar = (StatusBarView) view.findViewById(R.id.status_bar_header);
        if (statusBar != null  && zoomEnhanced) {
            statusBar.setVisibility(View.VISIBLE);
            statusBar.setViewListener(getActivity());
        }

        propertyCountView = (TextView) view.findViewById(R.id.property_count);
        noListingsView = view.findViewById(R.id.no_listings_found);
        loader = view.findViewById(R.id.loader);
        gridView = (GridView) view.findViewById(R.id.property_list_grid);
        horizontalView = (AdapterView) view.findViewById(R.id.property_list_horizontal);

        gridChooser = view.findViewById(R.id.button_grid_chooser);
        // Each tap toggles between 2 and 3 columns and swaps the button background to match.
        if (gridChooser != null) {

            gridChooser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gridColumns == 2) {
                        setGridColumns(3);
                        gridChooser.setBackgroundResource(R.drawable.btn_grid_4);
                    } else {
                        setGridColumns(2);
                        gridChooser.setBackgroundResource(R.drawable.btn_grid_9);
                    }
                }
            });
        }

        // The horizontal branch casts to ImagePagerTwoWayView, so the layout must supply that type
        // when the direction is HORIZONTAL. The grid branch null-checks horizontalView because it
        // may be absent there.
        if (direction == Direction.HORIZONTAL) {
            currentView = horizontalView;
            gridView.setVisibility(View.GONE);
            ImagePagerTwoWayView twoWayView = (ImagePagerTwoWayView) currentView;
            twoWayView.setOrientation(TwoWayView.Orientation.HORIZONTAL);
            int margin = getResources().getDimensionPixelSize(R.dimen.property_list_item_margin);
            twoWayView.setItemMargin(margin);
        } else {
            currentView = gridView;
            if (horizontalView != null) {
                horizontalView.setVisibility(View.GONE);
            }
        }
        // Listeners go on the current view only, which is why switchView attaches them again after
        // a switch.
        setItemClickListener(currentView);
        setScrollListener(currentView);

        setupSortButton(view);

        // Covers data that arrived before the view existed: the adapter is bound and the count is
        // shown at once.
        if (adapter != null) {
            currentView.setAdapter(adapter);
        }
        if (annotations != null) {
            updatePropertyCount(annotations.size());
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.d("PropertyListFragment", "ListFragment is now visible");
        } else {
            Log.d("PropertyListFragment", "ListFragment is now hidden");
        }
    }

    /**
     * The item is read from the shared adapter by position. The selection highlight is updated
     * even when there is no listener or the item is null.
     */
    protected void setItemClickListener(AdapterView<?> view) {
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                IHomeAnnotation annotation = (IHomeAnnotation) adapter.getItem(position);
                if (listener != null && annotation != null) {
                    listener.onListItemClicked(adapterView, view, annotation, position);
                }
                adapter.setSelectedPosition(position);
            }
        });
    }

    protected void setScrollListener(AdapterView<?> view) {
        // Only AbsListView subclasses get a scroll listener, so a horizontal view of another type
        // never reports scrolls.
        if (view instanceof AbsListView) {
            AbsListView listView = (AbsListView) view;
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Starting at -1 makes the first onScroll call always report. After that, the host
                // hears only when the first visible item changes, not on every pixel of scrolling.
                private int lastFirstVisible = -1;

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (firstVisibleItem != lastFirstVisible) {
                        lastFirstVisible = firstVisibleItem;
                        if (listener != null) {
                            listener.onListScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                        }
                    }
                }
            });
        }
    }

    /**
     * If a sort field was set before the view existed, the button label is restored from it here.
     */
    protected void setupSortButton(View view) {
        sortButton = (Button) view.findViewById(R.id.btn_property_sort);
        if (sortButton != null) {
            if (sortField != null) {
                updateSortButtonLabel(sortField);
            }
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortDialog();
                }
            });
        }
    }

    /**
     * Does nothing until onCreateView has set currentView. The position and pixel offset of the
     * first child are captured before the adapter is set again, because setting it can move the
     * view back to the top.
     */
    public void updateAnnotations(List<IHomeAnnotation> annotations, boolean keepVisible) {
        if (currentView == null) return;

        int position = currentView.getFirstVisiblePosition();
        View first = currentView.getChildAt(0);
        int top = (first == null) ? 0 : first.getTop();

        if (annotations == null) {
            this.annotations = null;
            if (adapter != null) adapter.clear();
        } else {
            this.annotations = annotations;
            if (adapter != null) adapter.setAnnotations(this.annotations);
        }
        if (adapter != null) {
            currentView.setAdapter(adapter);
        }

        // A ListView gets its exact offset back. For example, position 12 with top -40 returns to
        // the same pixel. Other views restore only the position.
        if (keepVisible) {
            // preserve scroll position
            if (currentView instanceof ListView) {
                ((ListView) currentView).setSelectionFromTop(position, top);
            } else {
                currentView.setSelection(position);
            }
        }
    }

    /**
     * keepPosition travels through SortTask.setDescending and becomes the keepVisible argument of
     * updateAnnotations when the sorted list arrives.
     */
    public void sortAnnotations(List<IHomeAnnotation> annotations, SortField sortField, boolean keepPosition) {
        startSort(annotations, sortField, keepPosition);
    }

    /**
     * Sorts the list already held and does not keep the scroll position.
     */
    public void sortBy(SortField sortField) {
        startSort(this.annotations, sortField, false);
    }

    public SortField getSortField() {
        return sortField;
    }

    /**
     * A null value is ignored. The label is updated only when the fragment is added, because
     * updateSortButtonLabel needs resources and the button.
     */
    public void setSortField(SortField sortField) {
        if (sortField != null) {
            this.sortField = sortField;
            if (isAdded()) updateSortButtonLabel(this.sortField);
        }
    }

    /**
     * Needs adapter and currentView. The method returns when the MLS number is not found (-1) or
     * the position lies beyond the view's count.
     */
    public void scrollToAnnotation(String mlsNumber, boolean animate) {
        int position = adapter.findPositionByMlsNumber(mlsNumber);
        if (position == -1 || position >= currentView.getCount()) return;

        // A smooth scroll is used only when animation is requested and the view is an AbsListView.
        // Otherwise setSelection is posted so it runs after any pending layout.
        if (currentView instanceof AbsListView && animate) {
            ((AbsListView) currentView).smoothScrollToPosition(position);
        } else {
            currentView.post(new Runnable() {
                @Override
                public void run() {
                    currentView.setSelection(position);
                }
            });
        }
        adapter.setSelectedPosition(position);
        selectedAnnotation = (IHomeAnnotation) adapter.getItem(position);
    }

    /**
     * Text is built as blank for a negative count, the no-listings string for 0, and for 5 it is
     * "5 " followed by properties_found. Exactly one target is updated: the status bar first, then
     * the count text view, then the no-listings view.
     */
    public void updatePropertyCount(int count) {
        String countDisplay;

        if (count < 0) {
            countDisplay = "";
        } else if (count == 0) {
            countDisplay = getResources().getString(R.string.no_listings_found);
        } else {
            countDisplay = count + " " + getResources().getString(R.string.properties_found);
        }

        if (statusBar != null && zoomEnhanced) {
            statusBar.setPropertyCount(countDisplay);
        } else if (propertyCountView != null && BrandConfig.getInstance().getInt("mraAppInterfaceVersion") > 0) {
            if (count < 0) {
                propertyCountView.setText("");
            } else if (count == 0) {
                propertyCountView.setText(getResources().getString(R.string.no_listings_found));
            } else {
                propertyCountView.setText(count + " " + getResources().getString(R.string.properties_found));
            }
        } else if (noListingsView != null) {
            if (count == 0) {
                noListingsView.setVisibility(View.VISIBLE);
            } else {
                noListingsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing without a status bar in the layout.
     */
    public void setTitle(String title) {
        if (statusBar != null) {
            statusBar.setTitleText(title);
        }
    }

    /**
     * Dialog rows come from property_sort_list_items and are themed through a ContextThemeWrapper.
     * The chosen row index selects a ListSortType by ordinal. For example, index 4 gives
     * LISTING_DATE_DESCEND, which means listing date, descending.
     */
    public void showSortDialog() {

        Resources resources = getResources();

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(),
                R.style.FragmentDialog_Alert);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle(getString(R.string.property_sort_dialog_title));

        String[] labels = resources.getStringArray(R.array.property_sort_list_items);
        resources.getStringArray(R.array.property_sort_labels);

        builder.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.property_sort_list_item, labels), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int index) {
                ListSortType[] sortTypes = ListSortType.values();

                // The range check keeps a resource array with more rows than the enum from
                // indexing past its values.
                if (index >= 0 && index < sortTypes.length) {
                    SortField sortField = null;
                    ListSortType type = sortTypes[index];
                    switch (type) {
                    case PRICE_DESCEND:
                        sortField = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    case PRICE_ASCEND:
                        sortField = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.ASCENDING);
                        break;
                    case SQRFEET_DESCEND:
                        sortField = new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    case SQRFEET_ASCEND:
                        sortField = new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.ASCENDING);
                        break;
                    case LISTING_DATE_DESCEND:
                        sortField = new SortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    case STATUS:
                        sortField = new SortField(PropertyField.PROPERTY_STATUS.getName(), SortField.SortOrder.ASCENDING);
                        break;
                    case MLS_ID:
                        sortField = new SortField(PropertyField.MLS_ID.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    }


                    // The choice is only reported to the listener when it differs from the current
                    // sortField. This method neither sorts nor stores the choice.
                    if (!sortField.equals(PropertyListFragment.this.sortField)) {
                        if (listener != null) {
                            listener.onListSortFieldChanged(sortField);
                        }
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     *
     * @param sortField The search criteria currently used to sort
     */
    protected void updateSortButtonLabel(SortField sortField) {

        // Only price, square footage and descending listing date map to a type. Any other sort
        // leaves the button text unchanged. The label index is the type's ordinal, so
        // SQRFEET_ASCEND, ordinal 3, reads labels[3].
        ListSortType type = null;

        if (PropertyField.PRICE.getName().equals(sortField.name)) {
            if (sortField.order == SortField.SortOrder.ASCENDING) {
                type = ListSortType.PRICE_ASCEND;
            } else {
                type = ListSortType.PRICE_DESCEND;
            }
        } else if (PropertyField.SQR_FOOTAGE.getName().equals(sortField.name)) {
            if (sortField.order == SortField.SortOrder.ASCENDING) {
                type = ListSortType.SQRFEET_ASCEND;
            } else {
                type = ListSortType.SQRFEET_DESCEND;
            }
        } else if (PropertyField.LISTING_DATE.getName().equals(sortField.name)) {
            if (sortField.order == SortField.SortOrder.DESCENDING) {
                type = ListSortType.LISTING_DATE_DESCEND;
            }
        }

        if (type != null) {
            String[] labels = getResources().getStringArray(R.array.property_sort_labels);

            int index = type.ordinal();
            // The length check guards against a label array shorter than the enum. The button may
            // be missing from the layout.
            if (index < labels.length && sortButton != null) {
                String label = labels[index];
                sortButton.setText(label);
            }
        }
    }

    protected void startSort(List<IHomeAnnotation> annotations, SortField sortField, boolean keepPosition) {
        // A null field is ignored. Otherwise the field is stored at once, before the sort
        // finishes.
        if (sortField == null) return;

        this.sortField = sortField;

        // A cancelled AsyncTask does not run onPostExecute, so a superseded sort never replaces
        // the list.
        if (sortTask != null && sortTask.getStatus() != AsyncTask.Status.FINISHED) {
            sortTask.cancel(true);
        }

        // A new task is needed each time because an AsyncTask instance can execute only once.
        sortTask = new SortTask(annotations);
        sortTask.setDescending(keepPosition);
        sortTask.execute(new SortField[]{this.sortField});
    }

    public boolean isSelectedIndex(int index) {
        return adapter.isSelected(index);
    }

    /**
     * A negative position clears selectedAnnotation. notifyDataSetChanged redraws the rows so the
     * highlight moves.
     */
    public void selectPosition(int position) {
        adapter.setSelectedPosition(position);
        currentView.setSelection(position);
        selectedAnnotation = position >= 0 ? (IHomeAnnotation) adapter.getItem(position) : null;
        adapter.notifyDataSetChanged();
    }

    public int selectAnnotation(IHomeAnnotation annotation) {
        // Returns -1 for a null annotation or an unknown MLS number. setSelection receives that
        // value before the range check below.
        int position = annotation != null ? adapter.findPositionByMlsNumber(annotation.getMlsNumber()) : -1;
        currentView.setSelection(position);
        if (position == -1 || position >= currentView.getCount()) {
            selectedAnnotation = null;
            adapter.setSelectedPosition(-1);
        } else {
            adapter.setSelectedPosition(position);
            selectedAnnotation = annotation;
        }
        return position;
    }

    public void setGridColumns(int columns) {
        // Does nothing unless the grid is showing and the column count actually changes.
        if (!(currentView instanceof GridView) || columns == gridColumns) return;

        // A running fling is stopped before the grid is laid out again with the new column count.
        stopFling((GridView)currentView);

        ((GridView)currentView).setNumColumns(columns);
        ((GridView)currentView).setAdapter(adapter);
        // Row style follows the column count only when direction is null. With any direction set,
        // the style is 1.
        adapter.setRowStyle(direction == null ? columns : 1);

        // Each startAnimation call on the same view replaces the previous one, so the immediate
        // fade-in is what runs.
        currentView.startAnimation(createFadeAnimation(false, true));
        currentView.startAnimation(createFadeAnimation(true, true));

        gridColumns = columns;
    }

    /**
     * Reaches the AbsListView private mFlingRunnable field and its endFling method through
     * reflection. Any exception is printed and swallowed, so the column change goes on regardless.
     */
    private void stopFling(AbsListView gridView) {
        // stop fling
        try {
            Field flingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
            flingRunnableField.setAccessible(true);
            Object flingRunnable = flingRunnableField.get(gridView);
            if (flingRunnable != null) {
                Method endFling = Class.forName("android.widget.AbsListView$FlingRunnable").
                        getDeclaredMethod("endFling");
                endFling.setAccessible(true);
                endFling.invoke(flingRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setColumnWidth(int width) {
        if (currentView instanceof GridView) {
            ((GridView) currentView).setColumnWidth(width);
        }
    }

    /**
     * Returns 0 unless the current view is a PropertyGalleryGridView.
     */
    public int getHorizontalSpacing() {
        return (currentView instanceof PropertyGalleryGridView) ?
                ((PropertyGalleryGridView)currentView).getHorizontalSpacing() : 0;
    }

    /**
     * A raw AsyncTask whose parameter is a SortField array and whose result is the sorted list.
     * The flag named descending is passed on as the keepVisible argument of updateAnnotations.
     */
    protected class SortTask extends AsyncTask {

        private List<IHomeAnnotation> annotations;
        private boolean descending;

        public SortTask(List<IHomeAnnotation> annotations) {
            this.annotations = annotations;
        }

        public void setDescending(boolean descending) {
            this.descending = descending;
        }

        @Override
        protected void onPreExecute() {
            if (loader != null) {
                loader.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sortInBackground((SortField[])params);
        }

        @Override
        protected void onPostExecute(Object object) {
            deliverResult((List<IHomeAnnotation>) object);
        }

        protected List<IHomeAnnotation> sortInBackground(SortField... sortStates) {
            List<IHomeAnnotation> result = null;
            // Only the first SortField is used. The sort runs on a background thread with the
            // fragment's shared sorter and the list captured at construction.
            result = sorter.sort(annotations, sortStates[0]);
            return result;
        }

        protected void deliverResult(List<IHomeAnnotation> annotations) {

            // skip the update when the fragment is no longer attached

            if (getActivity() == null || !isAdded()) {
                return;
            }

            updateAnnotations(annotations, descending);
            updatePropertyCount(annotations.size());
            if (loader != null) {
                loader.setVisibility(View.GONE);
            }
        }
    }

    public AdapterView getCurrentView() {
        return currentView;
    }

    public void showGrid() {
        switchView(true);
    }

    public void showHorizontal() {
        switchView(false);
    }

    /**
     * Returns early when the requested view is already current. gridChooser and horizontalView
     * must exist here because neither is null-checked.
     */
    private void switchView(boolean grid) {

        if ((grid && gridView == currentView) || (!grid && horizontalView == currentView)) {
            return;
        }

        adapter.setGridMode(grid);

        gridChooser.setVisibility(grid ? View.VISIBLE : View.GONE);
        // currentView is assigned before setGridColumns so its GridView check passes. A count of 1
        // becomes 2 on the first switch to the grid.
        currentView = grid ? gridView : horizontalView;
        setItemClickListener(currentView);
        setScrollListener(currentView);


        // grid adapter
        if (grid) {
            int columns = gridColumns == 1 ? 2 : gridColumns;
            setGridColumns(columns);
            gridView.setAdapter(adapter);
        }

        gridView.setVisibility(grid ? View.VISIBLE : View.GONE);
        horizontalView.setVisibility(!grid ? View.VISIBLE : View.GONE);

        // animate transitions
        gridView.startAnimation(createFadeAnimation(grid, false));
        horizontalView.startAnimation(createFadeAnimation(!grid, false));
    }

    /**
     * Builds a 300 ms alpha fade, in or out. The start offset is 0 only for a fade-in caused by a
     * column change. Every other fade waits 150 ms.
     */
    private Animation createFadeAnimation(boolean in, boolean gridColumnsChange) {
        AlphaAnimation animation;
        if (in) {
            animation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
        }

        animation.setDuration(300);
        long offset = in && gridColumnsChange ? 0 : 150;
        animation.setStartOffset(offset);

        return animation;
    }


}
