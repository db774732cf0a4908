/*
 * Provides a contact form with name, email and message fields, a submit button that passes the
 * three current texts to a ContactFormListener, and a reset button that empties them. The host
 * sets the header text and phone number shown beside the form through setContactText or
 * setPhoneNumber.
 */
package com.aldevex.views;

import com.aldevex.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;


public class ContactFormView extends RelativeLayout {
    private ContactFormListener listener;
    private EditText nameEntry;
    private EditText emailEntry;
    private EditText messageEntry;

	public ContactFormView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public ContactFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ContactFormView(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Called by each constructor; buttons missing from the layout are simply left unwired.
	 */
	private void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.contact_form, this, true);

        nameEntry = (EditText)findViewById(R.id.name_entry);
        emailEntry = (EditText)findViewById(R.id.email_address);
        messageEntry = (EditText)findViewById(R.id.message_text);

        View submitButton = findViewById(R.id.submit_button);
        if (submitButton != null) {
            submitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Texts are read at tap time rather than cached, and no validation happens
                        // here; a field missing from the layout yields "".
                        listener.onSubmit(
                                getFieldText(R.id.name_entry),
                                getFieldText(R.id.email_address),
                                getFieldText(R.id.message_text)
                        );
                    }
                }
            });
        }

        View resetButton = findViewById(R.id.reset_button);
        if (resetButton != null) {
            resetButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearForm();
                }
            });
        }
	}

    public void setContactFormListener(ContactFormListener listener) {
        this.listener = listener;
    }

    /**
     * Looks the field up by ID on each call and returns "" when the layout lacks it.
     */
    private String getFieldText(int fieldId) {
        EditText textField = (EditText)findViewById(fieldId);
        return textField != null ? textField.getText().toString() : "";
    }

    public void setPhoneNumber(String phoneNumber) {
        TextView phoneNumberView = (TextView)findViewById(R.id.phone_number);
        if (phoneNumberView != null) {
            phoneNumberView.setText(phoneNumber);
        }
    }

    /**
     * Sets the same phone view as setPhoneNumber, plus the header text.
     */
    public void setContactText(String headerText, String phoneNumber) {
        TextView headerTextView =  (TextView)findViewById(R.id.have_questions_text);
        if (headerTextView != null) {
            headerTextView.setText(headerText);
        }
        TextView phoneNumberView = (TextView)findViewById(R.id.phone_number);
        if (phoneNumberView != null) {
            phoneNumberView.setText(phoneNumber);
        }
    }

    /**
     * Clears email and message first, then name, leaving focus on the name field so the user can
     * start over.
     */
    public void clearForm() {
        if (emailEntry != null) {
            emailEntry.getText().clear();
        }
        if (messageEntry != null) {
            messageEntry.getText().clear();
        }
        if (nameEntry != null) {
            nameEntry.getText().clear();
            nameEntry.requestFocus();
        }
    }

    public interface ContactFormListener {
        /**
         * Called only when a listener is set; getFieldText makes every argument non-null.
         */
        void onSubmit(String name, String email, String message);
    }
}
