/*
 * Builds a registration dialog whose input rows come from a brand configuration list of field
 * bundles, then validates what the user entered and posts it in the background to a configured
 * registration URL. createContentView builds the rows and keys each one by its URL parameter in
 * fieldViews, and option choices in selectedOptions. register then builds the parameter map and
 * either shows a terms dialog first or starts RegisterTask at once; the terms callbacks resume
 * through prepareAndSubmit. On a successful response the task stores credentials in the
 * "APP_PREFS" preferences and in Session, then shows a follow-up dialog or reports success to the
 * listener. registrationParams, termsAccepted and termsCheckBox carry state between these steps,
 * so parameters can only be built after the rows exist.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.favorites.Session;
import com.aldevex.http.LocationHeaderHttpApi;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Implements TermsOfUseListener so the terms dialog's onAgree and onCancel callbacks can resume
 * submission from this fragment.
 */
public class RegistrationDialogFragment extends BaseDialogFragment
        implements TermsOfUseDialogFragment.TermsOfUseListener {

    protected View contentView;
    protected DisplayMetrics displayMetrics;
    protected CheckBox termsCheckBox;
    /**
     * Filled by register or prepareAndSubmit; a non-null value means validation already passed, so
     * prepareAndSubmit reuses it instead of rebuilding. RegisterTask receives this same map and
     * adds "agentId" to it on success.
     */
    protected HashMap<String, String> registrationParams;
    protected RegistrationListener listener;
    /**
     * Maps each field's URL parameter to the view shown for it: an EditText for typed input or a
     * TextView label for option lists. buildRegistrationParams reads values back through this map,
     * so a configured field with no entry here is skipped.
     */
    protected HashMap<String, TextView> fieldViews = new HashMap<String, TextView>();
    /**
     * Current choice per option-list parameter, seeded from the list's first pre-selected index
     * and replaced by setOptionSelection.
     */
    protected HashMap<String, OptionItem> selectedOptions = new HashMap<String, OptionItem>();
    /**
     * Assigned by showTermsDialog and written to saved state under "shown_dialog", which lets
     * createContentView reopen the terms dialog after the fragment is recreated.
     */
    protected String shownDialogTag;
    /**
     * Becomes true only through onAgree; it decides the "termsofuse" value in prepareAndSubmit and
     * gates the finished alert and the vow dialog after success.
     */
    protected boolean termsAccepted = false;
    /**
     * When true, an unchecked terms check box makes buildRegistrationParams show a warning and
     * return null.
     */
    protected boolean requireTermsCheck = false;

    /**
     * Cancellation is reported from the cancel button, from dialog cancel and from an "activated"
     * alert; success is reported from completeRegistration or when the vow dialog is dismissed.
     */
    public static interface RegistrationListener {
        public void onRegistrationCancelled();
        public void onRegistrationSuccessful();
    }

    public void setRequireTermsCheck(boolean require) {
        requireTermsCheck = require;
    }

    public void setRegistrationListener(RegistrationListener l) {
        listener = l;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.register, container, false);
        displayMetrics = new DisplayMetrics();
        // The metrics must be filled before addRegistrationFields runs, because createFieldGroup
        // uses their density to turn 2dp row margins into pixels.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final String dialogTitle = getDialogTitle();
        // A non-empty title from getDialogTitle hides the layout's header view; a null or empty
        // title leaves it visible.
        if (!TextUtils.isEmpty(dialogTitle)) {
            View header = contentView.findViewById(R.id.header);
            if (header != null) {
                header.setVisibility(View.GONE);
            }
        }

        BrandConfig brandConfig = BrandConfig.getInstance();

        if (brandConfig.getBoolean("mraUseBrandedAgentForColor")) {
            applyBrandedColors(brandConfig, contentView);
        }

        // Rows are added only when the brand config supplies a field list; without one the form
        // has no dynamic rows and only the fixed parameters are sent.
        ArrayList<Bundle> fieldList = brandConfig.getBundleList("mraUserRegistrationFieldList");
        if (fieldList != null) {
            addRegistrationFields(fieldList, contentView);
        }

        // The check box is wired only in this mode; in the other mode termsCheckBox stays null and
        // "termsofuse" is set later by prepareAndSubmit from the dialog result.
        if (!brandConfig.getBoolean("mraVowTermsWithOutCheckBox")) {
            setupTermsCheckbox(brandConfig, contentView);
        }

        Button cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRegistration();
            }
        });

        Button registerButton = (Button) contentView.findViewById(R.id.btn_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        // If the terms dialog was open when state was saved, a fresh one is shown now, since the
        // tag is all that survives recreation.
        if (savedInstanceState != null) {
            String dialogTag = savedInstanceState.getString("shown_dialog");
            if (TermsOfUseDialogFragment.class.getSimpleName().equalsIgnoreCase(dialogTag)) {
                showTermsDialog();
            }
        }

        return contentView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or outside-tap cancellation of this dialog; the no-argument onCancel further down
        // is the terms dialog's callback instead.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onRegistrationCancelled();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (shownDialogTag != null) {
            outState.putString("shown_dialog", shownDialogTag);
        }
    }

    /**
     * Colors come from hex strings in the "APP_PREFS" preferences. Any exception, such as a
     * malformed color string, is swallowed. If the header color parses but the text color does
     * not, the background change stays applied.
     */
    protected void applyBrandedColors(BrandConfig brandConfig, View v) {
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);

            TextView title = (TextView) v.findViewById(R.id.register_title);
            String color = prefs.getString("agentHeaderColor", null);
            if (color != null) {
                title.setBackgroundColor(Color.parseColor(color));
            }
            color = prefs.getString("agentTextColor", null);
            if (color != null) {
                title.setTextColor(Color.parseColor(color));
            }
        } catch (Exception e) { } // Do nothing, no changes made
    }

    /**
     * Each bundle with a "urlParameter" becomes a horizontal row holding a label plus either an
     * option label or an EditText. View ids are the bundle's 1-based list position so saved text
     * can be restored; skipped bundles still use up a position. For example, three bundles whose
     * middle one lacks a parameter produce rows with ids 1 and 3.
     */
    protected void addRegistrationFields(ArrayList<Bundle> fields, View v) {
        ViewGroup fieldsView = (ViewGroup) v.findViewById(R.id.registration_fields);
        TextView tv = null;
        boolean firstItem = false, lastItem = false;

        for (int i = 0; i < fields.size(); i++) {
            Bundle field = fields.get(i);
            final String paramName = field.getString("urlParameter");
            if (paramName == null) {
                continue;
            }
            // First and last are judged from the raw list index, so if the first or last bundle is
            // skipped, no row receives the top or bottom background.
            firstItem = (i == 0);
            lastItem = (i == fields.size() - 1);

            ViewGroup fieldRow = createFieldGroup(firstItem, lastItem);
            fieldsView.addView(fieldRow);

            ///////// Label
            final String label = field.getString("displayName");
            TextView labelView = createLabelView(label);
            fieldRow.addView(labelView);

            ///////// Input
            OptionList optionList = (OptionList) field.getParcelable("optionList");
            if (optionList != null) {
                tv = createOptionLabel(i + 1);
                fieldRow.addView(tv);

                // Only the first pre-selected index is used; an empty array leaves the label blank
                // and adds no entry to selectedOptions.
                int[] selectedIndexes = optionList.getPreSelectedIndexes();
                if (selectedIndexes.length > 0) {
                    OptionItem item = optionList.getOptionItemByIndex(selectedIndexes[0]);
                    if (item != null) {
                        tv.setText(item.getLabel());
                        selectedOptions.put(paramName, item);
                    }
                }

                final OptionList finalOptionList = optionList;
                // Tapping opens an OptionSelectDialogFragment from the application's factory,
                // titled with the selection prompt plus the field label and preselected with the
                // current choice. The result comes back through setOptionSelection under this
                // row's parameter; if the factory returns null, the tap does nothing.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseApplication app = BaseApplication.getInstance();
                        String tag = OptionSelectDialogFragment.class.getSimpleName();
                        OptionSelectDialogFragment fragment = (OptionSelectDialogFragment) app.createFragment(tag);
                        if (fragment != null) {
                            fragment.setDialogTitle(getString(R.string.register_selection_dialog_title)
                                + " " + label);
                            fragment.setOptionList(finalOptionList);
                            if (selectedOptions.containsKey(paramName)) {
                                fragment.setSelectedItem(selectedOptions.get(paramName));
                            }
                            fragment.setListener(new OptionSelectDialogFragment.OnOptionsSelectedListener() {
                                @Override
                                public void onOptionsSelected(
                                        OptionSelectDialogFragment fragment, List<OptionItem> options) {
                                    setOptionSelection(paramName, options);
                                }
                            });
                            fragment.show(getFragmentManager(), tag);
                        }
                    }
                });
            } else {
                tv = createInputField(null, i + 1);
                fieldRow.addView(tv);

                final String inputType = field.getString("inputType");
                final String autoCorrect = field.getString("autoCorrectType");
                final String capType = field.getString("capType");
                // Starts from the EditText's existing input type and lets applyInputType add or
                // clear flags, so bits the widget already has are kept unless cleared there.
                int it = tv.getInputType();
                it = applyInputType(it, inputType, autoCorrect, capType);
                tv.setInputType(it);

                String hint = field.getString("placeholderText");
                if (hint != null) {
                    tv.setHint(hint);
                }

                // The IME action changes only when a return key type is configured;
                // applyImeOptions needs a non-null string.
                String returnKey = field.getString("returnKeyType");
                if (returnKey != null) {
                    int options = tv.getImeOptions();
                    options = applyImeOptions(options, returnKey);
                    tv.setImeOptions(options);
                }
            }
            // Set for both kinds of row. A duplicate parameter name overwrites the earlier view,
            // so only the last row with that name is read back.
            fieldViews.put(paramName, tv);
        }
    }

    /**
     * Top and middle rows get a -2dp bottom margin so the next row's background overlaps them, and
     * the last row gets +2dp. With density 1.5 that is (int)3.0 = 3 px. A one-item list takes the
     * first branch, so it gets the top background and the negative margin.
     */
    protected ViewGroup createFieldGroup(boolean first, boolean last) {
        LinearLayout layout = new LinearLayout(getContext());

        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Width = Fill Parent (FP)
        // Height = Wrap Content (WC)
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        if (first) {
            layout.setBackgroundResource(R.drawable.grouped_list_top);
            params.setMargins(0, 0, 0, -(int)(2 * displayMetrics.density));
        } else if (last) {
            layout.setBackgroundResource(R.drawable.grouped_list_bottom);
            params.setMargins(0, 0, 0, (int)(2 * displayMetrics.density));
        } else {
            layout.setBackgroundResource(R.drawable.grouped_list_default);
            params.setMargins(0, 0, 0, -(int)(2 * displayMetrics.density));
        }

        layout.setLayoutParams(params);

        return layout;
    }

    /**
     * Fixed width and height from dimens, with right alignment, so labels line up against their
     * inputs; the font is applied only when text is present.
     */
    protected TextView createLabelView(String labelText) {
        Resources res = getResources();

        TextView tv = new TextView(getContext());
        tv.setWidth((int)res.getDimension(R.dimen.register_label_width));
        tv.setHeight((int)res.getDimension(R.dimen.register_item_height));
        tv.setTextColor(0xFF000000);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 0, (int) res.getDimension(R.dimen.register_label_margin_right), 0);
        tv.setLayoutParams(lp);

        if (labelText != null) {
            tv.setText(labelText);
            CalligraphyUtils.applyFontToTextView(getContext(), tv, CalligraphyConfig.get(), null);
        }

        return tv;
    }

    /**
     * Single-line, bold, transparent input that scrolls horizontally and ellipsizes at the end.
     * The id from the caller is required for setSaveEnabled to restore typed text after
     * recreation.
     */
    protected TextView createInputField(String text, int id) {
        Resources res = getResources();

        EditText field = new EditText(getContext());
        field.setHeight((int) res.getDimension(R.dimen.register_item_height));
        field.setTextColor(0xFF000000);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        field.setLayoutParams(lp);
        // A transparent background lets the row's grouped-list drawable show through.
        field.setBackgroundResource(android.R.color.transparent);
        field.setTypeface(null, Typeface.BOLD);
        field.setSingleLine();
        field.setHorizontallyScrolling(true);
        field.setEllipsize(TextUtils.TruncateAt.END);
        field.setId(id);
        field.setSaveEnabled(true);

        return field;
    }

    /**
     * Plain TextView used as the tap target for option fields. It mirrors the input styling but
     * adds a left margin and vertical centering and always gets the Calligraphy font.
     */
    protected TextView createOptionLabel(int id) {
        Resources res = getResources();
        TextView field = new TextView(getContext());
        field.setHeight((int)res.getDimension(R.dimen.register_item_height));
        field.setTextColor(0xff000000);
        field.setTextSize(res.getDimension(R.dimen.register_label_text_size));
        field.setBackgroundResource(android.R.color.transparent);
        field.setTypeface(null, Typeface.BOLD);
        field.setSingleLine();
        field.setHorizontallyScrolling(true);
        field.setEllipsize(TextUtils.TruncateAt.END);
        field.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins((int)res.getDimension(R.dimen.register_menu_left_margin), 0, 0, 0);
        field.setLayoutParams(lp);
        field.setId(id);
        field.setSaveEnabled(true);

        CalligraphyUtils.applyFontToTextView(getContext(), field, CalligraphyConfig.get(), null);

        return field;
    }

    /**
     * Class and variation bits are OR-ed into the given value, so an unknown type string leaves
     * them untouched. For example "email" with null autoCorrect and null capitalize adds
     * TYPE_CLASS_TEXT and the email variation, then clears auto-correct and all three
     * capitalization flags.
     */
    protected int applyInputType(int inputType, String type, String autoCorrect, String capitalize) {
        if (type == null || type.equalsIgnoreCase("default")) {
            inputType = inputType | InputType.TYPE_CLASS_TEXT;
        } else if (type.equalsIgnoreCase("email")) {
            inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if (type.equalsIgnoreCase("number")) {
            inputType = inputType | InputType.TYPE_CLASS_NUMBER;
        } else if (type.equalsIgnoreCase("name")) {
            inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        } else if (type.equalsIgnoreCase("password")) {
            inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (type.equalsIgnoreCase("phone")) {
            inputType = inputType | InputType.TYPE_CLASS_PHONE;
        }

        // Null means auto-correct off; strings other than "no" or "yes" leave the flag as it was.
        if (autoCorrect == null || autoCorrect.equalsIgnoreCase("no")) {
            inputType = inputType & ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        } else if (autoCorrect.equalsIgnoreCase("yes")) {
            inputType = inputType | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }

        // Null or "none" clears all capitalization flags, "words" and "sentences" add one flag
        // without clearing the others, and any other string changes nothing.
        if (capitalize == null || capitalize.equalsIgnoreCase("none")) {
            inputType = inputType & ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if (capitalize.equalsIgnoreCase("words")) {
            inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        } else if (capitalize.equalsIgnoreCase("sentences")) {
            inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }

        return inputType;
    }

    /**
     * Unrecognized return key names leave the options unchanged; the matching is case-insensitive.
     */
    protected int applyImeOptions(int imeOptions, String returnKey) {
        if (returnKey.equalsIgnoreCase("next")) {
            imeOptions = imeOptions | EditorInfo.IME_ACTION_NEXT;
        } else if (returnKey.equalsIgnoreCase("done")) {
            imeOptions = imeOptions | EditorInfo.IME_ACTION_DONE;
        } else if (returnKey.equalsIgnoreCase("search")) {
            imeOptions = imeOptions | EditorInfo.IME_ACTION_SEARCH;
        } else if (returnKey.equalsIgnoreCase("send")) {
            imeOptions = imeOptions | EditorInfo.IME_ACTION_SEND;
        }

        return imeOptions;
    }

    /**
     * Both views are looked up by resource name at runtime. If the layout has no
     * "vow_terms_checkbox" or it isn't a CheckBox, termsCheckBox stays null and no terms value or
     * check is applied in buildRegistrationParams.
     */
    protected void setupTermsCheckbox(BrandConfig brandConfig, View v) {
        final View checkboxView = v.findViewById(
                getResources().getIdentifier("vow_terms_checkbox",
                        "id", BaseApplication.getInstance().getPackageName())
        );
        if (checkboxView instanceof CheckBox) {
            termsCheckBox = (CheckBox)checkboxView;
        }

        // The check box row is made visible only on this path, which runs only when terms are
        // collected through the check box.
        final View layout = v.findViewById(R.id.terms_checkbox_layout);
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }

        final String termsUrl = brandConfig.getString("mraVowTermsUrl");
        if (!TextUtils.isEmpty(termsUrl)) {
            TextView tv = (TextView) v.findViewById(
                getResources().getIdentifier("vow_terms_link",
                        "id", BaseApplication.getInstance().getPackageName())
            );
            if (tv != null) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An anonymous WebFragment adds a "Close" button with no listener and
                        // loads the configured terms URL in an alert-style dialog.
                        WebFragment f = new WebFragment() {
                            @Override
                            protected void setupAlertDialog(AlertDialog.Builder builder) {
                                builder.setNeutralButton("Close", null);
                            }
                        };
                        f.setIsAlertDialog(true);
                        f.setDialogTitle("Terms of Use");
                        f.setLayoutId(R.layout.web);
                        f.setUrl(termsUrl);
                        f.setHideHeader(true);
                        f.show(getFragmentManager(), "terms_of_use");
                    }
                });
            }
        }
    }

    /**
     * A null result means an alert has already been shown, so nothing else happens. The analytics
     * event is logged once validation passes, before any terms dialog. With terms required,
     * submission continues later in onAgree or onCancel.
     */
    protected void register() {
        registrationParams = buildRegistrationParams();
        if (registrationParams == null) return;

        FlurryAgent.logEvent("RegisteredForSearchAccount");

        BrandConfig brandConfig = BrandConfig.getInstance();
        if (brandConfig.getBoolean("mraRequireTermsOnRegistration")) {
            showTermsDialog();
        } else {
            executeRegistration();
        }
    }

    /**
     * Returns a new map, or null after showing exactly one alert. Checks run in a fixed order:
     * terms check box, each configured field in list order (stopping and focusing the first
     * failing field), password match, then the phone requirement. The user and agent ids from
     * preferences are added last.
     */
    private HashMap<String, String> buildRegistrationParams() {
        HashMap<String, String> params = null;
        BrandConfig brandConfig = BrandConfig.getInstance();
        SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);

        params = new HashMap<String, String>();
        params.put("app", "android");
        params.put("market", String.valueOf(brandConfig.getInt("mraMarketNumber")));

        // With no check box, no "termsofuse" is added here.
        if (termsCheckBox != null) {
            if (requireTermsCheck && !termsCheckBox.isChecked()) {
                showAlertById(R.string.warning, R.string.registration_terms_agree_message);
                return null;
            }
            params.put("termsofuse", (termsCheckBox.isChecked() ? "1" : "0"));
        }

        String password = null;
        String passwordRepeat = null;
        boolean atLeastOnePhone = false;

        ArrayList<Bundle> fieldList = brandConfig.getBundleList("mraUserRegistrationFieldList");
        if (fieldList == null) {
            fieldList = new ArrayList<Bundle>();
        }

        // Iterates the config list rather than fieldViews so each value is checked against its own
        // bundle's validation rules and option list; fields that have no view are skipped.
        for (Bundle field: fieldList) {
            final String paramName = field.getString("urlParameter");
            TextView view = fieldViews.get(paramName);
            if (view != null) {
                String value;
                OptionList optionList = (OptionList) field.getParcelable("optionList");
                // An option row with no recorded selection falls through to the label's text,
                // which stays empty until a choice is made.
                if (optionList != null && selectedOptions.containsKey(paramName)) {
                    OptionItem item = selectedOptions.get(paramName);
                    value = (item != null) ? item.getValue() : "";
                } else {
                    value = view.getText().toString().trim();
                }
                if (!validateField(field, value)) {
                    view.requestFocus();
                    return null;
                }
                // "password_repeat" is kept only for comparison and never sent. Any parameter
                // ending in "phone" with a non-empty value satisfies the phone requirement; the
                // suffix match is case-sensitive.
                if (paramName.equalsIgnoreCase("password")) {
                    password = value;
                } else if (paramName.equalsIgnoreCase("password_repeat")) {
                    passwordRepeat = value;
                } else if (paramName.endsWith("phone") && value.length() > 0) {
                    atLeastOnePhone = true;
                }
                if (value != null && !paramName.equalsIgnoreCase("password_repeat")) {
                    params.put(paramName, value);
                }
            }
        }

        // The comparison runs only when a "password" field exists. A repeat field that is missing
        // leaves passwordRepeat null, which never equals the password and so triggers the mismatch
        // alert.
        if (password != null && !password.equals(passwordRepeat)) {
            showAlertById(R.string.warning, R.string.passwords_do_not_match);
            return null;
        }

        if (brandConfig.getBoolean("mraRequireRegistrationPhone") && !atLeastOnePhone) {
            showAlertById(R.string.warning, R.string.missing_phone);
            return null;
        }

        // The stored user id is sent even when empty, because the default is "".
        if (brandConfig.getBoolean("mraPromptForName")) {
            String userId = prefs.getString("userId", "");
            Log.d("RegisterActivity", "userId is: " + userId);
            params.put("user_id", userId);
        }

        // The agent id is sent only when a non-empty one is stored.
        String agentId = prefs.getString("agentId", "");
        if (agentId != null && !agentId.equals("")) {
            params.put("agent_id", agentId);
        }

        return params;
    }

    /**
     * Format checks run only on non-empty values, so an empty optional field passes; unknown
     * "validationRoutine" names skip the format check. A missing "minValueLength" reads as 0 and
     * disables the length check. Example: minimum 1 with an empty value skips format, fails 0 >=
     * 1, and shows the missing-field alert ending with the label. The length check runs only after
     * the format passes, so at most one alert appears.
     */
    protected boolean validateField(Bundle field, String value) {
        final String label = field.getString("displayName");
        String rx = field.getString("validationRoutine");
        boolean successful = true;
        if (value.length() > 0 && rx != null) {
            if ("email".equalsIgnoreCase(rx)) {
                successful = isValidEmail(value);
                if (!successful) {
                    showAlertById(R.string.error, R.string.invalid_email_address);
                }
            } else if ("password".equalsIgnoreCase(rx)) {
                successful = isValidPassword(value);
                if (!successful) {
                    showAlertById(R.string.error, R.string.invalid_password);
                }
            } else if ("phone".equalsIgnoreCase(rx)) {
                successful = isValidPhone(value);
                if (!successful) {
                    showAlertById(R.string.error, R.string.invalid_phone);
                }
            } else if ("zipcode".equalsIgnoreCase(rx)) {
                successful = isValidZipCode(value);
                if (!successful) {
                    showAlertById(R.string.error, R.string.invalid_zip_code);
                }
            }
        }

        int minLen = field.getInt("minValueLength");
        if (successful && minLen > 0) {
            successful = (value.length() >= minLen);
            if (!successful) {
                String message = getString(R.string.missing_register_field) + " " + label;
                showAlert(R.string.error, message);
            }
        }

        return successful;
    }

    protected boolean isValidEmail(String value) {
        Pattern pattern = Pattern.compile(".{1,}@.*\\..{2,}");
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Only 6 to 25 ASCII letters or digits are accepted; any space or symbol fails, for example
     * "pass word".
     */
    protected boolean isValidPassword(String value) {
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]{6,25}");
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Only the check uses the stripped digits; the value as typed is what gets sent. "(555)
     * 123-4567" becomes "5551234567" and passes, while an 11-digit number with a leading 1 fails.
     */
    protected boolean isValidPhone(String value) {
        // Remove any characters that are not digits
        value = value.replaceAll("[^\\d]", "");

        Pattern pattern = Pattern.compile("[0-9]{10}");
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Exactly five digits, so a ZIP+4 value like "12345-6789" fails.
     */
    protected boolean isValidZipCode(String value) {
        Pattern pattern = Pattern.compile("[0-9]{5}");
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Sends whatever registrationParams holds, so callers must fill it first; each call starts a
     * new task.
     */
    protected void executeRegistration() {
        RegisterTask task = new RegisterTask();
        task.execute(registrationParams);
    }

    /**
     * Called from performRegistration on the background thread. The email comes from
     * "email_address" or else "email_address_1", and the username falls back to the email. The
     * name uses "fullname", else a "first_name"/"last_name" pair, else "fname"/"name"; both parts
     * must exist, for example "A" and "B" give "A B".
     */
    protected void saveCredentials(HashMap<String, String> params) {
        SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String email = params.get("email_address");
        if (email == null) {
            email = params.get("email_address_1");
        }
        if (email != null) {
            Session.CredentialField.EMAIL.setValue(email);
            editor.putString("email", email);
        }

        String username = params.get("username");
        if (username != null) {
            editor.putString("username", username);
            Session.CredentialField.USERNAME.setValue(username);
        } else {
            if (email != null) {
                Session.CredentialField.USERNAME.setValue(email);
                editor.putString("username", email);
            }
        }

        String password = params.get("password");
        if (password != null) {
            editor.putString("password", password);
            Session.CredentialField.PASSWORD.setValue(password);
        }

        String fullname = params.get("fullname");
        if (fullname == null) {
            String first = params.get("first_name");
            String last = params.get("last_name");
            if (first == null || last == null) {
                first = params.get("fname");
                last = params.get("name");
            }
            if (first != null && last != null) {
                editor.putString("firstName", first);
                editor.putString("lasstName", last);
                fullname = first + " " + last;
            }
        }
        if (fullname != null) {
            editor.putString("fullname", fullname);
        }

        // "agentId" is the key performRegistration adds from the server response, not a form
        // field.
        String agentId = params.get("agentId");
        if (agentId != null) {
            editor.putString("agentId", agentId);
        }

        // Registration counts as a login unless the brand requires a manual login.
        final String loggedIn = "loggedIn";
        if (!BrandConfig.getInstance().getBoolean("mraRequireManualLogin")) {
            editor.putBoolean(loggedIn, true);
        } else {
            editor.putBoolean(loggedIn, false);
        }

        // apply writes the preferences asynchronously, so readers on the UI thread see the
        // in-memory values right away.
        editor.apply();
    }

    /**
     * The "account active" alert appears only when it is configured and terms were accepted
     * through the dialog; otherwise registration completes at once. Its OK button completes
     * registration.
     */
    protected void finishRegistration() {
        BrandConfig brandConfig = BrandConfig.getInstance();
        if (!brandConfig.getBoolean("mraShowRegistrationFinishedAlert") || !termsAccepted) {
            completeRegistration();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.active_account_title));
        builder.setMessage(R.string.active_account_message);
        builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                completeRegistration();
            }
        });
        builder.show();
    }

    /**
     * Success is reported first, then the fragment dismisses itself only when isAlertDialog is
     * true.
     */
    protected void completeRegistration() {
        if (listener != null) {
            listener.onRegistrationSuccessful();
        }

        if (isAlertDialog()) {
            dismiss();
        }
    }

    protected void cancelRegistration() {
        if (listener != null) {
            listener.onRegistrationCancelled();
        }

        if (isAlertDialog()) {
            dismiss();
        }
    }

    /**
     * On dismissal, success is reported and this fragment is dismissed only when a listener exists
     * and manual login isn't required; otherwise this path sends no success callback and leaves
     * the form open.
     */
    protected void showVowDialog() {
        BaseApplication app = BaseApplication.getInstance();
        String tag = VowDialogFragment.class.getSimpleName();
        VowDialogFragment fragment = (VowDialogFragment) app.createFragment(tag);
        if (fragment != null) {
            fragment.setNextStepsFirst(true);
            fragment.setDialogTitle(getString(R.string.vow_email_sent_message));
            fragment.setListener(new VowDialogFragment.VowDialogListener() {
                @Override
                public void onVowRegistered() {
                    // Do nothing
                }

                @Override
                public void onDismissed() {
                    if (listener != null && !BrandConfig.getInstance().getBoolean("mraRequireManualLogin")) {
                        listener.onRegistrationSuccessful();
                        dismiss();
                    }
                }
            });
            fragment.setIsAlertDialog(true);
            fragment.show(getFragmentManager(), tag);
        }
    }

    /**
     * The tag is stored before the fragment is created so onSaveInstanceState can record it; this
     * fragment becomes the listener for the agree and cancel results.
     */
    protected void showTermsDialog() {
        BaseApplication app = BaseApplication.getInstance();
        shownDialogTag = TermsOfUseDialogFragment.class.getSimpleName();
        TermsOfUseDialogFragment fragment = (TermsOfUseDialogFragment) app.createFragment(shownDialogTag);
        if (fragment != null) {
            fragment.setListener(this);
            fragment.setIsAlertDialog(true);
            fragment.setDialogTitle(getString(R.string.terms_of_use));
            fragment.show(getFragmentManager(), shownDialogTag);
        }
    }

    protected void showAlertById(int titleId, int messageId) {
        showAlert(titleId, getString(messageId));
    }

    /**
     * A message containing "activated" switches the title to the activate string, and its OK
     * button cancels registration. Nothing is shown while the activity is finishing.
     */
    protected void showAlert(int titleStringId, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        int titleId = titleStringId;
        if (!TextUtils.isEmpty(message) && message.contains("activated")) {
            titleId = R.string.activate;
        }
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!TextUtils.isEmpty(message) && message.contains("activated")) {
                    cancelRegistration();
                }
            }
        });
        if (!getActivity().isFinishing()) {
            try {
                builder.show();
            } catch (WindowManager.BadTokenException e) {
                // Ignore
            }
        }
    }

    /**
     * Only the first item of the list is used; a null name or a null or empty list is ignored and
     * the current choice stays.
     */
    protected void setOptionSelection(String fieldName, List<OptionItem> options) {
        if (fieldName == null || options == null || options.isEmpty()) {
            return;
        }
        OptionItem item = options.get(0);

        selectedOptions.put(fieldName, item);

        TextView tv = fieldViews.get(fieldName);
        if (tv != null) {
            tv.setText(item.getLabel());
        }
    }

    @Override
    public void onAgree() {
        termsAccepted = true;
        prepareAndSubmit();
    }

    @Override
    public void onCancel() {
        BrandConfig config = BrandConfig.getInstance();
        if (!config.getBoolean("mraVowTermsWithOutCheckBox")) {
            prepareAndSubmit();
        }
    }

    /**
     * Parameters are rebuilt when missing, for example after recreation reopened the terms dialog,
     * since registrationParams is not saved in state. The dialog result overrides any "termsofuse"
     * value taken from the check box.
     */
    protected void prepareAndSubmit() {
        if (registrationParams == null) {
            registrationParams = buildRegistrationParams();
            // Field validation failed and an alert is already shown
            if (registrationParams == null) {
                return;
            }
        }
        if (termsAccepted) {
            registrationParams.put("termsofuse", "1");
        } else {
            registrationParams.put("termsofuse", "0");
        }
        executeRegistration();
    }

    /**
     * A progress dialog is shown on the UI thread, the request runs in the background, and the
     * result is an error message or null for success.
     */
    public class RegisterTask extends AsyncTask<HashMap<String, String>, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getContext(), "",
                    getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            return performRegistration(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * Only the first map is used. It is turned into form pairs in HashMap key order, which is
         * unspecified. On success the server's agent id is added to that same map before
         * saveCredentials reads it. The error text comes from the server, or a generic message, or
         * a network message for IOException; other runtime exceptions are not caught here.
         */
        protected String performRegistration(HashMap<String, String>... params) {
            BrandConfig brandConfig = BrandConfig.getInstance();
            LocationHeaderHttpApi httpApi = new LocationHeaderHttpApi();
            String errorMessage = null;
            HashMap<String, String> parameters = params[0];
            try {
                // Add parameters
                NameValuePair[] formParams = new NameValuePair[parameters.size()];
                int i = 0;
                for (String paramName: parameters.keySet()) {
                    formParams[i] = new BasicNameValuePair(paramName, parameters.get(paramName));
                    i++;
                }

                String url = brandConfig.getString("mraUserRegistrationUrl");
                ResponseStatus status = httpApi.fetchWithLocation(url, formParams);
                if (status != null) {
                    if (status.getStatus() != null && status.getStatus().equals("success")) {
                        parameters.put("agentId", status.getAgentId());
                        saveCredentials(parameters);
                    } else {
                        errorMessage = (status.getError() != null) ? status.getError() :
                                getString(R.string.an_error_has_occurred);
                    }
                } else {
                    errorMessage = getString(R.string.an_error_has_occurred);
                }
            } catch (IOException ioe) {
                errorMessage = getString(R.string.network_problem);
                ioe.printStackTrace();
            } catch (AldeVexException me) {
                errorMessage = getString(R.string.an_error_has_occurred);
                me.printStackTrace();
            }

            return errorMessage;
        }

        /**
         * The progress dialog is dismissed before any branch. On success, the vow dialog is shown
         * when the check box is checked, or when the brand runs without the check box and terms
         * were accepted; otherwise finishRegistration decides.
         */
        protected void showResult(String errorMessage) {
            progressDialog.dismiss();
            if (errorMessage != null) {
                showAlert(R.string.error, errorMessage);
            } else {
                // Success
                if ((termsCheckBox != null && termsCheckBox.isChecked()) ||
                        (BrandConfig.getInstance().getBoolean("mraVowTermsWithOutCheckBox") && termsAccepted)) {
                    showVowDialog();
                } else {
                    finishRegistration();
                }
            }
        }
    }
}
