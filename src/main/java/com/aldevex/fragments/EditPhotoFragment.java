/*
 * Works in one of two modes, chosen by which factory built it. Given a photo, it loads that photo
 * from its URL and prefills the name and caption for editing. Given a file path, it shows the
 * decoded file so it can be added. Save builds the matching EditPhotosTask with the current text
 * and runs it, and the task reports to the listener.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aldevex.R;
import com.aldevex.apis.IMraPhoto;
import com.aldevex.tasks.EditPhotosTask;
import com.aldevex.widgets.WebImage;

/**
 * Edits the name and caption of one listing photo, or uploads a new photo from a file, with
 * EditPhotosTask reporting to the host's EditListener.
 */
public class EditPhotoFragment extends BaseDialogFragment {
    /**
     * Taken from the activity when it implements EditPhotosTask.EditListener, otherwise null, and
     * passed to the task as it is.
     */
    private EditPhotosTask.EditListener listener;

    public EditPhotoFragment() { }

    public static EditPhotoFragment newInstance(String listingId, IMraPhoto photo) {
        EditPhotoFragment fragment = new EditPhotoFragment();
        Bundle args = new Bundle();
        args.putString("listing_id", listingId);
        args.putParcelable("photo", photo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets no photo, which is what makes createContentView treat this as an add.
     */
    public static EditPhotoFragment newInstance(String listingId, String photoFilePath) {
        EditPhotoFragment fragment = new EditPhotoFragment();
        Bundle args = new Bundle();
        args.putString("listing_id", listingId);
        args.putString("photo_path", photoFilePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EditPhotosTask.EditListener) {
            listener = (EditPhotosTask.EditListener) activity;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.edit_photo, container, false);
        final String listingId = getArguments().getString("listing_id");
        final IMraPhoto photo = (IMraPhoto) getArguments().getParcelable("photo");
        final String photoPath = getArguments().getString("photo_path");
        final EditText nameText = (EditText) rootView.findViewById(R.id.photo_name);
        final EditText captionText = (EditText) rootView.findViewById(R.id.photo_caption);
        WebImage image = (WebImage) rootView.findViewById(R.id.photo_image);

        if (photo != null) {
            image.loadImage(photo.getUrl());
            // Text is prefilled only on first creation, so a recreated view keeps the user's
            // edits.
            if (savedInstanceState == null) {
                nameText.setText(photo.getName());
                captionText.setText(photo.getDescription());
            }
        } else {
            // The file is decoded at full size on the UI thread each time the view is created.
            image.setImageBitmap(BitmapFactory.decodeFile(photoPath));
        }

        rootView.findViewById(R.id.btn_save_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and caption are sent as typed, without trimming.
                String name = nameText.getText().toString();
                String caption = captionText.getText().toString();
                EditPhotosTask task;
                if (photo != null) {
                    // An edit passes the existing photo's id, view id and URL along with the new
                    // text; an add passes the file path instead.
                    task = EditPhotosTask.newEditTask(getActivity(), listingId, photo.getId(),
                            name, caption, photo.getViewId(), photo.getUrl(), listener);
                } else {
                    task = EditPhotosTask.newAddTask(getActivity(), listingId, photoPath,
                            name, caption, 0, listener);
                }
                task.execute();
            }
        });
        return rootView;
    }
}
