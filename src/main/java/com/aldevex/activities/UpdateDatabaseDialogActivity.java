/*
 * Shows a progress bar while a database update runs, and closes when the update completes.
 * onCreate starts a PropertyDbUpdateManager and registers this activity as its listener. The
 * manager's callbacks then drive the bar, and errors are shown in a dialog.
 */
package com.aldevex.activities;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.aldevex.R;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.PropertyUpdateListener;
import com.aldevex.search.PropertyDbUpdateManager;

public class UpdateDatabaseDialogActivity extends BaseActivity implements PropertyUpdateListener
{
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updating_database);
        setTitle(R.string.updating_listings);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.setProgress(0);
        
        // The manager is created and started on each onCreate, so a recreated activity starts
        // another update.
        PropertyDbUpdateManager manager = new PropertyDbUpdateManager();
        manager.setListener(this);
        manager.start();
    }

    @Override
    public void onPropertyUpdateProgress(String status, double progress)
    {
        // Scales progress by 100 and truncates toward zero, so 0.456 becomes 45.
        progressBar.setProgress((int)(100*progress));
        
    }

    @Override
    public void onPropertyUpdateCancelled()
    {
        
    }

    @Override
    public void onPropertyUpdateComplete(PropertyDbUpdateWebService.UpdateStatus updateStatus)
    {
        // Fills the bar before finish() closes the activity.
        progressBar.setProgress(100);
        finish();
    }

    @Override
    public void onPropertyUpdateError(Exception e)
    {
        showErrorDialog(e.getMessage(), true);
    }
}
