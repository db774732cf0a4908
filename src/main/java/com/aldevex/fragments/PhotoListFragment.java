/*
 * Shows a listing's photos in a dialog and lets the user add one from the camera or gallery, open
 * one in the editor, and in edit mode reorder and delete them. onStart calls loadPhotos, which
 * runs LoadPhotosTask to fetch photos for listingId through ApiRouter and hands them to
 * PhotoAdapter on the UI thread. The edit button backs up the current order and turns on dragging,
 * cancel restores that backup, and save sends the current order through an EditPhotosTask reorder
 * task to the activity's listener. The dragEnabled flag is shared with the adapter's rows and
 * decides whether drag and delete icons show and whether a row click opens the editor. Photo
 * picking and editing are started from the host activity with request codes 12 and 13, so their
 * results arrive there.
 */
package com.aldevex.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.activities.BaseFragmentActivity;
import com.aldevex.activities.EditPhotoActivity;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.IMraPhoto;
import com.aldevex.config.BrandConfig;
import com.aldevex.tasks.EditPhotosTask;
import com.aldevex.widgets.WebImage;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PhotoListFragment extends BaseDialogFragment {
    private static final String LOG_TAG = PhotoListFragment.class.getSimpleName();

    private PhotoAdapter adapter;
    private IMraPhoto selectedPhoto;
    /**
     * True only after a successful load; loadPhotos skips fetching while it is set, so a later
     * onStart does not add the same photos twice.
     */
    private boolean photosLoaded;
    /**
     * Set through setListingId, saved in onSaveInstanceState and restored in onCreate; used by
     * loading, reordering, deleting and the editor.
     */
    private String listingId;
    /**
     * Edit-mode flag, false until the edit button is pressed; setEditMode is the only method that
     * changes it.
     */
    private boolean dragEnabled;
    /**
     * From brand config; when false, edit mode still shows delete icons but no drag handles and no
     * save button.
     */
    private boolean allowReordering;

    /**
     * The host activity when it implements EditListener; otherwise it stays null and is passed to
     * the tasks as is.
     */
    private EditPhotosTask.EditListener photosListener;
    private DragSortListView listView;
    private View loadingView;
    private View savePhotoButton;
    private View editPhotoButton;

    /**
     * Called by the list when a drag ends, with the start and end positions of the dragged row.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            adapter.movePhoto(from, to);
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate rather than with the view, so loaded photos survive view recreation.
        adapter = new PhotoAdapter();
        allowReordering = BrandConfig.getInstance().getBoolean("mraPhotoListingAllowReorderingPhotos");

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("listingId")) {
                listingId = savedInstanceState.getString("listingId");
            }
        }
    }

    @Override protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listing_photos, container, false);

        if(view != null) {
            listView = (DragSortListView)view.findViewById(android.R.id.list);

            DragSortController dragController = createDragController(listView);

            listView.setAdapter(adapter);
            listView.setDropListener(dropListener);
            listView.setFloatViewManager(dragController);
            listView.setOnTouchListener(dragController);
            // Applies the current mode, so a view created while in edit mode keeps dragging on.
            listView.setDragEnabled(dragEnabled);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // only allow editing when not in drag mode
                    if (!dragEnabled) {
                        selectedPhoto = (IMraPhoto)adapter.getItem(position);
                        openPhotoEditor(selectedPhoto);
                    }
                }
            });

            final View addButton = view.findViewById(R.id.btn_add_photo);
            final View cancelButton = view.findViewById(R.id.btn_cancel);

            editPhotoButton = view.findViewById(R.id.btn_edit_photo);
            savePhotoButton = view.findViewById(R.id.btn_save_photo);

            if(addButton != null) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        showAddPhotoMenu(v);
                    }
                });
            }

            if (savePhotoButton != null) {
                savePhotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Leaves edit mode first so the rows redraw without icons, then sends the
                        // order the adapter holds now.
                        setEditMode(false, addButton, cancelButton, editPhotoButton, savePhotoButton);

                        listView.setDragEnabled(false);
                        adapter.notifyDataSetChanged();

                        EditPhotosTask saveTask = EditPhotosTask.newReorderTask(
                                getActivity(),
                                listingId,
                                photosListener);
                        saveTask.execute(adapter.serializePhotos());
                    }
                });
            }

            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        setEditMode(false, addButton, cancelButton, editPhotoButton, savePhotoButton);

                        listView.setDragEnabled(false);
                        // Puts back the order backed up when edit mode began; photos deleted in
                        // between are gone from that backup too.
                        adapter.restorePhotos();
                    }
                });
            }

            if (editPhotoButton != null) {
                editPhotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        setEditMode(true, addButton, cancelButton, editPhotoButton, savePhotoButton);

                        listView.setDragEnabled(true);
                        // Copies the list so moves made while editing do not change the backup.
                        adapter.backupPhotos();
                    }
                });
            }

            loadingView = view.findViewById(R.id.loading_list_items);
        }

        return view;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the listener, the cast fails, a warning is logged
            // and the listener stays null.
            photosListener = (EditPhotosTask.EditListener) activity;
        }
        catch (ClassCastException e) {
            Log.w(LOG_TAG,
                    "Unable to attach fragment to activity. Are you sure you implemented EditPhotosListener in your activity or set it manually?",
                    e);
        }
    }

    @Override public void onStart() {
        super.onStart();
        // Fetches only when no load has succeeded yet.
        loadPhotos(false);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Clears the same temporary folder that createImageFile writes camera files into.
        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        BaseFragmentActivity.deleteTemporaryImages(new File(picturesDirectory + "/.aldevex/"));
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("listingId", listingId);
    }

    /**
     * Saves the current order and then re-enters edit mode with a fresh backup; needs the view to
     * exist, since both button fields are set in createContentView.
     */
    public void clickEditButtons() {
        savePhotoButton.performClick();
        editPhotoButton.performClick();
    }

    private void setEditMode(boolean enabled, View addButton, View cancelButton,
                             View editButton, View saveButton) {
        if (editButton != null) editButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        if (addButton != null) addButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        // Save shows only in edit mode and only when reordering is allowed.
        if (saveButton != null) saveButton.setVisibility(enabled && allowReordering ? View.VISIBLE : View.GONE);
        if (cancelButton != null) cancelButton.setVisibility(enabled ? View.VISIBLE : View.GONE);

        adapter.notifyDataSetChanged();

        dragEnabled = enabled;
    }

    @TargetApi(11)
    protected void showAddPhotoMenu(View anchor) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        Menu menu = popup.getMenu();
        menu.clear();
        // Item ids 1 and 2 are the values launchPhotoIntent branches on.
        menu.add(1, 1, 0, "From Camera");
        menu.add(1, 2, 0, "From Gallery");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                launchPhotoIntent(itemId);
                return false;
            }
        });

        popup.show();
    }

    public void showLoading(boolean loading) {
        String message = getString(R.string.loading_photos);
        showLoadingMessage(message, loading);
    }

    public void showLoadingMessage(String messageText, boolean loading) {
        // Needs createContentView to have run, since loadingView is set there.
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);

        TextView message = (TextView)loadingView.findViewById(R.id.loading_list_text);
        message.setText(messageText);
    }

    public void setListingId(String listingId) {
        this.listingId = listingId;
    }

    public void loadPhotos(boolean reload) {
        if(reload) {
            // A reload hides the loading view, empties both adapter lists and clears the flag so a
            // new fetch always starts.
            showLoading(false);
            adapter.clearPhotos();
            photosLoaded = false;
        }

        if(!photosLoaded) {
            new LoadPhotosTask().execute();
        }
    }

    private DragSortController createDragController(DragSortListView listView) {
        DragSortController controller = new DragSortController(listView);
        controller.setDragInitMode(0);
        // Drags start only from this handle, which getView shows only in edit mode with reordering
        // allowed.
        controller.setDragHandleId(R.id.photo_drag_icon);
        controller.setSortEnabled(true);
        controller.setRemoveEnabled(false);
        return controller;
    }

    /**
     * Clears the temporary folder, then returns a new empty file there or null. The name is
     * "JPEG_", a yyyyMMdd_HHmmss timestamp and "_", to which createTempFile adds a unique part and
     * ".jpg".
     */
    private File createImageFile() throws IOException {
        File externalFocalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File directory = new File(externalFocalPath + "/.aldevex/");

        BaseFragmentActivity.deleteTemporaryImages(directory);

        // Create an image file name
        String filePrefix = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File imageFile = null;

        // the file is only created when the directory had to be created here
        if (!directory.exists()) {
            if (directory.mkdirs()) {
                imageFile = File.createTempFile(filePrefix, ".jpg", directory);
            }
        }

        return imageFile;
    }

    private void launchPhotoIntent(int itemId) {
        Intent intent = new Intent();
        // Item 1 is the camera, item 2 the gallery; any other id starts an empty intent.
        if(itemId == 1) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                // create the file where picture should go
                File cameraFile = null;
                try{
                    cameraFile = createImageFile();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                //continue only when file was successfully created
                if(cameraFile != null) {
                    // Without this extra the capture intent is sent with no target file.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                }
            }
        }
        else if(itemId == 2) {
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        // Started through the activity, so the result comes to the activity's onActivityResult
        // under code 12, not to this fragment.
        getActivity().startActivityForResult(intent, 12);
    }

    public void openPhotoEditor(IMraPhoto photo) {
        listView.setEmptyView(null);
        Intent intent = new Intent(getActivity(), EditPhotoActivity.class);
        intent.putExtra("com.aldevex.EXTRA_LISTING_ID", listingId);
        intent.putExtra("com.aldevex.PHOTO_FILE", photo);

        // Request code 13 marks an editor result for the activity.
        getActivity().startActivityForResult(intent, 13);
    }

    private void confirmDeletePhoto(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Photo?");
        builder.setMessage("Are you sure you want to delete this photo? This action cannot be undone.");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // The photo is looked up by position when Delete is pressed, not when the dialog
                // opened.
                IMraPhoto selected = (IMraPhoto)adapter.getItem(position);
                EditPhotosTask task = EditPhotosTask.newDeleteTask(
                        getActivity(),
                        listingId,
                        selected.getId(),
                        position,
                        selected.getUrl(),
                        photosListener);
                task.execute();

                // The row is removed right after the task starts, without waiting for its outcome.
                adapter.removePhoto(position);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create();
        builder.show();
    }

    /**
     * Holds the shown list and a backup copy used to undo changes made in edit mode.
     */
    private class PhotoAdapter extends BaseAdapter {
        private ArrayList<IMraPhoto> photos;
        private ArrayList<IMraPhoto> savedPhotos;

        public PhotoAdapter() {
            photos = new ArrayList<IMraPhoto>();
        }

        @Override public int getCount() {
            return photos.size();
        }

        @Override public Object getItem(int position) {
            return photos.get(position);
        }

        @Override public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycles rows; the drag icon needs edit mode and reordering allowed, the delete icon
         * needs only edit mode.
         */
        @Override public View getView(final int position, View view, ViewGroup parent) {
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.photo_list_item, parent, false);
            }

            // populate the data from the name
            IMraPhoto photo = photos.get(position);

            WebImage thumb = (WebImage)view.findViewById(R.id.photo_thumbnail);
            if(thumb != null) {
                thumb.loadImage(photo.getThumbnailUrl());
            }

            TextView photoName = (TextView)view.findViewById(R.id.photo_name);
            if(photoName != null) {
                photoName.setText(photo.getName());
            }

            TextView photoDesc = (TextView)view.findViewById(R.id.photo_desc);
            if(photoDesc != null) {
                String description = TextUtils.isEmpty(photo.getDescription()) ? "(no description)" : photo.getDescription();
                photoDesc.setText(description);
            }

            View dragIcon = view.findViewById(R.id.photo_drag_icon);
            if (dragIcon != null) {
                boolean visible = dragEnabled && allowReordering;
                dragIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            View deleteIcon = view.findViewById(R.id.photo_delete_icon);
            if (deleteIcon != null) {
                deleteIcon.setVisibility(dragEnabled ? View.VISIBLE : View.GONE);

                // Only set in edit mode; the listener keeps the position this row was bound to.
                if (dragEnabled) {
                    deleteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDeletePhoto(position);
                        }
                    });
                }
            }

            return view;
        }

        public void addPhotos(ArrayList<IMraPhoto> photoList) {
            photos.addAll(photoList);
        }

        /**
         * Example with [A, B, C], moving 0 to 2: removing A leaves [B, C], inserting at 2 gives
         * [B, C, A].
         */
        public void movePhoto(int fromPosition, int toPosition) {
            IMraPhoto item = photos.get(fromPosition);
            photos.remove(fromPosition);
            photos.add(toPosition, item);
            notifyDataSetChanged();
        }

        public void backupPhotos() {
            // A new list holding the same photo objects, so later moves do not reorder the backup.
            savedPhotos = new ArrayList<IMraPhoto>(photos);
        }

        public String serializePhotos() {
            // The payload follows the current order of the shown list.
            return ApiRouter.getInstance().photoOrderPayload(photos);
        }

        public void restorePhotos() {
            // Afterwards both fields point to one list until backupPhotos runs again.
            photos = savedPhotos;
            notifyDataSetChanged();
        }

        public void removePhoto(int position) {
            // savedPhotos must be non-null here. It is set by backupPhotos after each successful
            // load and on entering edit mode. The backup may hold another order, so the removed
            // photo itself is taken out of it.
            if(position < photos.size() && position >= 0)
                savedPhotos.remove(photos.remove(position));

            // Redraws even when the position was out of range.
            notifyDataSetChanged();
        }

        public void clearPhotos() {
            photos.clear();
            if(savedPhotos != null) {
                savedPhotos.clear();
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Returns any failure instead of throwing, so onPostExecute can report it on the UI thread.
     */
    private class LoadPhotosTask extends AsyncTask<Void, Void, Exception> {
        private ArrayList<IMraPhoto> photos;

        @Override protected void onPreExecute() {
            showLoading(true);
        }

        @Override protected Exception doInBackground(Void... params) {
            try {
                ApiRouter api = ApiRouter.getInstance();
                // The photos are handed to the adapter in onPostExecute, on the UI thread.
                photos = api.getPhotos(listingId);
            }
            catch(Exception e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override protected void onPostExecute(Exception result) {
            // A screen left while loading shows no result.
            if (!isAdded()) {
                return;
            }
            showLoading(false);
            // Set only on success, so the next onStart tries again after a failure.
            photosLoaded = (result == null);

            if(result != null)
            {
                int resId = ApiRouter.getErrorMessageResId(result);
                // -1 leads to a dialog with the raw error message; any other value leads to the
                // login prompt.
                if(resId == -1)
                {
                    showErrorDialog(result.getMessage(), true);
                }
                else
                {
                    showLoginAlertDialog(R.string.auth_error_title, R.string.inactivity_login_message);
                }
            }
            else
            {
                adapter.addPhotos(photos);
                // Backs up right after loading so removePhoto has a list to remove from even
                // before edit mode is entered.
                adapter.backupPhotos();
                adapter.notifyDataSetChanged();
                if (getView() != null) {
                    TextView noResults = (TextView) getView().findViewById(R.id.no_results);
                    // The empty view is set only after a successful load, so the no-results text
                    // does not show while loading or after an error.
                    listView.setEmptyView(noResults);
                }
            }
        }
    }
}
