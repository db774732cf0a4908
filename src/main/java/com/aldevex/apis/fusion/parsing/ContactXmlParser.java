/*
 * Turns XML responses into FusionContact objects with SAX. parseContact runs a detail handler that
 * sets a flag when a known element starts. When the next element ends, the handler stores the
 * buffered text in the shared contact or in outer-class lists, which are then merged into that
 * contact. parseContactList runs a list handler that builds one contact per CONTACT element from
 * its attributes, then sorts the result by name. Both parse methods reset the fields the handlers
 * write to, and both log parser and stream failures and return null instead of throwing them.
 */
package com.aldevex.apis.fusion.parsing;

import android.util.Log;

import com.aldevex.apis.fusion.FusionApi.XmlResponseHandler;
import com.aldevex.apis.fusion.exceptions.GeneralException;
import com.aldevex.apis.fusion.exceptions.LoginException;
import com.aldevex.apis.fusion.model.FusionContact;
import com.aldevex.models.SavedSearch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ContactXmlParser {

	private static final String TAG = ContactXmlParser.class.getSimpleName();
	
	/**
	 * As an inner class it writes straight into the outer parser's contact, savedSearches and
	 * category lists, so parseContact must create those before parsing.
	 */
	private class ContactDetailHandler extends XmlResponseHandler {
		
		boolean inFirstName;
		boolean inLastName;
		boolean inContactId;
		boolean inEmail;
		boolean inEmail2;
		boolean inEmail3;
		boolean inEmail4;
		boolean inPropertyId;
		boolean inSearchId;
		boolean inSearchName;
		boolean inSearch;
		boolean inHomePhone;
		boolean inWorkPhone;
		boolean inCellPhone;
		boolean inAddress;
		boolean inCity;
		boolean inState;
		boolean inZip;
		boolean inCountry;
		boolean inFavorite;
		boolean inPossibility;
		boolean inRecommended;
		boolean inRejected;
		
		// Successive Email elements fill the four email slots in order
		int emailIndex = 1;
		
		/**
		 * Gathers SEARCHID and SEARCHNAME values until a SEARCH end tag stores it, if either value
		 * is set, and starts a fresh one.
		 */
		SavedSearch currentSearch;
		
		/**
		 * Holds the character data received since the last end tag; endElement trims it and then
		 * clears it, so a value is whatever text came after the previous closing tag.
		 */
		StringBuilder text;
		
		public ContactDetailHandler() {
			super();
			inContactId = false;
			inLastName = false;
			inEmail4 = false;
			inPropertyId = false;
			inSearchId = false;
			inSearchName = false;
			inSearch = false;
			inRejected = false;
			currentSearch = new SavedSearch();
			text = new StringBuilder();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			if (qName.equalsIgnoreCase("SEARCH")) {
				inSearch = true;
			}
			
			if (qName.equalsIgnoreCase("SEARCHID")) {
				inSearchId = true;
			}

			if (qName.equalsIgnoreCase("SEARCHNAME")) {
				inSearchName = true;
			}
			
			if (qName.equalsIgnoreCase("ContactId")) {
				inContactId = true;
			}
			
			if (qName.equalsIgnoreCase("FirstName")) {
				inFirstName = true;
			}
			
			if (qName.equalsIgnoreCase("LastName")) {
				inLastName = true;
			}
			
			if (qName.equalsIgnoreCase("Phone")) {
				// Checks attribute values only, under any attribute name, so <Phone
				// type="WorkPhone"> and <Phone kind="WorkPhone"> both route to the work number.
				for (int i = 0; i < attributes.getLength(); i++) {
					if (attributes.getValue(i).equals("HomePhone")) {
						inHomePhone = true;
					}
					if (attributes.getValue(i).equals("WorkPhone")) {
						inWorkPhone = true;
					}
					if (attributes.getValue(i).equals("CellPhone")) {
						inCellPhone = true;
					}
				}
			}
			
			// The counter moves on for every Email element, so the first four fill the four email
			// slots in order; a fifth or later one sets no flag and its text is dropped.
			if (qName.equalsIgnoreCase("Email")) {
				if (emailIndex == 1) 
					inEmail = true;
				if (emailIndex == 2)
					inEmail2 = true;
				if (emailIndex == 3)
					inEmail3 = true;
				if (emailIndex == 4)
					inEmail4 = true;
				emailIndex ++;
			}
			
			if (qName.equalsIgnoreCase("Address"))
				inAddress = true;

			if (qName.equalsIgnoreCase("City"))
				inCity = true;

			if (qName.equalsIgnoreCase("State"))
				inState = true;
			
			if (qName.equalsIgnoreCase("Zip"))
				inZip = true;
			
			if (qName.equalsIgnoreCase("Country"))
				inCountry = true;
			
			if (qName.equalsIgnoreCase("Category")) {
				int length = attributes.getLength();
				for (int i = 0; i < length; i++) {
					// Only an attribute named exactly category, with one of these exact
					// case-sensitive values, decides which list the following PropertyID values
					// join.
					if (attributes.getQName(i).equals("category") &&
							attributes.getValue(i).equals("Favorite")) {
						inFavorite = true;
					}
					if (attributes.getQName(i).equals("category") &&
							attributes.getValue(i).equals("Possibility")) {
						inPossibility = true;
					}
					if (attributes.getQName(i).equals("category") &&
							attributes.getValue(i).equals("Recommend")) {
						inRecommended = true;
					}
					if (attributes.getQName(i).equals("category") &&
							attributes.getValue(i).equals("Reject")) {
						inRejected = true;
					}
				}
			}
			
			if (qName.equalsIgnoreCase("PropertyID")) {
				inPropertyId = true;
			}
		
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			
			// The flags decide where the value goes, not qName: a start tag sets a flag, and the
			// next end tag of any element stores the trimmed text and clears that flag.
			String val = text.toString().trim();
			
			if (inContactId) {
				contact.setId(val);
				inContactId = false;
			}
			
			if (inFirstName) {
				contact.setFirstName(val);
				inFirstName = false;
			}
			
			if (inLastName) {
				contact.setLastName(val);
				inLastName = false;
			}
			
			if (inHomePhone) {
				contact.setPrimaryPhone(val);
				inHomePhone = false;
			}
			
			if (inWorkPhone) {
				contact.setOfficePhone(val);
				inWorkPhone = false;
			}
			
			if (inCellPhone) {
				contact.setCellPhone(val);
				inCellPhone = false;
			}
			
			if (inEmail) {
				contact.setEmailAddress(val);
				inEmail = false;
			}
			
			if (inEmail2) {
				contact.setEmail2(val);
				inEmail2 = false;
			}
			
			if (inEmail3) {
				contact.setEmail3(val);
				inEmail3 = false;
			}
			
			if (inEmail4) {
				contact.setEmail4(val);
				inEmail4 = false;
			}
			
			if (inAddress) { 
				contact.setAddress(val);
				inAddress = false;
			}
			
			if (inCity) {
				contact.setCity(val);
				inCity = false;
			}
			
			if (inState) { 
				contact.setState(val);
				inState = false;
			}
			
			if (inZip) {
				contact.setZip(val);
				inZip = false;
			}
			
			if (inCountry) {
				contact.setCountry(val);
				inCountry = false;
			}
			
			if (inSearchId) {
					// Search values go to currentSearch whether or not a SEARCH element is open.
					currentSearch.setId(val);	
					inSearchId = false;
			}
			
			if (inSearchName) {
					currentSearch.setName(val);	
					inSearchName = false;
			}
			
			// Closing a Category ends its list membership, so a PropertyID after it joins no list.
			if (qName.equalsIgnoreCase("Category")) {
					inFavorite = false;
					inPossibility = false;
					inRecommended = false;
					inRejected = false;
			}
			
			if (qName.equalsIgnoreCase("SEARCH")) {
				inSearch = false;
				// A search with neither id nor name is dropped. Either way a new object replaces
				// currentSearch, so later tags cannot change one that was stored.
				if ((currentSearch.getId() != null) || 
					(currentSearch.getName() != null) )
					savedSearches.add(currentSearch);
				currentSearch = new SavedSearch();
			}
			
			// Unlike the start-tag checks, this match is case-sensitive. A PropertyID inside a
			// Favorite category adds its text to favorites; one under no category adds nothing.
			if (qName.equals("PropertyID")) {
				if (inFavorite)
					favorites.add(val);	
				if (inPossibility)
					possibilities.add(val);	
				if (inRecommended)
					recommended.add(val);	
				if (inRejected)
					rejected.add(val);	
				inPropertyId = false;
			}
			
			// Cleared at every end tag so that text from one element never leaks into the next
			// value.
			text.setLength(0);
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// SAX may deliver one element's text in several chunks, so chunks are appended rather
			// than assigned.
			text.append(new String(ch, start, length));
		}
	}
	
	private class ContactListHandler extends XmlResponseHandler {

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			// Builds the contact only from the CONTACT attributes ContactID, FirstName and
			// LastName, matched case-sensitively; child elements and text are ignored, and any
			// field not matched stays null.
			if (qName.equalsIgnoreCase("CONTACT")) {
				int length = attributes.getLength();
				FusionContact contact = new FusionContact();
				for (int i = 0; i < length; i++) {
					if (attributes.getQName(i).equals("ContactID")) {
						contact.setId(attributes.getValue(i));
					}
					if (attributes.getQName(i).equals("FirstName")) {
						contact.setFirstName(attributes.getValue(i));
					}
					if (attributes.getQName(i).equals("LastName")) {
						contact.setLastName(attributes.getValue(i));
					}
				}
				contacts.add(contact);
			}
		}
	}
	
	/**
	 * The inner handlers write to these during a parse, and each parse call resets them first, so
	 * calls on one instance share these fields.
	 */
	private ArrayList<SavedSearch> savedSearches;
	private ArrayList<String> favorites;
	private ArrayList<String> possibilities;
	private ArrayList<String> recommended;
	private ArrayList<String> rejected;
	private FusionContact contact;
	private ArrayList<FusionContact> contacts;

	public ContactXmlParser() {
		super();
	}
	
	public FusionContact parseContact(InputStream response) throws GeneralException, LoginException {
		try {
			
			contact = new FusionContact();
			savedSearches = new ArrayList<SavedSearch>();
			favorites = new ArrayList<String>();
			possibilities = new ArrayList<String>();
			recommended = new ArrayList<String>();
			rejected = new ArrayList<String>();
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			ContactDetailHandler saxHandler = new ContactDetailHandler();
			sp.parse(response, saxHandler);
			// Runs only after the whole stream has been read, so an error the handler recorded is
			// raised before any searches or lists are merged.
			saxHandler.throwIfError();
			
			// Goes through addSearch, so of two searches that share an id only the first is kept.
			for (SavedSearch s : savedSearches) {
				contact.addSearch(s);
			}
			
			// An empty list is not set, which leaves the contact with the empty list its default
			// constructor made.
			if (!favorites.isEmpty())
				contact.setFavorites(favorites);
			if (!possibilities.isEmpty())
				contact.setPossibilities(possibilities);
			if (!recommended.isEmpty())
				contact.setRecommended(recommended);
			if (!rejected.isEmpty())
				contact.setRejected(rejected);
			
			return contact;
			
		} catch (ParserConfigurationException e) {
			// Parser setup errors, malformed XML and read failures are only logged; the method
			// then falls through to return null, discarding the partly filled contact.
			Log.e(TAG, "Error converting XML to contact", e);
		} catch (SAXException e) {
			Log.e(TAG, "Error converting XML to contact", e);
		} catch (IOException e) {
			Log.e(TAG, "Error converting XML to contact", e);
		}
		
		return null;
	}
	
	public ArrayList<FusionContact> parseContactList(InputStream response) throws GeneralException, LoginException {
		try {
			
			contacts = new ArrayList<FusionContact>();
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			ContactListHandler saxHandler = new ContactListHandler();
			sp.parse(response, saxHandler);
			saxHandler.throwIfError();
			
			// Sorts by last name, then first name, ignoring case; Lee Bob, lee Ann and Adams Zoe
			// come out as Adams Zoe, lee Ann, Lee Bob.
			Comparator<FusionContact> comparator = new ContactNameComparator();
			Collections.sort(contacts, comparator);
			
			return contacts;
						
		} catch (ParserConfigurationException e) {
			// Same handling as in parseContact: the failure is logged and null is returned.
			Log.e(TAG, "Error converting XML to contact", e);
		} catch (SAXException e) {
			Log.e(TAG, "Error converting XML to contact", e);
		} catch (IOException e) {
			Log.e(TAG, "Error converting XML to contact", e);
		}
		
		return null;
	}
	
	/**
	 * A raw Comparator that casts both arguments, so it accepts only FusionContact elements.
	 */
	private class ContactNameComparator implements Comparator
    {
    	@Override
    	public int compare(Object obj1, Object obj2)
        {
    		return compareByName((FusionContact)obj1, (FusionContact)obj2);
        }
    	
    	/**
    	 * A null last name or first name is compared as an empty string. Contacts whose list
    	 * entry lacked those attributes have them null.
    	 */
    	public int compareByName(FusionContact a, FusionContact b) {
            int result = lower(a.getLastName()).compareTo(lower(b.getLastName()));
            if (result == 0)
            	result = lower(a.getFirstName()).compareTo(lower(b.getFirstName()));
            return result;
    	}
    	
    	private String lower(String s) {
    		return s == null ? "" : s.toLowerCase();
    	}
    }

}
