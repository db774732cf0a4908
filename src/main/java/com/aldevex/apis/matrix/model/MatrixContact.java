/*
 * Holds one contact record (id, name, email, three phone numbers, saved searches and auto-email
 * key/value pairs) and exposes it through the IMraContact getters and setters. Cart, favorites and
 * possibilities lists are set from outside. The id is stored as an int but read and written as a
 * decimal string. As a Parcelable, writeToParcel and the private Parcel constructor move the same
 * fields in the same order, and CREATOR calls that constructor to rebuild an instance.
 */
package com.aldevex.apis.matrix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.models.BaseModel;
import com.aldevex.models.SavedSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MatrixContact extends BaseModel implements Parcelable, IMraContact
{
    /**
     * Kept as an int; getId, getContactId and setId convert to and from its decimal string form.
     */
    private int                    mId;
    private String                 mFirstName;
    private String                 mLastName;
    private String                 mEmailAddress;
    private String                 mPrimaryPhone;
    private String                 mCellPhone;
    private String                 mOfficePhone;
    
    /**
     * The constructors always set this to a list, but setSavedSearches can replace it with any
     * list the caller passes.
     */
    private ArrayList<SavedSearch> mSavedSearches;
    /**
     * Stored as an array; getObjects copies it into a new list and writeToParcel wraps it in one.
     */
    private MraKeyValue[]          mAutoEmails;
    
    /**
     * These three start null and are filled only through their setters. They are not written to
     * the parcel, so a copy rebuilt from a Parcel has them null again, and the count methods treat
     * null as 0.
     */
    private ArrayList<String> mFavorites;
    private ArrayList<String> mCart;
    private ArrayList<String> mPossibilities;

    /**
     * Delegates with empty saved-search and auto-email arrays, so both collections start empty
     * rather than null.
     */
    public MatrixContact(int id, String firstName, String lastName, String emailAddress, String primaryPhone)
    {
        this(id, firstName, lastName, emailAddress, primaryPhone, new SavedSearch[0], new MraKeyValue[0]);
    }
    
    public MatrixContact(int id, String firstName, String lastName, String emailAddress, String primaryPhone, SavedSearch[] savedSearches, MraKeyValue[] autoEmails)
    {
        // Leaves the cell and office phones null.
        this(id, firstName, lastName, emailAddress, primaryPhone, null, null, savedSearches, autoEmails);
    }

    public MatrixContact(int id, String firstName, String lastName, String emailAddress, String primaryPhone, String cellPhone, String officePhone, SavedSearch[] savedSearches, MraKeyValue[] autoEmails)
    {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mEmailAddress = emailAddress;
        mPrimaryPhone = primaryPhone;
        mCellPhone = cellPhone;
        mOfficePhone = officePhone;
        
        mSavedSearches = new ArrayList<SavedSearch>();
        
        // Copies the elements into a new list, so later changes to the caller's array do not show
        // up here; savedSearches must not be null because Collections.addAll iterates over it.
        Collections.addAll(mSavedSearches, savedSearches);
        
        // The array is kept as given, not copied.
        mAutoEmails = autoEmails;
    }
    
    @Override
    public String getId()
    {
        // For an id of 42 this returns "42".
        return Integer.toString(mId);
    }
    
    public String getContactId()
    {
        // Gives the same string as getId.
        return Integer.toString(mId);
    }
    
    @Override
    public String getDisplayName()
    {
        // Joins the first and last names with a single space before title-casing the pair.
        return ApiRouter.toTitleCase(mFirstName + " " + mLastName);
    }
    
    @Override
    public String getFirstName()
    {
        return mFirstName;
    }
    
    @Override
    public String getLastName()
    {
        return mLastName;
    }
    
    @Override
    public String getEmailAddress()
    {
        return mEmailAddress;
    }
    
    @Override
    public String getPrimaryPhone()
    {
        return mPrimaryPhone;
    }
    
    @Override
    public String getOfficePhone()
    {
        return mOfficePhone;
    }
    
    @Override
    public String getCellPhone()
    {
        return mCellPhone;
    }
    
    @Override
    public ArrayList<?> getObjects(IMraContact.Type t)
    {
        // Only Type.AutoEmails has data here, and every other type returns null. The returned list
        // is a new copy, so adding to it does not change mAutoEmails.
        ArrayList<?> result;
        
        switch(t)
        {
            case AutoEmails:
                result = new ArrayList<MraKeyValue>();
                
                ((ArrayList<MraKeyValue>)result).addAll(Arrays.asList(mAutoEmails));
                
                break;

            default:
                result = null;
                
                break;
        }
        
        return result;
    }

    @Override
    public ArrayList<SavedSearch> getSavedSearches()
    {
        // Returns the live list, so a caller that changes it changes this contact.
        return mSavedSearches;
    }

    @Override
    public ArrayList<String> getCart()
    {
        return mCart;
    }
    
    @Override
    public ArrayList<String> getRejected()
    {
        // Rejected and recommended items are not stored: each call returns a fresh empty list, and
        // the matching setters ignore their input.
        return new ArrayList<String>();
    }

    @Override
    public ArrayList<String> getFavorites()
    {
        return mFavorites;
    }

    @Override
    public ArrayList<String> getRecommended()
    {
        return new ArrayList<String>();
    }
    
    @Override
    public ArrayList<String> getPossibilities()
    {
        return mPossibilities;
    }
    
    @Override
    public int getCartCount()
    {
        return mCart != null ? mCart.size() : 0;
    }
    
    @Override
    public int getFavoritesCount()
    {
        return mFavorites != null ? mFavorites.size() : 0;
    }

    @Override
    public int getPossibilitiesCount()
    {
        return mPossibilities != null ? mPossibilities.size() : 0;
    }
    
    public void setId(String id)
    {
        // Integer.parseInt throws NumberFormatException for text such as "abc" or a value outside
        // the int range, which leaves mId unchanged.
        mId = Integer.parseInt(id);
    }

    public void setFirstName(String firstName)
    {
        mFirstName = firstName;
    }
    
    public void setLastName(String lastName)
    {
        mLastName = lastName;
    }

    public void setEmailAddress(String emailAddress)
    {
        mEmailAddress = emailAddress;
    }
    
    public void setPrimaryPhone(String primaryPhone)
    {
        mPrimaryPhone = primaryPhone;
    }
    
    public void setOfficePhone(String officePhone)
    {
        mOfficePhone = officePhone;
    }

    
    public void setCellPhone(String cellPhone)
    {
        mCellPhone = cellPhone;
    }
    
    @Override
    public void setCart(ArrayList<String> cart)
    {
        mCart = cart;
    }
    
    public void setRejected(ArrayList<String> rejected)
    {
        // unsupported in this model
    }
    
    @Override
    public void setFavorites(ArrayList<String> favorites)
    {
        mFavorites = favorites;
    }
    
    public void setRecommended(ArrayList<String> recommended)
    {
        // unsupported in this model
    }
    
    @Override
    public void setPossibilities(ArrayList<String> possibilities)
    {
        mPossibilities = possibilities;
    }

    @Override
    public void setSavedSearches(ArrayList<SavedSearch> searches)
    {
        mSavedSearches = searches;
    }

    /**
     * Rebuilds instances through the private Parcel constructor; newArray only allocates an array
     * of nulls of the requested size.
     */
    public static final Parcelable.Creator<MatrixContact> CREATOR = new Parcelable.Creator<MatrixContact>() 
    {
        @Override
        public MatrixContact createFromParcel(Parcel in)
        {
            return new MatrixContact(in);
        }

        @Override
        public MatrixContact[] newArray(int size)
        {
            return new MatrixContact[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving or adding a field on one
     * side but not the other misaligns every later read.
     */
    private MatrixContact(Parcel in)
    {
        mId = in.readInt();
        mFirstName = in.readString();
        mLastName = in.readString();
        mEmailAddress = in.readString();
        mPrimaryPhone = in.readString();
        mCellPhone = in.readString();
        mOfficePhone = in.readString();
        
        ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
        ArrayList<MraKeyValue> keyValues = new ArrayList<MraKeyValue>();
        
        // readTypedList fills the given lists, using each CREATOR to rebuild the elements; saved
        // searches must come before auto emails to match the write order.
        in.readTypedList(searches, SavedSearch.CREATOR);
        in.readTypedList(keyValues, MraKeyValue.CREATOR);
        
        mSavedSearches = searches;
        // Turns the list back into the array form the other constructors store.
        mAutoEmails = keyValues.toArray(new MraKeyValue[keyValues.size()]);
    }
    
    @Override
    public int describeContents()
    {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mEmailAddress);
        dest.writeString(mPrimaryPhone);
        dest.writeString(mCellPhone);
        dest.writeString(mOfficePhone);
        
        dest.writeTypedList(mSavedSearches);
        // writeTypedList takes a List, so the array is wrapped in a new ArrayList first.
        dest.writeTypedList(new ArrayList<MraKeyValue>(Arrays.asList(mAutoEmails)));
    }
}
