/*
 * Shows option items, grouped into optional titled sections, in an alert dialog, and reports the
 * checked items to a listener when Done is pressed. The caller sets the option list, the current
 * selection, single or multiple choice and the listener; the list, mode and selection are kept
 * through saved instance state. createContentView builds a SectionListAdapter that flattens the
 * sections into one row list of title rows and item rows, then checks the initial selection. An
 * item with an empty value at the head of a section acts as a placeholder: checking it clears
 * every other row, and checking any other row clears it. Initial items flagged hidden are held
 * aside and appended to every result.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionSelectDialogFragment extends BaseDialogFragment
{
    /**
     * Callback for a confirmed selection; onDoneClicked calls it only when a listener has been
     * set.
     */
    public interface OnOptionsSelectedListener
    {
        /**
         * Notifies the listener when the selection is confirmed.
         *
         * @param fragment      The fragment the selection was made in.
         * @param selectedItems The list of selected items. May be empty if no selections were made.
         *                      May be null if nothing was selected and the list has no placeholder item.
         */
        void onOptionsSelected(OptionSelectDialogFragment fragment, List<OptionItem> selectedItems);
    }

    /**
     * Joins one ArrayAdapter per section into a single flat list. A section with a non-empty title
     * adds one title row before its items, and an untitled section adds only items. For example,
     * sections "A" with 2 items and "B" with 1 item give position 0 for the A title, 1-2 for A's
     * items, 3 for the B title and 4 for B's item.
     */
    protected static class SectionListAdapter extends BaseAdapter
    {
        /**
         * Insertion order of this map sets the row order that every position walk below relies on.
         */
        protected Map<String,ArrayAdapter<OptionItem>> sections;
        /**
         * Renders title rows; its indexes follow the order in which sections were added, which
         * getView counts through sectionIndex.
         */
        protected ArrayAdapter<String> sectionTitles;
        protected Context context;

        public SectionListAdapter(Context context)
        {
            this.context = context;
            this.sections = new LinkedHashMap<String, ArrayAdapter<OptionItem>>();
            sectionTitles = new ArrayAdapter<String>(context, R.layout.multi_select_list_title, android.R.id.text1);
        }

        public void addSection(String sectionTitle, OptionItem[] items)
        {
            sectionTitles.add(sectionTitle);
            // Holds the section's items; getView inflates the same layout itself so it can fill
            // both the title and the subtitle field.
            ArrayAdapter<OptionItem> adapter = new ArrayAdapter<OptionItem>(context, R.layout.multi_select_list_subtitle_item, items);
            sections.put(sectionTitle, adapter);
        }

        @Override
        public int getCount()
        {
            // One row for each non-empty title plus every item in every section.
            int total = 0;
            for(String key : sections.keySet())
            {
                if (!"".equals(key))
                    total++;
                total += sections.get(key).getCount();
            }
            return total;
        }

        @Override
        public Object getItem(int position)
        {
            // Each section uses up one slot for its title and then one slot per item, so this
            // returns the title String for a title row, the OptionItem for an item row, or null
            // past the end.
            Object item = null;
            for(String key : sections.keySet())
            {
                if (!"".equals(key))
                {
                    if (position == 0)
                    {
                        item = key;
                        break;
                    }
                    position--;
                }
                ArrayAdapter<OptionItem> adapter = sections.get(key);
                int size = adapter.getCount();
                if (position < size)
                {
                    item = adapter.getItem(position);
                    break;
                }
                position -= size;
            }
            return item;
        }

        /**
         * Returns the index of the option item at {@code position}, not counting section titles,
         * or -1 if there is none.
         */
        public int getItemIndex(int position)
        {
            // Position drops by one for each titled section passed while i sums item counts; in
            // the A(2), B(1) example, position 4 becomes 3 after A (i=2) and 2 after B (i=3),
            // giving item index 2. Callers pass this index to OptionList.getItemSection.
            int i = 0;
            for(String key : sections.keySet())
            {
                if (!"".equals(key))
                    position--;
                i += sections.get(key).getCount();
                if (position < i)
                    return position;
            }
            return -1;
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are simply the flat positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Uses the same walk as getItem; sectionIndex counts every section passed so the title
            // view comes from sectionTitles at the matching index.
            View view = null;
            int sectionIndex = 0;
            for(String key : sections.keySet())
            {
                if (!"".equals(key))
                {
                    if (position == 0)
                    {
                        view = sectionTitles.getView(sectionIndex, convertView, parent);
                        break;
                    }
                    position--;
                }
                ArrayAdapter<OptionItem> adapter = sections.get(key);
                int size = adapter.getCount();
                if (position < size)
                {
                    OptionItem item = adapter.getItem(position);
                    // Reuses the recycled view and inflates only when none is given;
                    // getItemViewType keeps title views from being handed in here.
                    view = convertView;
                    if (view == null)
                    {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        view = inflater.inflate(R.layout.multi_select_list_subtitle_item, parent, false);
                    }
                    TextView title = (TextView)view.findViewById(android.R.id.text1);
                    TextView subtitle = (TextView)view.findViewById(android.R.id.text2);
                    title.setText(item.getLabel());
                    // The field is set visible again when it has text, because a recycled row may
                    // still have it hidden from an earlier item.
                    if (!TextUtils.isEmpty(item.getSubtitle()))
                    {
                        subtitle.setText(item.getSubtitle());
                        subtitle.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        subtitle.setVisibility(View.GONE);
                    }
                    break;
                }
                position -= size;
                sectionIndex++;
            }
            return view;
        }

        @Override
        public int getViewTypeCount()
        {
            // One type for all title rows plus each section's own type count, so n sections of
            // plain ArrayAdapters give n+1 types.
            int total = 1;
            for(Adapter adapter : sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }

        /**
         * Section titles are type 0; item types of each section follow.
         */
        @Override
        public int getItemViewType(int position)
        {
            // Item types are shifted per section: with two single-type sections, titles are 0, the
            // first section's items 1 and the second's 2.
            int typeId = 1;
            for(String key : sections.keySet())
            {
                if (!"".equals(key))
                {
                    if (position == 0)
                        return 0;
                    position--;
                }
                ArrayAdapter<OptionItem> adapter = sections.get(key);
                int size = adapter.getCount();
                if (position < size)
                    return typeId + adapter.getItemViewType(position);
                position -= size;
                typeId += adapter.getViewTypeCount();
            }
            // Positions past the end get IGNORE_ITEM_VIEW_TYPE.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Title rows can't be clicked, so only option rows take part in selection.
            return getItemViewType(position) != 0;
        }
    }

    public static final String TAG = OptionSelectDialogFragment.class.getSimpleName();
    protected String filterText;
    protected OptionList optionList;
    /**
     * Selection to check when the list is built; replaced by the result of getSelectedItems when
     * Done is pressed with a listener set.
     */
    protected List<OptionItem> selectedItems;
    protected boolean multiSelect;
    protected OnOptionsSelectedListener listener;

    protected ListView listView = null;
    protected View contentView;
    /**
     * Flat row of the placeholder, or -1 when there is none; set in buildAdapter, and if several
     * sections start with a placeholder the last one is kept.
     */
    protected int placeholderPosition = -1;
    protected SectionListAdapter adapter;
    /**
     * Filled by checkInitialItems and added to every result of getSelectedItems.
     */
    protected List<OptionItem> hiddenItems = new ArrayList<OptionItem>();

    public void setFilterText(String filterText)
    {
        this.filterText = filterText;
    }

    public void setMultiSelect(boolean multiSelect)
    {
        this.multiSelect = multiSelect;
    }

    public void setOptionList(OptionList optionList)
    {
        this.optionList = optionList;
    }

    /**
     * Selects a single item.
     */
    public void setSelectedItem(OptionItem item)
    {
        // A null item leaves the current selection as it is rather than clearing it.
        if (item != null)
        {
            List<OptionItem> list = new ArrayList<OptionItem>(1);
            list.add(item);
            setSelectedItems(list);
        }
    }

    public void setSelectedItems(List<OptionItem> selectedItems)
    {
        // Kept as the given list and applied only when the list view is next built.
        this.selectedItems = selectedItems;
    }

    public void setListener(OnOptionsSelectedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setIsAlertDialog(true);
        // Restores what onSaveInstanceState wrote; the listener is not saved, so after recreation
        // onDoneClicked reports nothing until setListener is called again.
        if (savedInstanceState != null)
        {
            optionList = savedInstanceState.getParcelable("option_list");
            multiSelect = savedInstanceState.getBoolean("is_multi_select");
            // Null when the selection was empty at save time, because no key is written then.
            this.selectedItems = savedInstanceState.getParcelableArrayList("selected_items");
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup existingContainer, Bundle savedInstanceState)
    {
        contentView = inflater.inflate(R.layout.dialog_option_select, existingContainer, false);
        this.listView = (ListView)contentView.findViewById(R.id.option_list);
        // An empty list replaces a missing one so later calls such as
        // getSectionsAreMutuallyExclusive have an object to call.
        if (optionList == null)
            optionList = new OptionList();
        adapter = buildAdapter(optionList);
        listView.setAdapter(adapter);
        // Must come after setAdapter, since checking rows reads items through the list view's
        // adapter.
        configureListView(listView, selectedItems);
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("option_list", optionList);
        outState.putBoolean("is_multi_select", multiSelect);
        // Empty or null selections are not written; the copy gives the Bundle the ArrayList type
        // it needs.
        if (selectedItems != null && selectedItems.size() > 0)
            outState.putParcelableArrayList("selected_items", new ArrayList<OptionItem>(selectedItems));
    }

    @Override
    protected void setupAlertDialog(AlertDialog.Builder builder)
    {
        // Cancel closes the dialog without calling the listener.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onDoneClicked(dialog);
            }
        });
    }

    /**
     * Builds and populates the adapter that provides the list items.
     */
    protected SectionListAdapter buildAdapter(OptionList optionList)
    {
        // Also sets placeholderPosition, which configureListView, onItemSelected and
        // getSelectedItems read afterwards.
        SectionListAdapter adapter = new SectionListAdapter(getContext());
        if (optionList != null)
        {
            Set<String> sectionNames = optionList.getSectionNames();
            // Null section names mean an unsectioned list: every item goes into one untitled
            // section, so rows equal item indexes and a placeholder can only be row 0.
            if (sectionNames == null)
            {
                OptionItem[] optionItems = optionList.getOptionItemArray(null);
                adapter.addSection("", optionItems);
                if (optionItems.length > 0)
                {
                    String value = optionItems[0].getValue();
                    // A first item whose value is null or empty is the placeholder.
                    if (value == null || value.length() < 1)
                        placeholderPosition = 0;
                }
            }
            else
            {
                // Tracks the flat row: one step for the title, then the item count; with "A"
                // holding 3 items followed by "B", B's title is row 4 and B's first item, the
                // possible placeholder, row 5.
                int position = 0;
                for(String sectionName : sectionNames)
                {
                    OptionItem[] optionItems = optionList.getOptionItemArray(sectionName);
                    adapter.addSection(sectionName, optionItems);
                    position++;
                    if (optionItems.length > 0)
                    {
                        String value = optionItems[0].getValue();
                        if (value == null || value.length() < 1)
                            placeholderPosition = position;
                    }
                    position += optionItems.length;
                }
            }
        }
        else
        {
            // A null list still gets one empty untitled section so the adapter walks have a
            // section to visit.
            adapter.addSection("", new OptionItem[0]);
        }
        return adapter;
    }

    protected void configureListView(ListView listView, List<OptionItem> initialItems)
    {
        // A transparent cache colour hint.
        listView.setCacheColorHint(0);
        listView.setItemsCanFocus(false);
        // In single mode the list view itself unchecks the previous row on each click.
        listView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE
            : ListView.CHOICE_MODE_SINGLE);
        // Runs after the choice mode is set, since setItemChecked has no effect while the mode is
        // none.
        checkInitialItems(listView, initialItems);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onItemSelected(view, position);
            }
        });
    }

    protected ArrayList<OptionItem> getSelectedItems()
    {
        ArrayList<OptionItem> selectedItems = new ArrayList<OptionItem>();
        // Scans every row; title rows are skipped because they are not OptionItems.
        int count = listView.getAdapter().getCount();
        for(int position = 0; position < count; position++)
        {
            // A checked placeholder ends the scan: with mutually exclusive sections it expands to
            // every item with a non-empty value in the placeholder's section, otherwise the
            // placeholder item itself is returned.
            if (position == placeholderPosition && listView.isItemChecked(position))
            {
                if (optionList.getSectionsAreMutuallyExclusive())
                {
                    int sectionIndex = adapter.getItemIndex(position);
                    String sectionName = optionList.getItemSection(sectionIndex);
                    OptionItem[] optionItems = optionList.getOptionItemArray(sectionName);
                    for(OptionItem optionItem : optionItems)
                    {
                        String value = optionItem.getValue();
                        if (!TextUtils.isEmpty(value))
                            selectedItems.add(optionItem);
                    }
                }
                else
                {
                    Object item = listView.getItemAtPosition(position);
                    if (item instanceof OptionItem)
                        selectedItems.add((OptionItem)item);
                }
                break;
            }
            if (position != placeholderPosition && listView.isItemChecked(position))
            {
                Object item = listView.getItemAtPosition(position);
                if (item instanceof OptionItem)
                    selectedItems.add((OptionItem)item);
            }
        }
        for(OptionItem item : hiddenItems)
            selectedItems.add(item);
        // Because hidden items are added first, a selection that had hidden initial items never
        // comes back as null.
        if (placeholderPosition >= 0 || !selectedItems.isEmpty())
            return selectedItems;
        else
            return null;
    }

    protected void checkInitialItems(ListView listView, List<OptionItem> initialItems)
    {
        // With no initial selection only the placeholder, if any, starts checked.
        if (initialItems != null && initialItems.size() > 0)
        {
            int count = listView.getAdapter().getCount();
            for(int position = 0; position < count; position++)
            {
                Object item = listView.getItemAtPosition(position);
                if (item instanceof OptionItem)
                {
                    // Matching uses the items' equals through contains, and rows not in the
                    // selection are explicitly unchecked.
                    boolean isSelected = initialItems.contains(item);
                    listView.setItemChecked(position, isSelected);
                }
            }
            // Remember hidden items so they are always included in the result.
            for(OptionItem initialItem : initialItems)
            {
                if (initialItem.isHidden())
                    hiddenItems.add(initialItem);
            }
        }
        else if (placeholderPosition >= 0)
        {
            listView.setItemChecked(placeholderPosition, true);
        }
    }

    protected void onItemSelected(View view, int position)
    {
        // Keeps the placeholder exclusive: clicking it checks it and unchecks all other rows, and
        // clicking any other row unchecks it.
        if (placeholderPosition >= 0)
        {
            if (position == placeholderPosition)
            {
                // Checked again explicitly because in multiple mode a click on an already checked
                // row toggles it off.
                listView.setItemChecked(placeholderPosition, true);
                int itemCount = listView.getCount();
                for(int i = 0; i < itemCount; i++)
                {
                    if (i != placeholderPosition)
                        listView.setItemChecked(i, false);
                }
            }
            else
            {
                listView.setItemChecked(placeholderPosition, false);
            }
        }
        if (optionList.getSectionsAreMutuallyExclusive())
        {
            // Deselect items not in the section just clicked.
            int sectionIndex = adapter.getItemIndex(position);
            String sectionName = optionList.getItemSection(sectionIndex);
            if (sectionName != null)
            {
                int count = listView.getCount();
                // Counts only OptionItem rows so it matches getItemSection's index space; in the
                // A(3), B layout, row 5 is item index 3.
                int itemIndex = 0;
                for(int i = 0; i < count; i++)
                {
                    if (listView.getItemAtPosition(i) instanceof OptionItem)
                    {
                        // The clicked row keeps its state even though the loop compares every
                        // other row.
                        if (i != position && !sectionName.equals(optionList.getItemSection(itemIndex)))
                            listView.setItemChecked(i, false);
                        itemIndex++;
                    }
                }
            }
        }
    }

    protected void onDoneClicked(DialogInterface dialog)
    {
        if (listener != null)
        {
            // Stored back so a later save keeps the confirmed selection; without a listener the
            // old selection stays.
            selectedItems = getSelectedItems();
            listener.onOptionsSelected(this, selectedItems);
        }
    }
}
