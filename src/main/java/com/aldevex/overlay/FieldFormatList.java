/*
 * Builds one display line for a property by running an ordered list of field descriptors against
 * an IHomeAnnotation and joining their non-empty results. Each FieldFormat reads a value by its
 * property name: known names use a typed getter, and other names are read according to the search
 * field type that BrandConfig gives for that name. The value is then run through the field's
 * format pattern or replaced by its default value. Fields are added with addFieldFormat before
 * format is called. The list and each field are Parcelable, and the field order survives the round
 * trip.
 */
package com.aldevex.overlay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SearchFieldType;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FieldFormatList implements Parcelable {
    /**
     * Field name whose text comes from the brand configuration rather than the property data, but
     * only when its configured type reaches the inner default branch.
     */
    protected static final String AGENCY_NAME = "AgencyName";

    /**
     * List order is output order; the capacity of 1 only sizes the first backing array.
     */
    List<FieldFormat> mFieldList = new ArrayList<FieldFormat>(1);

    public void addFieldFormat(String name, String prefix, String defaultValue, String separator) {
        mFieldList.add(new FieldFormat(name, prefix, defaultValue, separator));
    }

    /**
     * Names are compared with equals, so matching is exact and case-sensitive; an empty list
     * returns false.
     */
    public boolean containsField(String propertyName) {
        for (FieldFormat fieldFormat : mFieldList) {
            if (fieldFormat.mFieldName.equals(propertyName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the backing list itself, so a caller that changes it also changes what format
     * produces.
     */
    public List<FieldFormat> getFields() {
        return mFieldList;
    }


    /**
     * Format a field list, returning a concatenation of the results of
     * each field. A field's separator is placed before its text only when
     * some earlier field produced text.
     *
     * @param home The property data used in string formatting
     * @return The concatenated text of all non-empty fields
     */
    public String format(IHomeAnnotation home) {
        // Stays false until some field has produced text, so the first non-empty field never gets
        // its separator. Example: city "Austin" with no separator, then state "TX" with separator
        // ", " gives "Austin, TX"; if city is empty the result is just "TX".
        boolean separatorApplied = false;
        StringBuilder sb = new StringBuilder(100);

        for (FieldFormat fieldFormat : mFieldList) {
            String fieldText = fieldFormat.format(home);
            // A field that yields null or "" is skipped along with its separator.
            if (!TextUtils.isEmpty(fieldText)) {
                if (separatorApplied) {
                    // The separator belongs to the later field and goes between the earlier text
                    // and this field's text.
                    String separator = fieldFormat.getSeparator();
                    if (!TextUtils.isEmpty(separator)) {
                        sb.append(separator);
                    }
                }

                sb.append(fieldText);
                separatorApplied = true;
            }
        }

        return sb.toString();
    }


    /**
     * A single formatted field. Each field has a format to be applied to the
     * data, a default value used when the data is missing, and a separator
     * placed before it when it follows another field.
     */
    public static class FieldFormat implements Parcelable {
        private String mFieldName;
        private String mFieldFormat;
        private String mDefaultValue;
        private String mSeparator;


        public FieldFormat(String name, String prefix, String defaultValue, String separator) {
            mFieldName = name;
            mFieldFormat = prefix;
            mDefaultValue = defaultValue;
            mSeparator = separator;
        }


        public String getFieldName() {
            return mFieldName;
        }

        public String getFieldFormat() {
            return mFieldFormat;
        }

        public String getDefaultValue() {
            return mDefaultValue;
        }

        public String getSeparator() {
            return mSeparator;
        }


        /**
         * Create a formatted string for this field, using the current value from
         * the property annotation and this objects format.
         *
         * @param home The data to be formatted
         * @return The formatted field text, or null if this field has no name
         */
        public String format(IHomeAnnotation home) {
            // Despite its name this holds the field's output text; it stays null only when
            // mFieldName is empty.
            String fieldName = null;
            if (!TextUtils.isEmpty(mFieldName)) {
                BrandConfig config = BrandConfig.getInstance();
                // Known property names read a typed getter on the annotation; any other name falls
                // to the default branch.
                switch(PropertyField.fromString(this.mFieldName)) {
                    case MLS_ID:
                        // Integer ids go through the numeric formatter, so an id of 0 shows the
                        // default value when one is set.
                        fieldName = formatNumericField(home.getMlsId());
                        break;
                    case MLS:
                        fieldName = formatStringField(home.getMlsNumber());
                        break;
                    case PROPERTY_STATUS:
                        fieldName = formatStringField(home.getDisplayStatus());
                        break;
                    case PROPERTY_TYPE:
                        OptionItem pt = home.getPropertyType();
                        // A missing property type leaves the result null, which becomes "" below.
                        if (pt != null) {
                            fieldName = formatStringField(pt.getLabel());
                        }
                        break;
                    case ADDRESS:
                        fieldName = formatStringField(home.getAddress());
                        break;
                    case CITY:
                        fieldName = formatStringField(home.getCity());
                        break;
                    case STATE:
                        fieldName = formatStringField(home.getState());
                        break;
                    case ZIPCODE:
                        fieldName = formatStringField(home.getZipCode());
                        break;
                    case PRICE:
                        // Price arrives as a ready-made string, so its format is a String.format
                        // pattern, not a DecimalFormat one.
                        fieldName = formatStringField(home.getListingPriceAsString());
                        break;
                    case SQR_FOOTAGE:
                        fieldName = formatNumericField(home.getFinishedSquareFeet());
                        break;
                    case ACRES:
                        fieldName = formatNumericField(home.getAcres());
                        break;
                    case YEAR_BUILT:
                        fieldName = formatNumericField(home.getYearBuilt());
                        break;
                    case BEDROOMS:
                        fieldName = formatNumericField(home.getBedrooms());
                        break;
                    case BATHROOMS:
                        fieldName = formatNumericField(home.getBathrooms());
                        break;
                    case BROKER:
                        fieldName = formatStringField(home.getBroker());
                        break;
                    case STATUS:
                        fieldName = formatStringField(home.getStatus());
                        break;
                    case DATE:
                    // Both names read the listing date.
                    case LISTING_DATE:
                        fieldName = formatDateField(home.getListDate());
                        break;
                    default:
                        {
                            // The configured search field type decides how the extra value is read
                            // and rendered.
                            SearchFieldType fieldType = config.getFieldType(mFieldName);
                            switch(fieldType) {
                                case CHECKBOX:
                                    // An absent boolean gives no text, while a stored false gives
                                    // "no"; both words still pass through the field format.
                                    if (home.hasExtraBooleanField(mFieldName)) {
                                        if (home.getExtraBooleanField(mFieldName)) {
                                            fieldName = formatStringField("yes");
                                        } else {
                                            fieldName = formatStringField("no");
                                        }
                                    }
                                    break;
                                case DATE:
                                    // There is no presence check here; formatDateField turns a
                                    // null date into the default value.
                                    fieldName = formatDateField(home.getExtraDateField(mFieldName));
                                    break;
                                case MIN_RANGE:
                                case MAX_RANGE:
                                case MIN_MAX_RANGE:
                                    // Range values are stored as doubles. An absent value gives no
                                    // text, while a stored 0 gives the default value if one is
                                    // set.
                                    if (home.hasExtraDoubleField(mFieldName)) {
                                        fieldName = formatNumericField(home.getExtraDoubleField(mFieldName));
                                    }
                                    break;
                                case OPTION_LIST:
                                    List<String> optionList = home.getExtraStringField(mFieldName);
                                    if (optionList != null) {
                                        // Joins the options with ", ", so ["Pool", "Garage"]
                                        // becomes "Pool, Garage". An empty list yields "", which
                                        // formatStringField replaces with the default value.
                                        StringBuilder sb = new StringBuilder();
                                        for (String option : optionList) {
                                            if (sb.length() > 0) {
                                                sb.append(", ");
                                            }
                                            sb.append(option);
                                        }
                                        fieldName = formatStringField(sb.toString());
                                    }
                                    break;
                                default:
                                    // For any other type, nothing is read from the property. The
                                    // agency name comes from configuration; otherwise a non-empty
                                    // default, or else the format string itself, is used as
                                    // literal text. For example, format "Listed by" with no
                                    // default renders "Listed by".
                                    if (AGENCY_NAME.equals(mFieldName)) {
                                        fieldName = formatStringField(config.getString(AGENCY_NAME));
                                    } else if (!TextUtils.isEmpty(mDefaultValue)) {
                                        fieldName = mDefaultValue;
                                    } else {
                                        fieldName = mFieldFormat;
                                    }
                                    break;
                            }
                        }
                        break;
                }
                // Every branch that left null is normalised to "", so a named field never returns
                // null.
                if (fieldName == null) {
                    fieldName = "";
                }
            }
            return fieldName;
        }

        /**
         * Formatter for string fields.
         * @param value the string value to format
         * @return the formatted string value
         */
        private String formatStringField(String value) {
            // A non-empty value is used as the argument to String.format with the field format as
            // the pattern; for example, "Price: %s" with "$250,000" gives "Price: $250,000". An
            // empty or null value returns the default instead, and that default may itself be
            // null.
            if (!TextUtils.isEmpty(value)) {
                if (!TextUtils.isEmpty(mFieldFormat)) {
                    value = String.format(mFieldFormat, value);
                }
            } else {
                value = mDefaultValue;
            }
            return value;
        }

        /**
         * Standard string conversion for integer fields
         * @param value the integer value to format
         * @return the formatted value
         */
        private String formatNumericField(int value) {
            String textValue;
            // Zero counts as missing only when a default exists. An empty-string default still
            // applies, so 0 gives "", while a null default lets 0 be formatted like any other
            // number.
            if (value == 0 && mDefaultValue != null) {
                textValue = mDefaultValue;
            } else if (!TextUtils.isEmpty(mFieldFormat)) {
                // Here the field format is a DecimalFormat pattern; for example, "#,###" turns
                // 2450 into "2,450", using the default locale's grouping. A new formatter is built
                // on every call.
                DecimalFormat formatter = new DecimalFormat(mFieldFormat);
                textValue = formatter.format(value);
            } else {
                // With no pattern the plain decimal text is used, so 3 gives "3".
                textValue = String.valueOf(value);
            }
            return textValue;
        }

        /**
         * Standard string conversion for floating-point fields.
         * @param value the floating-point value to format
         * @return the formatted value
         */
        private String formatNumericField(double value) {
            String textValue;
            // Same rules as the int version; only an exact zero is treated as missing.
            if (value == 0 && mDefaultValue != null) {
                textValue = mDefaultValue;
            } else if (!TextUtils.isEmpty(mFieldFormat)) {
                DecimalFormat formatter = new DecimalFormat(mFieldFormat);
                textValue = formatter.format(value);
            } else {
                // String.valueOf on a double always keeps a fraction, so 2 gives "2.0"; a pattern
                // such as "0.#" is needed to print "2".
                textValue = String.valueOf(value);
            }
            return textValue;
        }

        /**
         * Standard formatter for date fields
         * @param value the date value to format
         * @return the formatted value
         */
        private String formatDateField(Date value) {
            String textValue;
            // A null date, or one at or before the epoch, counts as missing and yields the default
            // value.
            if (value != null && value.getTime() > 0) {
                // Uses the default locale's default date style; a non-empty field format then
                // wraps that text, as "Listed %s" would.
                DateFormat formatter = SimpleDateFormat.getDateInstance();
                textValue = formatter.format(value);
                if (!TextUtils.isEmpty(mFieldFormat)) {
                    textValue = String.format(mFieldFormat, textValue);
                }
            } else {
                textValue = mDefaultValue;
            }
            return textValue;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The four strings are written in a fixed order that readFieldFormat must read back in
            // the same order.
            dest.writeString(mFieldName);
            dest.writeString(mFieldFormat);
            dest.writeString(mDefaultValue);
            dest.writeString(mSeparator);
        }

        public static final Parcelable.Creator<FieldFormat> CREATOR = new Parcelable.Creator<FieldFormat>() {
            @Override
            public FieldFormat createFromParcel(Parcel source) {
                return readFieldFormat(source);
            }

            @Override
            public FieldFormat[] newArray(int size) {
                return createFieldFormatArray(size);
            }

            // Reads name, format, default and separator in the order writeToParcel wrote them.
            public FieldFormat readFieldFormat(Parcel source) {
                String name = source.readString();
                String format = source.readString();
                String defaultValue = source.readString();
                String separator = source.readString();
                return new FieldFormat(name, format, defaultValue, separator);
            }

            public FieldFormat[] createFieldFormatArray(int size) {
                return new FieldFormat[size];
            }

        };
    }

    //
    // Parcelable interface
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the element count and then each field through its own
        // writeToParcel.
        dest.writeTypedList(mFieldList);
    }

    public static final Parcelable.Creator<FieldFormatList> CREATOR = new Parcelable.Creator<FieldFormatList>() {
        @Override
        public FieldFormatList createFromParcel(Parcel source) {
            return readFieldFormatList(source);
        }

        @Override
        public FieldFormatList[] newArray(int size) {
            return createFieldFormatListArray(size);
        }

        public FieldFormatList readFieldFormatList(Parcel source) {
            FieldFormatList obj = new FieldFormatList();
            // Fills the new object's empty list in place with FieldFormat.CREATOR, keeping the
            // written order.
            source.readTypedList(obj.mFieldList, FieldFormat.CREATOR);
            return obj;
        }

        public FieldFormatList[] createFieldFormatListArray(int size) {
            return new FieldFormatList[size];
        }
    };

}
