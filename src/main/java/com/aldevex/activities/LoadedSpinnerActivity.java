/*
 * Dialog-style picker: shows the string array passed in extras in a spinner with a preselected
 * index, and on Done returns the chosen index, value and field name with RESULT_OK. With no extras
 * it returns RESULT_CANCELED and finishes at once.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.aldevex.R;

public class LoadedSpinnerActivity extends BaseActivity 
{
	private String fieldName;
	private String[] loadedValues;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		// A Bundle is created when none was passed so "dialog"="yes" can be put in before
		// super.onCreate receives it.
		if(savedInstanceState == null) savedInstanceState = new Bundle();
		savedInstanceState.putString("dialog", "yes");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_singlespinner);
    	setTitle("");
        
        final Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	final String title = extras.getString("com.aldevex.mlsonline.EXTRA_TITLE");
        	if(title != null)
        	{
        		this.setTitle(title);
        	}
    
	        // getInt returns 0 when the extra is missing, so the first item is preselected by
	        // default.
	        final int selectedValue = extras.getInt("com.aldevex.mlsonline.EXTRA_SELECTED_VALUE");
	        loadedValues = extras.getStringArray("com.aldevex.mlsonline.EXTRA_LOADED_VALUES");
	        fieldName = extras.getString("com.aldevex.mlsonline.EXTRA_FIELD_NAME");
	    
	        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item, loadedValues);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        final Spinner spinner = (Spinner) this.findViewById(R.id.dialog_single_spinner);
	        spinner.setAdapter(adapter);
	        spinner.setSelection(selectedValue);
	        
	        final Intent intent = this.getIntent();
	        final Button done = (Button) this.findViewById(R.id.single_spinner_done_button);
	        done.setOnClickListener( new View.OnClickListener() 
	        {
				@Override
				public void onClick( View v ) 
				{
					// The launching intent is reused as the result, so the caller gets back its
					// own extras with the three result keys added.
					final Activity activity = (Activity)v.getContext();
					final int selected = spinner.getSelectedItemPosition();
					intent.putExtra("com.aldevex.mlsonline.EXTRA_SELECTED_INDEX", selected);
					// EXTRA_SELECTED_VALUE, an int on the way in, is replaced by the selected
					// string from the same array that backs the adapter.
					intent.putExtra("com.aldevex.mlsonline.EXTRA_SELECTED_VALUE", loadedValues[selected]);
					intent.putExtra("com.aldevex.mlsonline.EXTRA_FIELD_NAME", fieldName);
					setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			} );
        }
        else
        {
	    	setResult(Activity.RESULT_CANCELED, this.getIntent());
	    	finish();
        }
    }	

}
