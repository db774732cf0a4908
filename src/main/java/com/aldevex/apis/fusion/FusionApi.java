/*
 * Wraps a remote listing service reached over HTTP under a configured root URL: its public methods
 * build form parameters, send a GET or POST through one SimpleHttpApi whose client uses the
 * HttpContextManager cookie store, and read the XML reply. Most replies go through an anonymous
 * subclass of XmlResponseHandler that fills one-element arrays or lists captured from the
 * enclosing method. The caller then runs parseXml followed by throwIfError, so a server ERROR
 * element becomes a CookieException, LoginException or GeneralException. login stores the session
 * in that cookie store and in the WebView CookieManager. Listing calls usually turn an ML number
 * into a SysID and SubTypeID through resolveLogicalKey first, and updateListing reads the
 * sysPropId field that its own field-data handler sets.
 */
package com.aldevex.apis.fusion;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.aldevex.BaseApplication;
import com.aldevex.apis.IMraPhoto;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.fusion.exceptions.CookieException;
import com.aldevex.apis.fusion.exceptions.GeneralException;
import com.aldevex.apis.fusion.exceptions.LoginException;
import com.aldevex.apis.fusion.model.FusionContact;
import com.aldevex.apis.fusion.model.FusionPermissions;
import com.aldevex.apis.fusion.model.FusionPhoto;
import com.aldevex.apis.fusion.parsing.ContactXmlParser;
import com.aldevex.commutehelpers.BitmapUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpApi;
import com.aldevex.http.HttpContextManager;
import com.aldevex.http.SimpleHttpApi;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.SavedSearch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance holds one HTTP client, one requester and a snapshot of brand settings. The
 * sysPropId field is written during updateListing and read later in the same call, so calls on one
 * instance that overlap in time share that value; nothing here serializes them.
 */
public class FusionApi {
    private static final String logTag = FusionApi.class.getSimpleName();
    /**
     * Root URL read once from the brand config. Every endpoint is built by appending a path, e.g.
     * apiRoot + "/DotNet/Search/GetXMLSearch.ashx"; the DotNet and DotNET casings appear in
     * different calls and are sent exactly as written.
     */
    private final String apiRoot;
    /**
     * Kept as a field as well as inside requester, because authenticate and uploadImage read its
     * cookie store directly to log cookie names or copy cookie values into form fields.
     */
    private final DefaultHttpClient httpClient;
    private BrandConfig settings;
    /**
     * Every request in this class is created and executed through this object, so they all go out
     * on httpClient and share its cookies.
     */
    private SimpleHttpApi requester;
    /**
     * Site code from the brand config; it is sent under different parameter names depending on the
     * endpoint, as SiteCode, TaxCode or passed into validateField.
     */
    private String siteCode;
    /**
     * Null after construction and written only by setSysPropId while updateListing parses the
     * GetFieldData reply. It is never cleared, so it keeps the last listing's value across calls,
     * and the error handlers in updateListing test it for null before their cleanup.
     */
    private String sysPropId;

    /**
     * Reads all configuration once, so later changes to BrandConfig values for the root URL or
     * site code are not seen by an existing instance; boolean and bundle settings are still read
     * at call time.
     */
    public FusionApi() {
        settings = BrandConfig.getInstance();
        httpClient = BaseHttpApi.createClient();
        // The client uses the cookie store held by the HttpContextManager singleton instead of a
        // private one, so cookies the server sets during login are sent on every later request
        // made with that store.
        httpClient.setCookieStore(HttpContextManager.getInstance().getCookieStore());

        requester = new SimpleHttpApi(httpClient, null);

        apiRoot = settings.getString("mraFusionApiRoot");
        siteCode = settings.getString("mraFusionApiSiteCode");
        sysPropId = null;
    }

    /**
     * Runs three steps in a fixed order: fetch the login page data, then, only when
     * mraFusionApiAdditionalLoginParams is false, request a one-time key for this login, then
     * authenticate. The key request is evaluated as an argument, so it goes out before the
     * authentication request. Any exception from a step propagates unchanged, and boot is
     * forwarded as the Boot form value.
     */
    public AgentInfo login(String login, String password, String pin, boolean boot)
            throws IOException, AldeVexException, NoSuchAlgorithmException, SAXException,
            ParserConfigurationException, LoginException, GeneralException, CookieException {

        HashMap<String, String> hash = fetchLoginPageData();
        // When the additional-params setting is true the key is null; authenticate then relies on
        // the url and sysId from the login page, which only its PIN branch sends.
        return authenticate(settings.getBoolean("mraFusionApiAdditionalLoginParams") ? null : generateUniqueKey(login),
        		login, password, pin, hash.get("url"), hash.get("sysId"), boot);
    }

    /**
     * Issues a parameterless GET and returns a map with exactly two keys, url and sysId, read from
     * the url and systemId attributes of the matching element. A missing element or attribute
     * leaves that key mapped to null, and if the element repeats, the last occurrence wins.
     */
    private HashMap<String, String> fetchLoginPageData() throws IOException, AldeVexException, GeneralException, LoginException, CookieException {
        // The element name is compared ignoring case, but the attribute names url and systemId
        // must match exactly.
        HttpGet get = requester.createGet(apiRoot + "/DotNet" + "/Authentication/GetLoginPageData.ashx");
        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();
        // One-element arrays let the anonymous handler store results that this method reads after
        // parsing, since locals captured by an inner class must be effectively final.
        final String [] key = new String[1];
        final String [] sysId = new String[1];
        // Handler to process results
        XmlResponseHandler loginPageHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                if (qName.equalsIgnoreCase("SafeMLS")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("url"))
                            key[0] = attributes.getValue(cntAttr);
                        if (attributes.getQName(cntAttr).equals("systemId"))
                            sysId[0] = attributes.getValue(cntAttr);
                    }
                }
            }
        };
        // Parse the response
        parseXml(response, loginPageHandler);

        // Check for error
        loginPageHandler.throwIfError();

        // The keys url and sysId are the names login reads back, so renaming them here needs the
        // same change there.
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("url", key[0]);
        hash.put("sysId", sysId[0]);

        return hash;
    }

    /**
     * POSTs the login as PublicID with a fixed LoginSource and returns the guid attribute of the
     * UNIQUEKEY element, or null when the reply has no such attribute. authenticate appends this
     * value to the password before hashing.
     */
    private String generateUniqueKey(String publicId)
            throws NoSuchAlgorithmException, IOException, AldeVexException, LoginException, GeneralException, CookieException {
        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("LoginSource", "FlexMLS"),
            new BasicNameValuePair("PublicID", publicId)
        };

        HttpPost post = requester.createPost(apiRoot + "/DotNet" + "/Authentication/GenerateKey.ashx", params);
        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        final String [] key = new String[1];
        // Handler to process results
        XmlResponseHandler keyHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                // Only the guid attribute is kept; if the element appears more than once, the last
                // guid read is returned.
                if (qName.equalsIgnoreCase("UNIQUEKEY")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("guid"))
                            key[0] = attributes.getValue(cntAttr);
                    }
                }
            }
        };
        // Parse the response
        parseXml(response, keyHandler);

        // Check for error
        keyHandler.throwIfError();

        // A server error in the reply has already been thrown by throwIfError, so reaching here
        // means no errornum was reported, though the key can still be null.
        return key[0];
    }

    /**
     * Sends one of two parameter sets, posts them, and parses the reply into a new AgentInfo.
     * RESULTS supplies the return code, USER the agent id, session id and email, and the FIRSTNAME
     * and LASTNAME elements the names. The session id is then handed to the WebView cookie
     * manager. A return code of zero is required for success.
     */
    private AgentInfo authenticate(String keyWord, final String login, final String password, String pin, String url, String sysId, boolean boot)
            throws IOException, AldeVexException, NoSuchAlgorithmException, LoginException, GeneralException, CookieException {
        NameValuePair[] params;
        // Read on every call, so changing this setting affects the next login without building a
        // new FusionApi.
        boolean usesCaseSensitivePasswords = settings.getBoolean("mraFusionPasswordCaseSensitive");

        // pin must not be null, because equals is called on it. An empty pin selects the
        // hashed-password form; any other value sends the password and PIN as given along with the
        // login page data.
        if(pin.equals("")) {
            // Example of Pwd: password abc, case-insensitive mode, key k1 gives the MD5 of ABCk1
            // as 32 lowercase hex digits. If keyWord is null, string concatenation appends the
            // four characters null.
            params = new NameValuePair[] {
                new BasicNameValuePair("ValidateDupLogin", "1"),
                new BasicNameValuePair("LoginSource", "FlexMLS"),
                new BasicNameValuePair("Pwd", md5Hash((!usesCaseSensitivePasswords ? password.toUpperCase() : password)+ keyWord)),
                new BasicNameValuePair("Boot", (boot ? "1" : "0")),
                new BasicNameValuePair("Login", login),
                new BasicNameValuePair("CreateSession", "1"),
                new BasicNameValuePair("SiteCode", siteCode)
            };
        }
        else {
            // This form sends SysID and URL from fetchLoginPageData and the password unhashed, and
            // needs no key from generateUniqueKey.
            params = new NameValuePair[] {
                    new BasicNameValuePair("ValidateDupLogin", "1"),
                    new BasicNameValuePair("LoginSource", "FlexMLS"),
                    new BasicNameValuePair("Pwd", password),
                    new BasicNameValuePair("PIN", pin),
                    new BasicNameValuePair("Boot", (boot ? "1" : "0")),
                    new BasicNameValuePair("Login", login),
                    new BasicNameValuePair("CreateSession", "1"),
                    new BasicNameValuePair("SiteCode", siteCode),
                    new BasicNameValuePair("SysID", sysId),
                    new BasicNameValuePair("URL", url)
            };
        }

        // Values go through loggableValue, so Pwd and PIN appear in the debug log as *** while the
        // other parameters are logged in full.
        for(NameValuePair param : params) {
            Log.d(logTag, "Parameter: " + param.getName() + " -> " + loggableValue(param));
        }

        HttpPost post = requester.createPost(apiRoot + "/DotNet" + "/Authentication/AuthenticateUser.ashx", params);
        // The response stream is handed straight to the SAX parser; transport failures surface
        // here from the requester before any parsing starts.
        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        // Final results
        final int [] retCode = new int[1];
        final String [] cookie = new String[1];
        // Filled field by field as the parser meets the USER and name elements; fields the reply
        // lacks keep whatever a fresh AgentInfo holds.
        final AgentInfo agentInfo = new AgentInfo();
        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            // value collects character data since the last closing tag and is cleared on every
            // closing tag, so when a name element closes it holds only that element's own text,
            // plus any whitespace before it, which trim removes.
            StringBuilder value = new StringBuilder();
            boolean readFirstName = false;
            boolean readLastName = false;
            boolean readOfficeName = false;
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                // retcode is read with Integer.parseInt; a non-numeric value throws
                // NumberFormatException, which parseXml does not catch. If RESULTS has no retcode
                // the array keeps its default 0, which the checks below treat as success.
                if (qName.equalsIgnoreCase("RESULTS")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        String type = attributes.getQName(cntAttr);
                        Log.d(logTag, "Attribute: " + attributes.getQName(cntAttr) + " -> " + attributes.getValue(cntAttr));
                        if (type.equals("retcode"))
                            retCode[0] = Integer.parseInt(attributes.getValue(cntAttr));
                    }
                } else if (qName.equalsIgnoreCase("USER")) {
                    // userid becomes the agent id, usersessionid the session value given to the
                    // CookieManager, and EmailAddress the email. Element names are matched
                    // ignoring case, but these attribute names must match exactly.
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        String type = attributes.getQName(cntAttr);
                        if (type.equals("userid"))
                            agentInfo.setAgentID(attributes.getValue(cntAttr));
                        if (type.equals("usersessionid"))
                            cookie[0] = attributes.getValue(cntAttr);
                        else if (type.equals("EmailAddress"))
                            agentInfo.setEmailAddress(attributes.getValue(cntAttr));
                    }
                } else if (qName.equalsIgnoreCase("FIRSTNAME")) {
                    readFirstName = true;
                } else if (qName.equalsIgnoreCase("LASTNAME")) {
                    readLastName = true;
                } else if (qName.equalsIgnoreCase("OFFICENAME")) {
                    readOfficeName = true;
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // Each flag is cleared on the next closing tag, which for a simple text element is
                // its own; this override does not call super, so the base handler's inError flag
                // is not reset here after an ERROR element.
                if (readFirstName) {
                    agentInfo.setFirstName(value.toString().trim());
                    readFirstName = false;
                }
                if (readLastName) {
                    agentInfo.setLastName(value.toString().trim());
                    readLastName = false;
                }
                // The office-name flag is cleared without storing its text, so AgentInfo receives
                // no office name from this reply.
                if (readOfficeName) {
                    readOfficeName = false;
                }
                value.setLength(0);
            }
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                // The super call lets the base handler add text to errorText while inside an ERROR
                // element, before the same text is added to value.
                super.characters(ch, start, length);

                value.append(new String(ch, start, length));
            }
        };
        // Parse the response
        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        // Gives the WebView cookie manager the raw usersessionid value as the cookie string for
        // apiRoot. The HTTP client's own cookies stay in its cookie store and are only listed by
        // name in the debug log below.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(apiRoot, cookie[0]);

        // The store read here is the one installed in the constructor, so it holds whatever
        // cookies the server set during this login and earlier calls.
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();

        for (int i = 0; i < cookies.size(); i++) {
            Log.d("CookieStore", "Cookie #"+(i+1)+": "+cookies.get(i).getName());
        }

        // "-6" means another user is currently logged in. Throw Login exception so that the login
        // can be forced by passing Boot=1.
        if (retCode[0] == -6)
            throw new LoginException("Another user is already logged in, throwing exception so we can force the login by using Boot=1..." + loginHandler.errorText.toString());
        // Any other non-zero code is a failed login.
        if (retCode[0] != 0 )
            throw new LoginException("Login error - '" + loginHandler.errorText + "'");

        // Reached only when the return code is 0 and throwIfError found no errornum; the earlier
        // checks already turned -6 and every other non-zero code into a LoginException.
        return agentInfo;
    }

    /**
     * When isSysPropId is true, sysId is treated as a logical key and resolved to its SysID first;
     * otherwise it is sent unchanged. The handler only ever sets flags to true, when an element
     * carries perm equal to 1, so any flag the reply omits keeps the value a new FusionPermissions
     * holds.
     */
    public FusionPermissions getUserPermissions(String sysId, boolean isSysPropId)
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {

        // Resolving adds a request; element 0 of the returned pair is the SysID, and it is null if
        // the logical key is not found.
        String recordId = isSysPropId ? resolveLogicalKey(sysId)[0] : sysId;

        // SubTypeID comes from the SearchSubTypeId entry of the mraFusionConfig bundle, read on
        // each call; Action is sent as the fixed value -1.
        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("SubTypeID", settings.getBundle("mraFusionConfig").getString("SearchSubTypeId")),
            new BasicNameValuePair("SysID", recordId),
            new BasicNameValuePair("Action", "-1")
        };

        HttpGet get = requester.createGet(apiRoot + "/DotNET" + "/ListingMaintenance/GetUserPermissions.ashx", params);
        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        // Created before parsing so the method returns a permissions object even when the reply
        // contains none of the elements below.
        final FusionPermissions [] permissions = new FusionPermissions[1];
        permissions[0] = new FusionPermissions();

        // Handler to process results
        XmlResponseHandler permissionsHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);

                // The PERMISSIONS userid attribute becomes the owner id; the later blocks each map
                // one element to one setter.
                if (qName.equalsIgnoreCase("PERMISSIONS")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("userid"))
                            permissions[0].setOwnerId(attributes.getValue(cntAttr));
                    }
                }

                // Each block below follows one pattern: element name matched ignoring case,
                // attribute name perm and value 1 matched exactly, then one setter called with
                // true. A value of 0, an absent perm or an absent element changes nothing.
                if (qName.equalsIgnoreCase("RECORDADD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setAddRecord(true);
                    }
                }

                if (qName.equalsIgnoreCase("RECORDMOD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setModifyRecord(true);
                    }
                }

                if (qName.equalsIgnoreCase("RECORDDEL")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setDeleteRecord(true);
                    }
                }

                if (qName.equalsIgnoreCase("RECORDCOPY")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setCopyRecord(true);
                    }
                }

                if (qName.equalsIgnoreCase("ATTACHMENTADD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setAddAttachment(true);
                    }
                }

                if (qName.equalsIgnoreCase("ATTACHMENTMOD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setModifyAttachment(true);
                    }
                }

                if (qName.equalsIgnoreCase("ATTACHMENTDEL")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setDeleteAttachment(true);
                    }
                }

                if (qName.equalsIgnoreCase("OPENHOUSEADD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setAddOpenHouse(true);
                    }
                }

                if (qName.equalsIgnoreCase("OPENHOUSEMOD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setModifyOpenHouse(true);
                    }
                }

                if (qName.equalsIgnoreCase("OPENHOUSEDEL")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setDeleteOpenHouse(true);
                    }
                }

                if (qName.equalsIgnoreCase("IMAGEADD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setAddImage(true);
                    }
                }

                if (qName.equalsIgnoreCase("IMAGEMOD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setModifyImage(true);
                    }
                }

                if (qName.equalsIgnoreCase("IMAGEDEL")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setDeleteImage(true);
                    }
                }

                if (qName.equalsIgnoreCase("PROSPECTACTIVITYADD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setAddProspectActivity(true);
                    }
                }

                // The modify and delete prospect-activity elements call setAddProspectActivity2
                // and setAddProspectActivity3, so callers read those getters for these two rights.
                if (qName.equalsIgnoreCase("PROSPECTACTIVITYMOD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setAddProspectActivity2(true);
                    }
                }

                if (qName.equalsIgnoreCase("PROSPECTACTIVITYDEL")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setAddProspectActivity3(true);
                    }
                }

                if (qName.equalsIgnoreCase("LOCKBOXADD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setAddLockBox(true);
                    }
                }

                if (qName.equalsIgnoreCase("LOCKBOXMOD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setModifyLockBox(true);
                    }
                }

                if (qName.equalsIgnoreCase("LOCKBOXDEL")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                                permissions[0].setDeleteLockBox(true);
                    }
                }

                if (qName.equalsIgnoreCase("MAPADD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                            permissions[0].setAddMap(true);
                    }
                }

                if (qName.equalsIgnoreCase("MAPMOD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                            permissions[0].setModifyMap(true);
                    }
                }

                if (qName.equalsIgnoreCase("MAPDEL")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("perm"))
                            if (attributes.getValue(cntAttr).equals("1"))
                            permissions[0].setDeleteMap(true);
                    }
                }
            }
        };

        parseXml(response, permissionsHandler);

        // Check for error
        permissionsHandler.throwIfError();

        // Server errors were raised just above, so a returned object means the reply had no
        // errornum; it may still carry no true flags.
        return permissions[0];
    }

    /**
     * Orders SavedSearch objects by name ignoring case, by comparing lower-cased copies; for
     * example apple sorts before Banana. It is a raw Comparator that casts both arguments, and as
     * an inner class each instance keeps a reference to the enclosing FusionApi.
     */
    public class SavedSearchNameComparator implements Comparator
    {
        public int compare(Object a, Object b)
        {
            return compareByName( (SavedSearch) a, (SavedSearch) b );
        }

        public int compareByName( SavedSearch a, SavedSearch b )
        {
            // Both names must be non-null, since toLowerCase is called on each.
            return a.getName().toLowerCase().compareTo( b.getName().toLowerCase() );
        }
    }

    /**
     * Fetches the client list and leaves all reading to ContactXmlParser; no XmlResponseHandler or
     * throwIfError runs in this method, so any handling of server error elements is up to that
     * parser.
     */
    public ArrayList<FusionContact> getClients() throws IOException, AldeVexException, LoginException, GeneralException, CookieException {

        HttpGet get = requester.createGet(apiRoot + "/DotNET" + "/ToolsAndHelpers/GetClientListXML.ashx");
        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        // A new parser is created per call, so no parser state carries over between requests.
        return (new ContactXmlParser()).parseContactList(response);
    }

    /**
     * Uses the same endpoint and the same fixed SubTypeID, ApplicationType and WebsiteTypeID
     * values as getClientFields, but returns a parsed FusionContact instead of XML fragments.
     */
    public FusionContact getClientPreview(String contactId) throws IOException, AldeVexException, LoginException, GeneralException, CookieException {

        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("SubTypeID", "1001"),
            new BasicNameValuePair("ApplicationType", "2"),
            new BasicNameValuePair("WebsiteTypeID", "5"),
            new BasicNameValuePair("ContactID", contactId)
        };

        HttpPost post = requester.createPost(apiRoot + "/DotNet" + "/Contacts/GetClientPreviewResultXML.ashx", params);
        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        return (new ContactXmlParser()).parseContact(response);
    }

    /**
     * Builds a new contact's XML from the arguments, posts it as ClientXMLUpdate and returns the
     * reply's text as the new contact id. Names and email are escaped with escapeXml, phones pass
     * through formatPhone, and EntryDate is the device's current date in MM/dd/yyyy form.
     */
    public String addClient(String firstName, String lastName, String email, String homePhone, String workPhone, String cellPhone)
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {

        // formatPhone throws NumberFormatException for a non-empty phone that does not reduce to
        // exactly ten digits, so a bad number stops the call before any request is sent.
        String phone0 = formatPhone(homePhone);
        String phone1 = formatPhone(workPhone);
        String phone2 = formatPhone(cellPhone);

        // The salutation is built as Dear, the escaped first name and a comma; PrintName is left
        // empty, and every other field is sent as an empty element apart from MailAddressSel 1,
        // OfficeShareFlag 0 and HasPCVAccess 1.
        String contact = "<Contact applevel=\"3\">\n" +
"<ContactType1/>\n" +
"<ContactType2/>\n" +
"<ContactType3/>\n" +
"<ContactType4/>\n" +
"<ContactType5/>\n" +
"<ContactType6/>\n" +
"<ContactType7/>\n" +
"<ContactType8/>\n" +
"<FirstName>" + escapeXml(firstName) + "</FirstName>\n" +
"<LastName>" + escapeXml(lastName) + "</LastName>\n" +
"<PartnerFirstName/>\n" +
"<PartnerLastName/>\n" +
"<Salutation>Dear " + escapeXml(firstName) + ",</Salutation>\n" +
"<PrintName></PrintName>\n" +
"<PagerPhone/>\n" +
"<Email>" + escapeXml(email) + "</Email>\n" +
"<Email2/>\n" +
"<Email3/>\n" +
"<Email4/>\n" +
"<EntryDate>" + (new SimpleDateFormat("MM/dd/yyyy").format(new Date())) + "</EntryDate>\n" +
"<HomePhone>" + phone0 + "</HomePhone>\n" +
"<WorkPhone>" + phone1 + "</WorkPhone>\n" +
"<CellPhone>" + phone2 + "</CellPhone>\n" +
"<FaxPhone/>\n" +
"<Phone1Type>Other Phone 1</Phone1Type>\n" +
"<Phone1/>\n" +
"<Phone2Type>Other Phone 2</Phone2Type>\n" +
"<Phone2/>\n" +
"<Comment/>\n" +
"<MailAddressSel>1</MailAddressSel>\n" +
"<Address/>\n" +
"<City/>\n" +
"<State/>\n" +
"<Zip/>\n" +
"<Country/>\n" +
"<Company/>\n" +
"<WorkAddress/>\n" +
"<WorkCity/>\n" +
"<WorkState/>\n" +
"<WorkZip/>\n" +
"<WorkCountry/>\n" +
"<NewAddress/>\n" +
"<NewCity/>\n" +
"<NewState/>\n" +
"<NewZip/>\n" +
"<NewCountry/>\n" +
"<LeadSource/>\n" +
"<LeadSourceName/>\n" +
"<CustomString3/>" +
"<OfficeShareFlag>0</OfficeShareFlag>\n" +
"<ContactNotes/>\n" +
"<CustomString2/>\n" +
"<CustomString1/>\n" +
"<Children/>\n" +
"<HasPCVAccess>1</HasPCVAccess>\n" +
"</Contact>";

        // The whole contact document travels as one form value named ClientXMLUpdate, which
        // updateClient also uses.
        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("ClientXMLUpdate", contact)
        };

        HttpPost post = requester.createPost(apiRoot + "/DotNet" + "/ToolsAndHelpers/AddClient.ashx", params);
        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        final String [] contactId = new String[1];
        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            // text is never cleared, so each closing tag stores all character data read so far;
            // the returned id is the joined text of the whole reply, including whitespace between
            // elements.
            StringBuilder text = new StringBuilder();
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);
                contactId[0] = text.toString();
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);

                text.append(new String(ch, start, length));
            }
        };

        // Parse the response
        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        return contactId[0];
    }

    /**
     * Reads a contact's current data and returns, per field key, the XML fragment that
     * updateClient copies back unchanged. Every key is pre-filled with an empty element, so fields
     * missing from the reply still give valid XML. phone1Type and phone2Type have no default and
     * are only added when the reply labels those phones.
     */
    public Hashtable<String, String> getClientFields(int contactId)
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {

        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("SubTypeID", "1001"),
            new BasicNameValuePair("ApplicationType", "2"),
            new BasicNameValuePair("WebsiteTypeID", "5"),
            new BasicNameValuePair("ContactID", Integer.toString(contactId))
        };

        HttpPost post = requester.createPost(apiRoot + "/DotNet" + "/Contacts/GetClientPreviewResultXML.ashx", params);
        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        // Hashtable rejects null keys and values; every value stored here is a built string, never
        // null.
        Hashtable<String, String> xmlTable = new Hashtable<String, String>();

        // The keys are the names updateClient reads; a key added here without a matching read in
        // updateClient is never sent back.
        xmlTable.put("status", "<Status/>");
        xmlTable.put("contactType1", "<ContactType1/>");
        xmlTable.put("contactType2", "<ContactType2/>");
        xmlTable.put("contactType3", "<ContactType3/>");
        xmlTable.put("contactType4", "<ContactType4/>");
        xmlTable.put("contactType5", "<ContactType5/>");
        xmlTable.put("contactType6", "<ContactType6/>");
        xmlTable.put("contactType7", "<ContactType7/>");
        xmlTable.put("contactType8", "<ContactType8/>");
        xmlTable.put("fname", "<FirstName/>");
        xmlTable.put("lname", "<LastName/>");
        xmlTable.put("partnerFirstName", "<PartnerFirstName/>");
        xmlTable.put("partnerLastName", "<PartnerLastName/>");
        xmlTable.put("salutation", "<Salutation/>");
        xmlTable.put("printName", "<PrintName/>");
        xmlTable.put("homePhone", "<HomePhone/>");
        xmlTable.put("workPhone", "<WorkPhone/>");
        xmlTable.put("mobilePhone", "<CellPhone/>");
        xmlTable.put("faxPhone", "<FaxPhone/>");
        xmlTable.put("pagerPhone", "<PagerPhone/>");
        xmlTable.put("phone1", "<Phone1/>");
        xmlTable.put("phone2", "<Phone2/>");
        xmlTable.put("email", "<Email/>");
        xmlTable.put("email2", "<Email2/>");
        xmlTable.put("email3", "<Email3/>");
        xmlTable.put("email4", "<Email4/>");
        xmlTable.put("comment", "<Comment/>");
        xmlTable.put("mailAddressSel", "<MailAddressSel/>");
        xmlTable.put("address", "<Address/>");
        xmlTable.put("city", "<City/>");
        xmlTable.put("state", "<State/>");
        xmlTable.put("zip", "<Zip/>");
        xmlTable.put("country", "<Country/>");
        xmlTable.put("company", "<Company/>");
        xmlTable.put("workAddress", "<WorkAddress/>");
        xmlTable.put("workCity", "<WorkCity/>");
        xmlTable.put("workState", "<WorkState/>");
        xmlTable.put("workZip", "<WorkZip/>");
        xmlTable.put("workCountry", "<WorkCountry/>");
        xmlTable.put("newAddress", "<NewAddress/>");
        xmlTable.put("newCity", "<NewCity/>");
        xmlTable.put("newState", "<NewState/>");
        xmlTable.put("newZip", "<NewZip/>");
        xmlTable.put("newCountry", "<NewCountry/>");
        xmlTable.put("leadSource", "<LeadSource/>");
        xmlTable.put("leadSourceName", "<LeadSourceName/>");
        xmlTable.put("customString1", "<CustomString1/>");
        xmlTable.put("customString2", "<CustomString2/>");
        xmlTable.put("customString3", "<CustomString3/>");
        xmlTable.put("officeShareFlag", "<OfficeShareFlag>0</OfficeShareFlag>");
        xmlTable.put("contactNotes", "<ContactNotes/>");
        xmlTable.put("children", "<Children/>");
        xmlTable.put("entryDate", "<EntryDate/>");

        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            StringBuilder text = new StringBuilder();
            boolean inStatus = false;
            boolean inContactType = false;
            boolean inFirstName = false;
            boolean inLastName = false;
            boolean inPartnerFirstName = false;
            boolean inPartnerLastName = false;
            boolean inSalutation = false;
            boolean inPrintName = false;
            boolean inFaxPhone = false;
            boolean inPagerPhone = false;
            boolean inHomePhone = false;
            boolean inWorkPhone = false;
            boolean inCellPhone = false;
            // Email elements are assigned by their order in the reply: the first to email, the
            // second to email2, up to the fourth; a fifth or later Email element sets no flag and
            // its text is dropped.
            int emailCounter = 1;
            boolean inEmail = false;
            boolean inEmail2 = false;
            boolean inEmail3 = false;
            boolean inEmail4 = false;
            boolean inEntryDate = false;
            boolean inPhone1 = false;
            boolean inPhone2 = false;
            boolean inComment = false;
            boolean inMailAddressSel = false;
            boolean inAddress = false;
            boolean inCity = false;
            boolean inState = false;
            boolean inZip = false;
            boolean inCountry = false;
            boolean inCompany = false;
            boolean inWorkAddress = false;
            boolean inWorkCity = false;
            boolean inWorkState = false;
            boolean inWorkZip = false;
            boolean inWorkCountry = false;
            boolean inNewAddress = false;
            boolean inNewCity = false;
            boolean inNewState = false;
            boolean inNewZip = false;
            boolean inNewCountry = false;
            boolean inLeadSource = false;
            boolean inLeadSourceName = false;
            boolean inCustomString3 = false;
            boolean inCustomString2 = false;
            boolean inCustomString1 = false;
            boolean inOfficeShareFlag = false;
            boolean inContactNotes = false;
            boolean inChildren = false;
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);

                if (qName.equalsIgnoreCase("Status")) {
                    inStatus = true;
                }
                // ContactType is one element whose text is a comma list; endElement spreads it
                // over the numbered contactType keys.
                if (qName.equalsIgnoreCase("ContactType")) {
                    inContactType = true;
                }
                if (qName.equalsIgnoreCase("FirstName")) {
                    inFirstName = true;
                }
                if (qName.equalsIgnoreCase("LastName")) {
                    inLastName = true;
                }
                if (qName.equalsIgnoreCase("PartnerFirstName")) {
                    inPartnerFirstName = true;
                }
                if (qName.equalsIgnoreCase("PartnerLastName")) {
                    inPartnerLastName = true;
                }
                if (qName.equalsIgnoreCase("Salutation")) {
                    inSalutation = true;
                }
                if (qName.equalsIgnoreCase("PrintName")) {
                    inPrintName = true;
                }
                // The field is chosen by an attribute value, not an attribute name: any attribute
                // whose value is HomePhone, WorkPhone, CellPhone, FaxPhone or PagerPhone sets that
                // flag, whatever the attribute is called.
                if (qName.equalsIgnoreCase("Phone")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getValue(cntAttr).equals("HomePhone"))
                            inHomePhone = true;
                        if (attributes.getValue(cntAttr).equals("WorkPhone"))
                            inWorkPhone = true;
                        if (attributes.getValue(cntAttr).equals("CellPhone"))
                            inCellPhone = true;
                        if (attributes.getValue(cntAttr).equals("FaxPhone"))
                            inFaxPhone = true;
                        if (attributes.getValue(cntAttr).equals("PagerPhone"))
                            inPagerPhone = true;
                        if (attributes.getValue(cntAttr).equals("Phone1Type")) {
                            inPhone1 = true;
                            // For the typed extra phones the loop index is advanced to read the
                            // next attribute, so label must come directly after the type
                            // attribute; when it does, the outer loop also skips past it.
                            if (attributes.getQName(++cntAttr).equals("label"))
                                xmlTable.put("phone1Type", "<Phone1Type>"+attributes.getValue(cntAttr)+"</Phone1Type>");
                        }
                        if (attributes.getValue(cntAttr).equals("Phone2Type")) {
                            inPhone2 = true;
                            if (attributes.getQName(++cntAttr).equals("label"))
                                xmlTable.put("phone2Type", "<Phone2Type>"+attributes.getValue(cntAttr)+"</Phone2Type>");
                        }
                    }
                }
                // Only the element count decides the target key, so the reply's Email order
                // determines which address becomes email, email2 and so on.
                if (qName.equalsIgnoreCase("Email")) {
                    if (emailCounter == 1)
                        inEmail = true;
                    if (emailCounter == 2)
                        inEmail2 = true;
                    if (emailCounter == 3)
                        inEmail3 = true;
                    if (emailCounter == 4)
                        inEmail4 = true;
                    emailCounter++;
                }
                if (qName.equalsIgnoreCase("Comment")) {
                    inComment = true;
                }
                if (qName.equalsIgnoreCase("MailAddressSel")) {
                    inMailAddressSel = true;
                }
                // Element names are matched in full, so Address, WorkAddress and NewAddress each
                // reach only their own block.
                if (qName.equalsIgnoreCase("Address")) {
                    inAddress = true;
                }
                if (qName.equalsIgnoreCase("City")) {
                    inCity = true;
                }
                if (qName.equalsIgnoreCase("State")) {
                    inState = true;
                }
                if (qName.equalsIgnoreCase("Zip")) {
                    inZip = true;
                }
                if (qName.equalsIgnoreCase("Country")) {
                    inCountry = true;
                }
                if (qName.equalsIgnoreCase("Company")) {
                    inCompany = true;
                }
                if (qName.equalsIgnoreCase("WorkAddress")) {
                    inWorkAddress = true;
                }
                if (qName.equalsIgnoreCase("WorkCity")) {
                    inWorkCity = true;
                }
                if (qName.equalsIgnoreCase("WorkState")) {
                    inWorkState = true;
                }
                if (qName.equalsIgnoreCase("WorkZip")) {
                    inWorkZip = true;
                }
                if (qName.equalsIgnoreCase("WorkCountry")) {
                    inWorkCountry = true;
                }
                if (qName.equalsIgnoreCase("NewAddress")) {
                    inNewAddress = true;
                }
                if (qName.equalsIgnoreCase("NewCity")) {
                    inNewCity = true;
                }
                if (qName.equalsIgnoreCase("NewState")) {
                    inNewState = true;
                }
                if (qName.equalsIgnoreCase("NewZip")) {
                    inNewZip = true;
                }
                if (qName.equalsIgnoreCase("NewCountry")) {
                    inNewCountry = true;
                }
                if (qName.equalsIgnoreCase("LeadSource")) {
                    inLeadSource = true;
                }
                if (qName.equalsIgnoreCase("LeadSourceName")) {
                    inLeadSourceName = true;
                }
                if (qName.equalsIgnoreCase("CustomString3")) {
                    inCustomString3 = true;
                }
                if (qName.equalsIgnoreCase("CustomString2")) {
                    inCustomString2 = true;
                }
                if (qName.equalsIgnoreCase("CustomString1")) {
                    inCustomString1 = true;
                }
                if (qName.equalsIgnoreCase("OfficeShareFlag")) {
                    inOfficeShareFlag = true;
                }
                if (qName.equalsIgnoreCase("ContactNotes")) {
                    inContactNotes = true;
                }
                if (qName.equalsIgnoreCase("Children")) {
                    inChildren = true;
                }
                if (qName.equalsIgnoreCase("EntryDate")) {
                    inEntryDate = true;
                }
            }

            // Several flags can never be set for one closing tag in normal nesting; each block
            // clears its own flag, so one value is stored once.
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);
                // Values read back are re-escaped, so entities the parser decoded, such as &amp;,
                // are written back as valid text in the update XML.
                String value = escapeXml(text.toString().trim());

                if (inStatus) {
                    xmlTable.put("status", "<Status>"+value+"</Status>");
                    inStatus = false;
                }
                if (inContactType) {
                    // A comma list fills contactType1 onward, e.g. text A,B gives
                    // <ContactType1>A</ContactType1> and <ContactType2>B</ContactType2>. Keys past
                    // the list keep their empty default, and items beyond the eighth are stored
                    // under keys that updateClient never reads.
                    String [] type = value.split(",");
                    for (int cnt = 0; cnt < type.length; cnt++) {
                        xmlTable.put("contactType"+(cnt+1), "<ContactType"+(cnt+1)+">"+type[cnt]+"</ContactType"+(cnt+1)+">");
                    }
                    inContactType = false;
                }
                if (inFirstName) {
                    xmlTable.put("fname", "<FirstName>"+value+"</FirstName>");
                    inFirstName = false;
                }
                if (inLastName) {
                    xmlTable.put("lname", "<LastName>"+value+"</LastName>");
                    inLastName = false;
                }
                if (inPartnerFirstName) {
                    xmlTable.put("partnerFirstName", "<PartnerFirstName>"+value+"</PartnerFirstName>");
                    inPartnerFirstName = false;
                }
                if (inPartnerLastName) {
                    xmlTable.put("partnerLastName", "<PartnerLastName>"+value+"</PartnerLastName>");
                    inPartnerLastName = false;
                }
                if (inSalutation) {
                    xmlTable.put("salutation", "<Salutation>"+value+"</Salutation>");
                    inSalutation = false;
                }
                if (inPrintName) {
                    xmlTable.put("printName", "<PrintName>"+value+"</PrintName>");
                    inPrintName = false;
                }
                if (inHomePhone) {
                    xmlTable.put("homePhone", "<HomePhone>"+value+"</HomePhone>");
                    inHomePhone = false;
                }
                if (inWorkPhone) {
                    xmlTable.put("workPhone", "<WorkPhone>"+value+"</WorkPhone>");
                    inWorkPhone = false;
                }
                if (inCellPhone) {
                    xmlTable.put("mobilePhone", "<CellPhone>"+value+"</CellPhone>");
                    inCellPhone = false;
                }
                if (inFaxPhone) {
                    xmlTable.put("faxPhone", "<FaxPhone>"+value+"</FaxPhone>");
                    inFaxPhone = false;
                }
                if (inPagerPhone) {
                    xmlTable.put("pagerPhone", "<PagerPhone>"+value+"</PagerPhone>");
                    inPagerPhone = false;
                }
                if (inPhone1) {
                    xmlTable.put("phone1", "<Phone1>"+value+"</Phone1>");
                    inPhone1 = false;
                }
                if (inPhone2) {
                    xmlTable.put("phone2", "<Phone2>"+value+"</Phone2>");
                    inPhone2 = false;
                }
                if (inEmail) {
                    xmlTable.put("email", "<Email>"+value+"</Email>");
                    inEmail = false;
                }
                if (inEmail2) {
                    xmlTable.put("email2", "<Email2>"+value+"</Email2>");
                    inEmail2 = false;
                }
                if (inEmail3) {
                    xmlTable.put("email3", "<Email3>"+value+"</Email3>");
                    inEmail3 = false;
                }
                if (inEmail4) {
                    xmlTable.put("email4", "<Email4>"+value+"</Email4>");
                    inEmail4 = false;
                }
                if (inComment) {
                    xmlTable.put("comment", "<Comment>"+value+"</Comment>");
                    inComment = false;
                }
                if (inMailAddressSel) {
                    xmlTable.put("mailAddressSel", "<MailAddressSel>"+value+"</MailAddressSel>");
                    inMailAddressSel = false;
                }
                if (inAddress) {
                    xmlTable.put("address", "<Address>"+value+"</Address>");
                    inAddress = false;
                }
                if (inCity) {
                    xmlTable.put("city", "<City>"+value+"</City>");
                    inCity = false;
                }
                if (inState) {
                    xmlTable.put("state", "<State>"+value+"</State>");
                    inState = false;
                }
                if (inZip) {
                    xmlTable.put("zip", "<Zip>"+value+"</Zip>");
                    inZip = false;
                }
                if (inCountry) {
                    xmlTable.put("country", "<Country>"+value+"</Country>");
                    inCountry = false;
                }
                if (inCompany) {
                    xmlTable.put("company", "<Company>"+value+"</Company>");
                    inCompany = false;
                }
                if (inWorkAddress) {
                    xmlTable.put("workAddress", "<WorkAddress>"+value+"</WorkAddress>");
                    inWorkAddress = false;
                }
                if (inWorkCity) {
                    xmlTable.put("workCity", "<WorkCity>"+value+"</WorkCity>");
                    inWorkCity = false;
                }
                if (inWorkState) {
                    xmlTable.put("workState", "<WorkState>"+value+"</WorkState>");
                    inWorkState = false;
                }
                if (inWorkZip) {
                    xmlTable.put("workZip", "<WorkZip>"+value+"</WorkZip>");
                    inWorkZip = false;
                }
                if (inWorkCountry) {
                    xmlTable.put("workCountry", "<WorkCountry>"+value+"</WorkCountry>");
                    inWorkCountry = false;
                }
                if (inNewAddress) {
                    xmlTable.put("newAddress", "<NewAddress>"+value+"</NewAddress>");
                    inNewAddress = false;
                }
                if (inNewCity) {
                    xmlTable.put("newCity", "<NewCity>"+value+"</NewCity>");
                    inNewCity = false;
                }
                if (inNewState) {
                    xmlTable.put("newState", "<NewState>"+value+"</NewState>");
                    inNewState = false;
                }
                if (inNewZip) {
                    xmlTable.put("newZip", "<NewZip>"+value+"</NewZip>");
                    inNewZip = false;
                }
                if (inNewCountry) {
                    xmlTable.put("newCountry", "<NewCountry>"+value+"</NewCountry>");
                    inNewCountry = false;
                }
                if (inLeadSource) {
                    xmlTable.put("leadSource", "<LeadSource>"+value+"</LeadSource>");
                    inLeadSource = false;
                }
                if (inLeadSourceName) {
                    xmlTable.put("leadSourceName", "<LeadSourceName>"+value+"</LeadSourceName>");
                    inLeadSourceName = false;
                }
                if (inCustomString3) {
                    xmlTable.put("customString3", "<CustomString3>"+value+"</CustomString3>");
                    inCustomString3 = false;
                }
                if (inCustomString2) {
                    xmlTable.put("customString2", "<CustomString2>"+value+"</CustomString2>");
                    inCustomString2 = false;
                }
                if (inCustomString1) {
                    xmlTable.put("customString1", "<CustomString1>"+value+"</CustomString1>");
                    inCustomString1 = false;
                }
                if (inOfficeShareFlag) {
                    xmlTable.put("officeShareFlag", "<OfficeShareFlag>"+value+"</OfficeShareFlag>");
                    inOfficeShareFlag = false;
                }
                if (inContactNotes) {
                    xmlTable.put("contactNotes", "<ContactNotes>"+value+"</ContactNotes>");
                    inContactNotes = false;
                }
                if (inChildren) {
                    xmlTable.put("children", "<Children>"+value+"</Children>");
                    inChildren = false;
                }
                if (inEntryDate) {
                    xmlTable.put("entryDate", "<EntryDate>"+value+"</EntryDate>");
                    inEntryDate = false;
                }

                // Clearing here means text between a closing tag and the next element's text is
                // included in that next value, which trim then removes when it is only whitespace.
                text.setLength(0);
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);

                text.append(new String(ch, start, length));
            }
        };

        // Parse the response
        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        return xmlTable;
    }

    /**
     * Reads the contact's current fields, then posts a full contact document in which first and
     * last name, salutation, print name, first email and the three phones come from the arguments
     * and every other field is copied from getClientFields. Example: fname First and lname Last
     * give <PrintName>First Last</PrintName> and <Salutation>Dear First,</Salutation>. Returns
     * success when the reply carries no errornum.
     */
    public String updateClient(int contactId, String fname, String lname, String email, String homePhone, String workPhone, String cellPhone)
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {
        Hashtable<String, String> clientProps = getClientFields(contactId);

        // Each name is escaped separately and joined with one space; formatPhone may throw here or
        // below before anything is sent.
        String fullName = escapeXml(fname) + " " + escapeXml(lname);
        String printName = "<PrintName>"+fullName+"</PrintName>";

        String salutation = "<Salutation>Dear " + escapeXml(fname) +",</Salutation>";

        String firstName = "<FirstName>"+escapeXml(fname)+"</FirstName>";

        String lastName = "<LastName>"+escapeXml(lname)+"</LastName>";

        String emailXML = "<Email>"+escapeXml(email)+"</Email>";

        String tempHomePhone = "<HomePhone>" + formatPhone(homePhone) + "</HomePhone>";
        String tempWorkPhone = "<WorkPhone>" + formatPhone(workPhone) + "</WorkPhone>";
        String tempCellPhone = "<CellPhone>" + formatPhone(cellPhone) + "</CellPhone>";

        String formattedHomePhone = tempHomePhone;
        String formattedWorkPhone = tempWorkPhone;
        String formattedCellPhone = tempCellPhone;

        // formatPhone returns an empty string for null or empty input, so those phones become
        // self-closing tags such as <HomePhone/> instead of empty pairs.
        if (formatPhone(homePhone).equals(""))
            formattedHomePhone = "<HomePhone/>";
        if (formatPhone(workPhone).equals(""))
            formattedWorkPhone = "<WorkPhone/>";
        if (formatPhone(cellPhone).equals(""))
            formattedCellPhone = "<CellPhone/>";

        // The ContactID attribute on the root element names the contact being replaced; addClient
        // sends the same document without it.
        String updatedClient = "<Contact applevel=\"3\" ContactID=\"" + contactId + "\">\n" +
                clientProps.get("contactType1") + "\n" +
                clientProps.get("contactType2") + "\n" +
                clientProps.get("contactType3") + "\n" +
                clientProps.get("contactType4") + "\n" +
                clientProps.get("contactType5") + "\n" +
                clientProps.get("contactType6") + "\n" +
                clientProps.get("contactType7") + "\n" +
                clientProps.get("contactType8") + "\n" +
                firstName + "\n" +
                lastName + "\n" +
                clientProps.get("partnerFirstName") + "\n" +
                clientProps.get("partnerLastName") + "\n" +
                salutation + "\n" +
                printName + "\n" +
                clientProps.get("pagerPhone") + "\n" +
                emailXML + "\n" +
                clientProps.get("email2") + "\n" +
                clientProps.get("email3") + "\n" +
                clientProps.get("email4") + "\n" +
                clientProps.get("entryDate") + "\n" +
                formattedHomePhone + "\n" +
                formattedWorkPhone + "\n" +
                formattedCellPhone + "\n" +
                clientProps.get("faxPhone") + "\n" +
                clientProps.get("phone1Type") + "\n" +
                clientProps.get("phone1") + "\n" +
                clientProps.get("phone2Type") + "\n" +
                clientProps.get("phone2") + "\n" +
                clientProps.get("comment") + "\n" +
                clientProps.get("mailAddressSel") + "\n" +
                clientProps.get("address") + "\n" +
                clientProps.get("city") + "\n" +
                clientProps.get("state") + "\n" +
                clientProps.get("zip") + "\n" +
                clientProps.get("country") + "\n" +
                clientProps.get("company") + "\n" +
                clientProps.get("workAddress") + "\n" +
                clientProps.get("workCity") + "\n" +
                clientProps.get("workState") + "\n" +
                clientProps.get("workZip") + "\n" +
                clientProps.get("workCountry") + "\n" +
                clientProps.get("newAddress") + "\n" +
                clientProps.get("newCity") + "\n" +
                clientProps.get("newState") + "\n" +
                clientProps.get("newZip") + "\n" +
                clientProps.get("newCountry") + "\n" +
                clientProps.get("leadSource") + "\n" +
                clientProps.get("leadSourceName") + "\n" +
                clientProps.get("customString3") + "\n" +
                clientProps.get("officeShareFlag") + "\n" +
                clientProps.get("contactNotes") + "\n" +
                clientProps.get("customString2") + "\n" +
                clientProps.get("customString1") + "\n" +
                clientProps.get("children") + "\n" +
                "<HasPCVAccess>1</HasPCVAccess>\n" +
                "</Contact>";

        // The document is sent under the same ClientXMLUpdate name as in addClient, posted to the
        // update endpoint.
        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("ClientXMLUpdate", updatedClient)
        };

        Log.d(logTag, updatedClient);

        HttpPost post = requester.createPost(apiRoot + "/DotNet" + "/ToolsAndHelpers/UpdateClient.ashx", params);
        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler();

        // Parse the response
        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        return "success";
    }

    /**
     * Posts the contact id and returns success when the reply has no errornum; server errors
     * arrive as the exceptions from throwIfError.
     */
    public String deleteContact(int contactId)
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {
        NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("ContactID", Integer.toString(contactId))
        };

        HttpPost post = requester.createPost(apiRoot + "/DotNet" + "/ToolsAndHelpers/DeleteContact.ashx", params);
        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler();

        // Parse the response
        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        return "success";
    }

    /**
     * Lists the contacts linked to one listing and returns true when any SAVEDLIST element's cid
     * equals clientId exactly, as strings; false when none does or the reply is empty.
     */
    private boolean isPropertyInList(final String sysPropId, final String clientId)
            throws IOException, AldeVexException, CookieException, GeneralException, LoginException {
        NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("Mode", "GetListContacts"),
                new BasicNameValuePair("SysPropID", sysPropId)
        };

        HttpGet get = requester.createGet(apiRoot + "/DotNET" + "/SavedList/ManagePropertyList.ashx", params);

        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        final boolean [] inList = new boolean[1];
        inList[0] = false;
        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                // All matching SAVEDLIST elements are checked; once set to true, the flag is never
                // cleared.
                if (qName.equalsIgnoreCase("SAVEDLIST")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("cid"))
                            if (attributes.getValue(cntAttr).equals(clientId))
                                inList[0] = true;
                    }
                }
            }
        };

        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        return inList[0];
    }

    /**
     * Collects the syspropid of each MEMBER inside a SAVEDLIST whose type is My Folder, ignoring
     * case. The flag is cleared at the closing tag of any SAVEDLIST, so members of other lists are
     * skipped. Duplicates are kept in reply order.
     */
    public ArrayList<String> getMyFolderPropertyIds() throws IOException, AldeVexException, CookieException, GeneralException, LoginException {
        NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("Mode", "GetProperties"),
                new BasicNameValuePair("ClientID", "0")
        };

        HttpGet get = requester.createGet(apiRoot + "/DotNET" + "/SavedList/ManagePropertyList.ashx", params);

        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        final ArrayList<String> propertyIds = new ArrayList<String>();
        final boolean [] inFolder = new boolean[1];
        inFolder[0] = false;
        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                if (qName.equalsIgnoreCase("SAVEDLIST")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        // getValue is looked up by name, so each SAVEDLIST with at least one
                        // attribute must carry type, since its value is dereferenced; the same
                        // test simply repeats once per attribute.
                        if (attributes.getValue("type").equalsIgnoreCase("My Folder"))
                            inFolder[0] = true;
                    }
                }
                if (inFolder[0]) {
                    if (qName.equalsIgnoreCase("MEMBER")) {
                        int numAttributes = attributes.getLength();
                        for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                            if (attributes.getQName(cntAttr).equals("syspropid"))
                                propertyIds.add(attributes.getValue(cntAttr));
                        }
                    }
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);
                // Resetting at the list's end keeps MEMBER elements of a following non-folder list
                // out of the result.
                if (qName.equalsIgnoreCase("SAVEDLIST"))
                    inFolder[0] = false;
            }
        };

        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        return propertyIds;
    }

    /**
     * Adds a listing to a saved list and, for a client, moves it to the group for cartType. Steps:
     * resolve the ML number to SysID and SubTypeID, reject a client listing already linked, fetch
     * the saved lists (ClientID 0 for the user's own folder), pick a target list, post an
     * AddSelected insert, then call moveToGroup for clients. Each step is a separate request with
     * no rollback if a later one fails.
     */
    public void addToCart(String sysPropId, String clientId, Fusion.CartType cartType, final boolean myFolder)
            throws IOException, AldeVexException, CookieException, GeneralException, LoginException {
        String [] keys = resolveLogicalKey(sysPropId);
        String sysId = keys[0];
        final String subTypeId = keys[1];

        // For a client the duplicate check runs before the list fetch; for the folder,
        // isPropertySaved runs only after the lists are read.
        if (!myFolder && isPropertyInList(sysId, clientId))
            throw new AldeVexException("The listing you have selected is already linked to this contact!");

        NameValuePair [] params = new NameValuePair[2];
        params[0] = new BasicNameValuePair("Mode", "GetLists");
        // ClientID 0 selects the user's own folder, the same value getMyFolderPropertyIds and
        // isPropertySaved send.
        if (myFolder)
            params[1] = new BasicNameValuePair("ClientID", "0");
        else
            params[1] = new BasicNameValuePair("ClientID", clientId);

        HttpGet get = requester.createGet(apiRoot + "/DotNET" + "/SavedList/ManagePropertyList.ashx", params);
        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        // Slots 0 to 4 hold the ids of the favorite, recommend, possibility, reject and note
        // lists, matched ignoring case; the slot whose list matches cartType is never filled and
        // stays null.
        final String [] lists = new String[4 + 1];

        // Overwritten by every id attribute read, so after parsing it holds the id of the last
        // SAVEDLIST in the reply.
        final String [] id = new String[1];

        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            boolean readId = false;
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                if (qName.equalsIgnoreCase("SAVEDLIST")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        // The name attribute is only checked after id has been read in the same
                        // element, so id must come before name in attribute order; readId is reset
                        // once name has been handled.
                        if (attributes.getQName(cntAttr).equals("id")) {
                            readId = true;
                            id[0] = attributes.getValue(cntAttr);
                        }
                        if (attributes.getQName(cntAttr).equals("name") && readId) {
                            if (attributes.getValue(cntAttr).equalsIgnoreCase("favorite") && cartType != Fusion.CartType.Favorite)
                                lists[0] = id[0];
                            if (attributes.getValue(cntAttr).equalsIgnoreCase("recommend") && cartType != Fusion.CartType.Recommended)
                                lists[1] = id[0];
                            if (attributes.getValue(cntAttr).equalsIgnoreCase("possibility") && cartType != Fusion.CartType.Possibility)
                                lists[2] = id[0];
                            if (attributes.getValue(cntAttr).equalsIgnoreCase("reject") && cartType != Fusion.CartType.Reject)
                                lists[3] = id[0];
                            if (attributes.getValue(cntAttr).equalsIgnoreCase("note") && cartType != Fusion.CartType.Note)
                                lists[4] = id[0];
                            readId = false;
                        }
                    }
                }
            }
        };

        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        // For the folder the duplicate check uses the resolved SysID against the syspropid values
        // isPropertySaved lists.
        if (myFolder && isPropertySaved(sysId))
            throw new AldeVexException("The listing you have selected is already in this Folder!");

        String targetId;

        // The first non-null slot wins in the order favorite, recommend, possibility, reject,
        // note; with none, the last list id read is used. Example: cartType Favorite with favorite
        // and reject lists present leaves slot 0 empty, so the reject list's id becomes the
        // target.
        if (lists[0] != null)
            targetId = lists[0];
        else if (lists[1] != null)
            targetId = lists[1];
        else if (lists[2] != null)
            targetId = lists[2];
        else if (lists[3] != null)
            targetId = lists[3];
        else if (lists[4] != null)
            targetId = lists[4];
        else
            targetId = id[0];

        // One insert member carries the resolved SysID and SubTypeID; the ids are placed in the
        // XML as read from the server, without escaping.
        String contact = "<UPDATE>\n" +
                "<SAVEDLIST id=\"" + targetId + "\">\n" +
                "<MEMBER verb=\"insert\" syspropid=\"" + sysId + "\" subtypeid=\"" + subTypeId + "\"/>\n" +
                "</SAVEDLIST>\n" +
                "</UPDATE>";

        System.out.println(contact);

        // The two-slot params array from the GET is reused and both slots are overwritten, so the
        // insert is sent without any ClientID.
        params[0] = new BasicNameValuePair("XMLInput", contact);
        params[1] = new BasicNameValuePair("Mode", "AddSelected");

        HttpPost post = requester.createPost(apiRoot + "/DotNET" + "/SavedList/ManagePropertyList.ashx", params);

        response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        loginHandler = new XmlResponseHandler();

        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        // Group values: Recommended 1, Favorite 2, Possibility 3, Reject 4, Note 8; any other cart
        // type leaves the group empty. The target list id is passed as moveToGroup's memberId.
        if (!myFolder) {
            String group = (cartType == Fusion.CartType.Recommended ? "1" : "");
            group = (cartType == Fusion.CartType.Favorite ? "2" : group);
            group = (cartType == Fusion.CartType.Possibility ? "3" : group);
            group = (cartType == Fusion.CartType.Reject ? "4" : group);
            group = (cartType == Fusion.CartType.Note ? "8" : group);

            moveToGroup(sysId, targetId, clientId, group);
        }
    }

    /**
     * Lists the user's own folder (ClientID 0) and returns true when any MEMBER's syspropid equals
     * sysPropId exactly, regardless of which list it sits in.
     */
    public boolean isPropertySaved(final String sysPropId)
            throws IOException, AldeVexException, CookieException, GeneralException, LoginException {
        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("Mode", "GetProperties"),
            new BasicNameValuePair("ClientID", "0")
        };

        HttpGet get = requester.createGet(apiRoot + "/DotNET" + "/SavedList/ManagePropertyList.ashx", params);

        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        final boolean [] inFolder = new boolean[1];
        final String [] propId = new String[1];
        propId[0] = sysPropId;
        inFolder[0] = false;
        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                if (qName.equalsIgnoreCase("MEMBER")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("syspropid"))
                            if (attributes.getValue(cntAttr).equals(propId[0]))
                                inFolder[0] = true;
                    }
                }
            }
        };

        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        return inFolder[0];
    }

    /**
     * Posts a TargetMoveSelected request that moves one listing, given by sysPropId inside the
     * list memberId, to the group for clientId. SubTypeID 1001 is fixed both as a form value and
     * on the member element. Server errors surface through throwIfError; nothing is returned.
     */
    public void moveToGroup(String sysPropId, String memberId, String clientId, String group)
            throws IOException, AldeVexException, CookieException, GeneralException, LoginException {
        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("TargetGroup", group),
            new BasicNameValuePair("SubTypeID", "1001"),
            new BasicNameValuePair("Mode", "TargetMoveSelected"),
            new BasicNameValuePair("ClientID", clientId),
            new BasicNameValuePair("XMLInput", "<MOVEMEMBERS>" +
                    "\n<SAVEDLIST id='"+memberId+"'>" +
                    "\n<MEMBER isread='1' syspropid='"+sysPropId+"' subtypeid='1001'/>" +
                    "\n</SAVEDLIST>" +
                    "\n</MOVEMEMBERS>"
            )
        };

        // All values, including the move XML, are logged in full.
        for(NameValuePair param : params) {
            Log.d(logTag, "Parameter: " + param.getName() + " -> " + param.getValue());
        }

        HttpPost post = requester.createPost(apiRoot + "/DotNET" + "/SavedList/ManagePropertyList.ashx", params);
        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        XmlResponseHandler loginHandler = new XmlResponseHandler();

        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();
    }

    /**
     * Lists all saved searches and keeps those that pass a score of at least 3 built from
     * applevel, subtypeid and cid, then returns them sorted by name ignoring case. Searches that
     * pass are copied into SavedSearch objects with id, name and cid.
     */
    public ArrayList<SavedSearch> getSavedSearches(final String clientId, final boolean hasClientId)
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {

        HttpGet get = requester.createGet(apiRoot + "/DotNet" + "/Search/GetSearchListLight.ashx");
        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        final ArrayList<SavedSearch> savedSearches = new ArrayList<SavedSearch>();

        // Handler to process results
        XmlResponseHandler searchHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);

                if (qName.equalsIgnoreCase("SEARCH")) {
                    int numAttributes = attributes.getLength();
                    // cntCid starts at 1 without a client id, so in that mode two of the three
                    // tests are enough; with a client id all three must pass.
                    int cntCid = (hasClientId ? 0 : 1);
                    SavedSearch savedSearch = new SavedSearch();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("applevel")) {
                            // A matching applevel adds 1, or 4 when mraFusionKeepUserSearches is
                            // true, which alone reaches the threshold. Example, client id given
                            // and keep flag false: applevel, subtypeid and cid all matching give 3
                            // and the search is kept; any two give 2 and it is dropped.
                            if (attributes.getValue(cntAttr).equals(settings.getBundle("mraFusionConfig").getString("SearchAppLevel"))) {
                                if (settings.getBoolean("mraFusionKeepUserSearches"))
                                    cntCid += 3;
                                cntCid += 1;
                            }
                        }

                        if (attributes.getQName(cntAttr).equals("subtypeid")) {
                            if (attributes.getValue(cntAttr).equals(settings.getBundle("mraFusionConfig").getString("SearchSubTypeId"))) {
                                cntCid += 1;
                            }
                        }

                        if (hasClientId) {
                            if (attributes.getQName(cntAttr).equals("cid")) {
                                if (attributes.getValue(cntAttr).equals(clientId)) {
                                    cntCid += 1;
                                }
                            }
                        } else {
                            if (attributes.getQName(cntAttr).equals("cid")) {
                                cntCid += 1;
                            }
                        }
                    }

                    // A second pass copies id, name and cid, so the score does not depend on the
                    // order in which attributes appear.
                    if (cntCid >= 3) {
                        for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                            if (attributes.getQName(cntAttr).equals("id")) {
                                savedSearch.setId(attributes.getValue(cntAttr));
                            }
                            if (attributes.getQName(cntAttr).equals("name")) {
                                savedSearch.setName(attributes.getValue(cntAttr));
                            }
                            if (attributes.getQName(cntAttr).equals("cid")) {
                                savedSearch.setContactId(attributes.getValue(cntAttr));
                            }
                        }
                        // Each kept SEARCH becomes a new object; a search without a name attribute
                        // would make the comparator throw during the sort below.
                        savedSearches.add(savedSearch);
                    }
                }
            }
        };

        parseXml(response, searchHandler);

        // Check for error
        searchHandler.throwIfError();

        // Sort by name
        Collections.sort(savedSearches, new SavedSearchNameComparator());

        // The list is sorted in place before returning, so callers receive it in case-insensitive
        // name order rather than reply order.
        return savedSearches;
    }

    /**
     * Turns a saved search into form fields through buildSearchParams, appends TableID 1,
     * SearchType 1, SearchID and, when clientId is not null, ClientID, then posts them. Returns
     * the distinct values of the first C cell of each R row, in order of first appearance.
     */
    public ArrayList<String> searchListings(String searchId, String clientId)
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {

        ArrayList<NameValuePair> searchParams = buildSearchParams(searchId);

        NameValuePair [] params;
        // Both branches fill the same trailing fields; the second only adds ClientID after them.
        if (clientId == null) {
            Log.d(logTag, "Has no contact ID.....");

            // toArray with a longer array copies the search fields to the front, and the extra
            // slots are filled next. Example: 5 search fields give an array of 8 with TableID at
            // 5, SearchType at 6 and SearchID at 7.
            params = searchParams.toArray(new NameValuePair[searchParams.size() + 3]);

            params[searchParams.size()] = new BasicNameValuePair("TableID", "1");
            params[searchParams.size() + 1] = new BasicNameValuePair("SearchType", "1");
            params[searchParams.size() + 2] = new BasicNameValuePair("SearchID", searchId);
        } else {
            Log.d(logTag, "Has contact ID.....");

            params = searchParams.toArray(new NameValuePair[searchParams.size() + 4]);

            params[searchParams.size()] = new BasicNameValuePair("TableID", "1");
            params[searchParams.size() + 1] = new BasicNameValuePair("SearchType", "1");
            params[searchParams.size() + 2] = new BasicNameValuePair("SearchID", searchId);
            params[searchParams.size() + 3] = new BasicNameValuePair("ClientID", clientId);
        }
        for(NameValuePair param : params) {
            Log.d(logTag, "Parameter: " + param.getName() + " -> " + param.getValue());
        }

        HttpPost post = requester.createPost(apiRoot + "/DotNET" + "/Search/GetResultsDirectXML.ashx", params);
        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        final ArrayList<String> listingIds = new ArrayList<String>();

        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            // inRecord is cleared after the first cell of a row, so later C cells in the same R
            // are ignored until the next R starts.
            boolean inRecord = false;
            boolean inCell = false;
            StringBuilder text = new StringBuilder();
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);

                if (qName.equalsIgnoreCase("R")) {
                    inRecord = true;
                }
                // A C element outside a row, or after the row's first cell, never sets inCell.
                if (qName.equalsIgnoreCase("C") && inRecord) {
                    inCell = true;
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);

                if (qName.equalsIgnoreCase("C") && inCell) {
                    String value = text.toString().trim();

                    inRecord = false;
                    inCell = false;

                    // Duplicates are skipped with a linear contains check, so order reflects first
                    // appearance.
                    if (!listingIds.contains(value))
                        listingIds.add(value);
                }
                text.setLength(0);
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);

                text.append(new String(ch, start, length));
            }
        };

        // Parse the response
        try {
            // A server error whose message contains Missing required search fields. is swallowed,
            // returning whatever ids were read, often none. Any other GeneralException is replaced
            // by a new one built from the handler's text and code; LoginException and
            // CookieException pass through unchanged.
            parseXml(response, loginHandler);

            // Check for error
            loginHandler.throwIfError();
        } catch (GeneralException e) {
            e.printStackTrace();
            // A missing search fields error is tolerated; anything else is rethrown
            if (!e.getMessage().contains("Missing required search fields.")) {
                // The new exception is built from the same handler state that throwIfError used,
                // so message and code match the original.
                throw new GeneralException(loginHandler.errorText.toString(), loginHandler.errorCode);
            }
        }

        return listingIds;
    }

    /**
     * Fetches a saved search definition and turns each CRIT element into form pairs named by
     * prefix plus field id: F for a single value, L and H for a range's low and high, O for the
     * operator. Values come from VAL text. For the field configured as ListingPrice with inthou
     * equal to 1, each value gets 000 appended.
     */
    private ArrayList<NameValuePair> buildSearchParams(String searchId)
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {
        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("IsLastSearch", "false"),
            new BasicNameValuePair("DataSet", "GetSearch"),
            new BasicNameValuePair("SearchID", searchId)
        };

        HttpPost post = requester.createPost(apiRoot + "/DotNet" + "/Search/GetXMLSearch.ashx", params);

        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        // Order matters to the caller only in that searchListings appends its own fields after
        // these.
        final ArrayList<NameValuePair> params1 = new ArrayList<NameValuePair>();

        // Operator codes that are not sent when a criterion has no value; any other operator is
        // still sent alone.
        final ArrayList<String> ignoreOps = new ArrayList<String>();
        ignoreOps.add("1");
        ignoreOps.add("4");
        ignoreOps.add("5");
        ignoreOps.add("6");
        ignoreOps.add("13");
        ignoreOps.add("33");
        ignoreOps.add("34");

        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            // Per-criterion state set on CRIT start and VAL text, used and reset at CRIT end.
            // point starts as an empty string so a VAL is accepted even before any fieldid has
            // been read.
            boolean inThous = false;
            boolean inVal = false;
            String point = "";
            String point2 = null;
            String point3 = null;
            String point4 = null;
            String op = null;
            String val = null;
            String crGroupId = null;
            String crSetId = null;
            String crGrpTypeId = null;
            String type = null;
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // cntCriteria is local to one startElement call, so inthou counts only when a
                // fieldid matching the price field comes earlier among the same element's
                // attributes.
                int cntCriteria = 0;
                super.startElement(uri, localName, qName, attributes);

                if (qName.equalsIgnoreCase("VAL")) {
                    // VAL text is collected only once some field name has been set; after a CRIT
                    // ends all three names are null until the next CRIT sets one.
                    if (point2 != null || point3 != null || point != null)
                        inVal = true;
                }

                // The subtype is kept until the next CRIT closes, where it is sent as SubTypeID.
                if (qName.equalsIgnoreCase("SEARCHCRITERIA")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("subtype")) {
                            type = attributes.getValue(cntAttr);
                        }
                    }
                }
                if (qName.equalsIgnoreCase("CRIT")) {
                    int numAttributes = attributes.getLength();
                    inThous = false;
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        // op is not reset at the end of a CRIT, so a CRIT without an op attribute
                        // reuses the previous criterion's operator.
                        if (attributes.getQName(cntAttr).equals("op")) {
                            op = attributes.getValue(cntAttr);
                        }
                    }
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("fieldid")) {
                            if (attributes.getValue(cntAttr).equals(settings.getBundle("mraFusionConfig").getString("ListingPrice")))
                                cntCriteria = 1;
                            // Example: fieldid 25 with op 4 sets point2 L25, point3 H25 and point4
                            // O25; any other op sets point F25 and point4 O25.
                            if (op != null && op.equals("4")) {
                                point2 = "L" + attributes.getValue(cntAttr);
                                point3 = "H" + attributes.getValue(cntAttr);
                                point4 = "O" + attributes.getValue(cntAttr);
                                Log.d(logTag, "Hit a field with two values: "+point2+" "+point3+" "+point4+" "+op);
                            } else {
                                point = "F" + attributes.getValue(cntAttr);
                                point4 = "O" + attributes.getValue(cntAttr);
                                Log.d(logTag, "There hasn't been any two valued fields: "+point+" "+point4);
                            }
                        }
                        if (attributes.getQName(cntAttr).equals("criteriagroupid")) {
                            crGroupId = "CG" + attributes.getValue(cntAttr);
                        }
                        if (attributes.getQName(cntAttr).equals("criteriasetid")) {
                            crSetId = "CS" + attributes.getValue(cntAttr);
                        }
                        if (attributes.getQName(cntAttr).equals("criteriagrouptypeid")) {
                            crGrpTypeId = "CT" + attributes.getValue(cntAttr);
                        }
                        // inthou counts only for the configured price field; for other fields the
                        // value 1 has no effect.
                        if (attributes.getQName(cntAttr).equals("inthou")) {
                            if (attributes.getValue(cntAttr).equals("1") && cntCriteria == 1) {
                                inThous = true;
                                Log.d(logTag, attributes.getQName(cntAttr)+" -> "+attributes.getValue(cntAttr));
                            }
                        }
                    }
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);

                // Range criteria are sent without the criteria-set suffix; only the single-value
                // path below appends it.
                if (qName.equalsIgnoreCase("CRIT")) {
                    if ((point2 != null || point3 != null) && val != null) {
                        // Range criteria carry a low and a high value
                        String [] vals = val.split(", ");
                        // Example: two VAL texts 100 and 200 join as 100, 200 and split back; if
                        // 25 is the configured price field with inthou 1, this adds L25=100000,
                        // H25=200000 and O25=4.
                        if (inThous) {
                            if (point3 == null)
                                params1.add(new BasicNameValuePair(point2, val + "000"));
                            else if (point2 == null)
                                params1.add(new BasicNameValuePair(point3, val + "000"));
                            else {
                                params1.add(new BasicNameValuePair(point2, vals[0] + "000"));
                                params1.add(new BasicNameValuePair(point3, vals[1] + "000"));
                            }
                        } else {
                            if (point3 == null)
                                params1.add(new BasicNameValuePair(point2, val));
                            else if (point2 == null)
                                params1.add(new BasicNameValuePair(point3, val));
                            else {
                                params1.add(new BasicNameValuePair(point2, vals[0]));
                                params1.add(new BasicNameValuePair(point3, vals[1]));
                            }
                        }
                        // The operator pair follows the value pairs, so each criterion contributes
                        // its values first and then its O field.
                        params1.add(new BasicNameValuePair(point4, op));
                        inThous = false;
                    } else if (val != null) {
                        // Example: F12 with criteriasetid 1, criteriagrouptypeid 2 and
                        // criteriagroupid 3 becomes F12_CS1_CT2_CG3, and O12 likewise; the suffix
                        // is added only when all three ids were read.
                        if (crGroupId != null && crGrpTypeId != null && crSetId != null) {
                            point += "_" + crSetId + "_" + crGrpTypeId + "_" + crGroupId;
                            point4 += "_" + crSetId + "_" + crGrpTypeId + "_" + crGroupId;
                        }

                        if (inThous) {
                            params1.add(new BasicNameValuePair(point, val + "000"));
                        } else {
                            params1.add(new BasicNameValuePair(point, val));
                        }
                        // insert the value of op into the search
                        params1.add(new BasicNameValuePair(point4, op));
                    } else {
                    // No value so add operator if necessary
                        if (op != null && !ignoreOps.contains(op)) {
                            // insert just the operator into the search
                            params1.add(new BasicNameValuePair(point4, op));
                        }
                    }

                    // type is cleared after every CRIT, so SubTypeID is added only for the first
                    // CRIT closed after a SEARCHCRITERIA element.
                    if (type != null)
                        params1.add(new BasicNameValuePair("SubTypeID", type));

                    // Prepare for next field
                    point = null;
                    // op and inThous are left as they are; inThous is reset when the next CRIT
                    // starts.
                    point4 = null;
                    point2 = null;
                    point3 = null;
                    val = null;
                    crSetId = null;
                    crGroupId = null;
                    crGrpTypeId = null;
                    type = null;
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);
                // Each VAL keeps only the first chunk of text the parser delivers after it starts,
                // because inVal is cleared right away; several VALs in one CRIT join with a comma
                // and a space.
                if (inVal) {
                    if (val == null)
                        val = new String(ch, start, length);
                    else
                        val += ", "+new String(ch, start, length);
                    inVal = false;
                }
            }
        };

        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        // Server errors are thrown above, so the list returned holds only pairs built from a reply
        // without an errornum.
        return params1;
    }

    /**
     * Sends an image to the server.
     *
     * @param imageUrl Location of the photo to upload.
     * @param viewPictureId View Picture ID. This is the identifier that denotes which view this image shows.
     * @param imgDesc Description associated with the photo.
     * @param MLNumber MLS Number associated with the listing.
     * @return a message describing the result of the upload
     */
    public String uploadImage(String imageUrl, int viewPictureId, String imgDesc, String MLNumber)
            throws AldeVexException, IOException, LoginException, GeneralException, CookieException {
        // The ML number is resolved to a SysID, which is then used for the permission check, the
        // image count and SysPropertyID; the ML number itself is sent as MLNumber.
        String sysId = resolveLogicalKey(MLNumber)[0];

        if (!getUserPermissions(sysId, false).isAddImage())
            throw new AldeVexException("User is not authorized to add an image...");

        // Session values are copied from the cookie store into form fields; a cookie that is
        // absent leaves its field null.
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();

        String userID = null;
        String userSessionID = null;
        String inactivityServer = null;
        String loginTS = null;
        String MLXAuth= null;

        // The count comes from a full image listing for the SysID and sets the next shot number.
        int numImages = getListingImages(sysId).size();

        for (Cookie cookie : cookies) {
            if (cookie.getName().equals("UserSessionID")) {
                userSessionID = cookie.getValue();
            }
            if (cookie.getName().equals("InactivityServer")) {
                inactivityServer = cookie.getValue();
            }
            if (cookie.getName().equals("LoginTS")) {
                loginTS = cookie.getValue();
            }
            if (cookie.getName().equals("MLXAuth")) {
                MLXAuth = cookie.getValue();
            }
            if (cookie.getName().equals("UserID")) {
                userID = cookie.getValue();
            }
        }

        String shotNumber;
        int maxImages = settings.getInt("mraFusionMaxPhotos");

        // Example: maxImages 10 and 9 images give shot number 10; with 10 images the call throws
        // before any upload request is built.
        if ((numImages + 1) <= maxImages) {
            shotNumber = "" + (numImages + 1);
        } else
            throw new AldeVexException(numImages+"/"+maxImages+" images already. Only " +
                    "" + maxImages + " images are allowed per listing...");


        // The fit and original rectangle sizes match the 640 by 480 scaling below, and the file
        // name ends with the shot number, e.g. user_phone_image10.
        NameValuePair[] params = new NameValuePair[] {
            new BasicNameValuePair("ViewPictureID", "" + viewPictureId),
            new BasicNameValuePair("UserSessionID", userSessionID),
            new BasicNameValuePair("ImgDesc", imgDesc),
            new BasicNameValuePair("InactivityServer", inactivityServer),
            new BasicNameValuePair("LoginTS", loginTS),
            new BasicNameValuePair("ImgShotNumber", shotNumber),
            new BasicNameValuePair("clientHandlesDoneFolder", "true"),
            new BasicNameValuePair("ImgCategory", "0"),
            new BasicNameValuePair("MLXAuth", MLXAuth),
            new BasicNameValuePair("SubTypID", "1"),
            new BasicNameValuePair("FitImgWidth", "640"),
            new BasicNameValuePair("FitImgHeight", "480"),
            new BasicNameValuePair("Filename", "user_phone_image"+shotNumber),
            new BasicNameValuePair("OrgImgRecB", "480"),
            new BasicNameValuePair("OrgImgRecL", "0"),
            new BasicNameValuePair("OrgImgRecR", "640"),
            new BasicNameValuePair("OrgImgRecT", "0"),
            new BasicNameValuePair("SysPropertyID", sysId),
            new BasicNameValuePair("sApplicationName", "Fusion"),
            new BasicNameValuePair("MLNumber", MLNumber),
            new BasicNameValuePair("UserID", userID),
            new BasicNameValuePair("SiteCode", siteCode),
            new BasicNameValuePair("Upload", "Submit Query")
        };

        // Values pass through loggableValue, so UserSessionID and MLXAuth are logged as *** and
        // the rest in full.
        for (NameValuePair param : params) {
            Log.d(logTag, param.getName() + " -> " + loggableValue(param));
        }

        String message = "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The image is loaded at up to 640 by 480, scaled again to that box, compressed as
            // JPEG at quality 100 and sent as the multipart filedata part.
            Bitmap bitmap = BitmapUtils.loadScaledBitmap(imageUrl, 640, 480);
            Bitmap output = BitmapUtils.scaleBitmap(bitmap, 640, 480);

            output.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            HttpPost postImage1 = requester.createMultipartPost(apiRoot + "/DotNET" + "/Image/UploadImage.ashx", "filedata", bos.toByteArray(), params);
            // The reply is read as a string and not parsed, so a server-side error does not change
            // the returned message; a NullPointerException in this block yields the error message
            // instead of an exception.
            requester.executeForString(postImage1);

            message += "Finished uploading the image to the server!\n";
        } catch (NullPointerException e) {
            e.printStackTrace();
            message += "Error uploading the image to the server!\n";
        }

        return message;
    }

    /**
     * Deletes one shot of a listing after a permission check. Every failure inside the request,
     * including LoginException and CookieException, is rethrown as a AldeVexException
     * with a fixed message.
     */
    public boolean deleteImage(String imageId, int imgShotNumber)
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {
        // imageId is resolved as a logical key and also sent as Ref; the permission check runs
        // outside the try block, so its exceptions keep their own types.
        String sysId = resolveLogicalKey(imageId)[0];

        if (!getUserPermissions(sysId, false).isDeleteImage())
            throw new AldeVexException("User is not authorized to add an image...");

        // Everything from building parameters to throwIfError sits in the try, which is why
        // exceptions from those steps reach the catch below.
        try {
            NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("ImgCatID", "0"),
                new BasicNameValuePair("Ref", imageId),
                new BasicNameValuePair("ViewPicID", "0"),
                new BasicNameValuePair("ImgShotNum", ""+imgShotNumber),
                new BasicNameValuePair("CMAPropID", "-1"),
                new BasicNameValuePair("SysPropID", sysId)
            };

            HttpPost post = requester.createPost(apiRoot + "/DotNET" + "/Image/DeleteImage.ashx", params);
            InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

            // Handler to process results
            XmlResponseHandler loginHandler = new XmlResponseHandler();

            // Parse the response
            parseXml(response, loginHandler);

            // Check for error
            loginHandler.throwIfError();

            return true;
        } catch (Exception e) {
            // The original exception is not attached, so its type and message are not available to
            // the caller.
            throw new AldeVexException("Unable to correctly parse integer(s) to string(s)...");
        }
    }

    /**
     * Checks the modify-image permission, resolving MLNumber first, and returns the request XML
     * without sending it; pass the result to modifyImageNameAndComments. Example: image id 7,
     * viewPictureId 3 and no comment give <Modify SysImageId="7" ViewPictureId="3" /> inside the
     * root element.
     */
    public String buildModifyImageXml(String MLNumber, String image_id, String newComments, int viewPictureId) throws IOException, AldeVexException, LoginException, GeneralException, CookieException {
        if (!getUserPermissions(MLNumber, true).isModifyImage())
            throw new AldeVexException("User is not authorized to edit this image...");

        String viewPicId = "";
        String comment = "";

        // -1 means leave the view unchanged: the ViewPictureId attribute is omitted.
        if (viewPictureId != -1) {
            viewPicId = "ViewPictureId=\""+viewPictureId+"\"";
        }

        // Null or empty comments omit the attribute; non-empty text is escaped so quotes and angle
        // brackets cannot break the attribute.
        if (!TextUtils.isEmpty(newComments))
            comment = "comment=\""+escapeXml(newComments)+"\"";

        return "<ModifyImageNameAndComments>\n" +
                "  <Modify SysImageId=\"" + image_id + "\" "+viewPicId+" "+comment+"/>\n" +
                "</ModifyImageNameAndComments>";
    }

    /**
     * Posts the XML from buildModifyImageXml as modifyRequest. Success is logged when a Modified
     * element appears; server errors are raised by throwIfError.
     */
    public void modifyImageNameAndComments(String modifyRequest) throws IOException, AldeVexException, LoginException, GeneralException, CookieException {

        NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("modifyRequest", modifyRequest)
        };

        HttpPost post = requester.createPost(apiRoot + "/DotNET" + "/Image/ModifyImageNameandComments.ashx", params);
        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                // The log line is written once per attribute of the Modified element, so an
                // element without attributes logs nothing.
                if (qName.equalsIgnoreCase("Modified")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        Log.d(logTag, "Image modification was successful.");
                    }
                }
            }
        };

        parseXml(response, loginHandler);
        // Check for error
        loginHandler.throwIfError();
    }

    /**
     * Posts the move request and does not read the reply body, so server-reported errors are not
     * raised here; only exceptions from the requester propagate.
     */
    public void moveImages(String moveRequest) throws IOException, AldeVexException {

        NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("moveRequest", moveRequest)
        };

        HttpPost post = requester.createPost(apiRoot + "/DotNET" + "/Image/MoveImages.ashx", params);
        // The success log follows unconditionally once the request returns.
        requester.executeForResponse(post).getResponse();

        Log.d(logTag, "Images successfully rearranged!");
    }

    /**
     * Returns one FusionPhoto per IMAGE element in reply order, with url, view id, name, id, slot
     * and description from its attributes. The value passed is sent as ReferenceIDList;
     * uploadImage passes a SysID here.
     */
    public ArrayList<IMraPhoto> getListingImages(String MLNumber)
            throws IOException, AldeVexException, LoginException, GeneralException {

        NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("AddQueryString", "1"),
                new BasicNameValuePair("ImgCategoryID", "0"),
                new BasicNameValuePair("ReferenceIDList", MLNumber),
                new BasicNameValuePair("TaxCode", "")
        };

        HttpGet get = requester.createGet(apiRoot + "/DotNET" + "/Image/GetImagePathXML.ashx", params);
        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        final ArrayList<IMraPhoto> listingPhotos = new ArrayList<IMraPhoto>();

        // Handler to process results
        XmlResponseHandler imageHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);

                // A new photo is added for every IMAGE element, even when none of the expected
                // attributes are present.
                if (qName.equalsIgnoreCase("IMAGE")) {
                    FusionPhoto photo = new FusionPhoto();
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("path")) {
                            photo.setUrl(attributes.getValue(cntAttr));
                        }
                        if (attributes.getQName(cntAttr).equals("viewpictureid")) {
                            // viewpictureid and slot are read with Integer.parseInt; a non-numeric
                            // value throws NumberFormatException, which parseXml does not catch.
                            photo.setViewPictureId(Integer.parseInt(attributes.getValue(cntAttr)));
                        }
                        if (attributes.getQName(cntAttr).equals("name")) {
                            photo.setName(attributes.getValue(cntAttr));
                        }
                        if (attributes.getQName(cntAttr).equals("SysImageID")) {
                            photo.setId(attributes.getValue(cntAttr));
                        }
                        if (attributes.getQName(cntAttr).equals("slot")) {
                            photo.setPosition(Integer.parseInt(attributes.getValue(cntAttr)));
                        }
                        if (attributes.getQName(cntAttr).equals("desc")) {
                            photo.setDescription(attributes.getValue(cntAttr));
                        }
                    }

                    listingPhotos.add(photo);
                }
            }
        };

        parseXml(response, imageHandler);

        // Check for error
        imageHandler.throwIfError();

        return listingPhotos;
    }

    /**
     * Returns one MraKeyValue per VIEWPICTURE element, with viewpictureid as id and name as value;
     * these ids are what uploadImage and buildModifyImageXml take as viewPictureId.
     */
    public ArrayList<MraKeyValue> getViewPictures()
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {

        HttpGet get = requester.createGet(apiRoot + "/DotNET" + "/Image/GetViewPictureXML.ashx");
        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        final ArrayList<MraKeyValue> viewPictures = new ArrayList<MraKeyValue>();

        // Handler to process results
        XmlResponseHandler imageHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);

                // Attributes absent from an element leave that key-value pair's fields unset, but
                // it is still added.
                if (qName.equalsIgnoreCase("VIEWPICTURE")) {
                    MraKeyValue viewPicture = new MraKeyValue();
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("viewpictureid")) {
                            viewPicture.setId(attributes.getValue(cntAttr));
                        }
                        if (attributes.getQName(cntAttr).equals("name")) {
                            viewPicture.setValue(attributes.getValue(cntAttr));
                        }
                    }

                    viewPictures.add(viewPicture);
                }
            }
        };

        parseXml(response, imageHandler);

        // Check for error
        imageHandler.throwIfError();

        return viewPictures;
    }

    /**
     * Resolves the listing, requests the fields in fieldIds (sent as DataFieldList) from one of
     * two endpoints chosen by quick, and maps column names to cell text. The nth C cell is stored
     * under the nth name, so the reply must list its columns in order before the cells, with no
     * more cells than names. The key subType, holding the resolved SubTypeID, is added last and
     * replaces any column of that name.
     */
    public HashMap<String, String> getListingFieldValues(String sysPropId, String fieldIds, boolean quick)
            throws LoginException, IOException, AldeVexException, GeneralException, CookieException {
        String[] keys = resolveLogicalKey(sysPropId);
        String sysId = keys[0];
        String subTypeId = keys[1];

        NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("SubTypeId", subTypeId),
                new BasicNameValuePair("Keys", sysId),
                new BasicNameValuePair("AddQueryString", "2"),
                new BasicNameValuePair("ignoredeleteflag", "1"),
                new BasicNameValuePair("TaxCode", this.siteCode),
                new BasicNameValuePair("strKeys", ""),
                new BasicNameValuePair("ImageForRelation", "0"),
                new BasicNameValuePair("DataFieldList", fieldIds)
        };

        HttpPost post;

        // quick selects the direct results endpoint; otherwise the query result endpoint is used,
        // with the same parameters.
        if (!quick)
            post = requester.createPost(apiRoot + "/DotNet" + "/Search/GetQueryResultXML.ashx", params);
        else
            post = requester.createPost(apiRoot + "/DotNET" + "/Search/GetResultsDirectXML.ashx", params);

        for(NameValuePair param : params) {
            Log.d(logTag, "Parameter: " + param.getName() + " -> " + param.getValue());
        }

        Log.d(logTag, "request: " + post.getURI());

        InputStream response = requester.executeForResponse(post).getResponse().getEntity().getContent();

        final ArrayList<String> listingIds = new ArrayList<String>();
        final HashMap<String, String> listingValues = new HashMap<String, String>();

        final int [] fieldCount = {0};

        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            boolean inValue = false;
            StringBuilder text = new StringBuilder();
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);

                if (qName.equalsIgnoreCase("COLUMN")) {
                    int numAttributes = attributes.getLength();
                    for (int i = 0; i < numAttributes; i++) {
                        // The contains test looks for the literal sysid, so that label is added
                        // only once however many COLUMN elements carry it; fieldid values are
                        // added every time.
                        if (attributes.getQName(i).equals("label") && attributes.getValue(i).equals("sysid") && !listingIds.contains("sysid"))
                            listingIds.add(attributes.getValue(i));
                        if (attributes.getQName(i).equals("fieldid"))
                            listingIds.add(attributes.getValue(i));
                    }
                }
                // inValue gates character data so whitespace between cells is not collected into a
                // value.
                if (qName.equalsIgnoreCase("C")) {
                    inValue = true;
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);

                if (qName.equalsIgnoreCase("C")) {
                    String value = text.toString().trim();

                    // fieldCount indexes the column list; with fieldids 10 and 20 and no sysid
                    // label, the first cell goes under 10 and the second under 20.
                    listingValues.put(listingIds.get(fieldCount[0]), value);

                    text.setLength(0);
                    inValue = false;
                    fieldCount[0]++;
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);

                if (inValue) {
                    text.append(new String(ch, start, length));
                }
            }
        };

        // Parse the response
        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        Log.d(logTag, "Returned values: " + listingValues.toString());

        // Added after parsing, so this key is present even when the reply has no cells.
        listingValues.put("subType", subTypeId);

        return listingValues;
    }

    /**
     * Sends a GET marked IsTemp 1 for the given SysID with the configured subtype and site code.
     * updateListing uses it both to clear an existing lock record and to remove the edited record
     * after a failed commit.
     */
    public String deleteRecord(String sysPropId) throws IOException, LoginException, AldeVexException, GeneralException, CookieException {
        NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("IsTemp", "1"),
                new BasicNameValuePair("SubTypeID", settings.getBundle("mraFusionConfig").getString("SearchSubTypeId")),
                new BasicNameValuePair("SysID", sysPropId),
                new BasicNameValuePair("TaxCode", siteCode)
        };

        HttpGet get = requester.createGet(apiRoot + "/DotNET" + "/ListingMaintenance/DeleteRecord.ashx", params);
        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        XmlResponseHandler deleteHandler = new XmlResponseHandler();

        // Parse the response
        parseXml(response, deleteHandler);

        // Check for error
        deleteHandler.throwIfError();

        return "success";
    }

    /**
     * Edits a listing in several server steps: clear an existing lock, open the record for edit,
     * validate and collect each new field value, optionally validate the address, set a date flag,
     * commit, then forward the values to a second server. Failures after the record is opened run
     * a cleanup that removes or records the sysPropId and rethrow. The caller's fieldValuesInput
     * map is changed by this method.
     */
    public String updateListing(String MLNumber, HashMap<String, String> fieldValuesInput, boolean requiresValidation)
            throws IOException, AldeVexException, LoginException, GeneralException, CookieException {

        // If reading preferences fails, appSharedPreferences stays null; the bookkeeping in the
        // catch blocks below calls edit on it.
        SharedPreferences appSharedPreferences = null;
        try {
            appSharedPreferences = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        } catch (Exception e) {
            Log.e(logTag, "SharedPreferences was not set!");
            e.printStackTrace();
        }

        String [] keys = resolveLogicalKey(MLNumber);
        String sysId = keys[0];
        String subTypeId = keys[1];

        // The permission check uses the resolved SysID and runs before the try, so a refusal
        // throws without any cleanup.
        if (!getUserPermissions(sysId, false).isModifyRecord())
            throw new AldeVexException("User is not authorized to modify this listing.");

        try {
            // A non-empty lock id is deleted through deleteRecord before the edit starts; a null
            // or empty id skips this step.
            String lockId = getLockId(sysId);

            if (lockId != null && !lockId.equals("")) {
                String deleteLock = deleteRecord(lockId);
                Log.d(logTag, "lockId="+lockId+" "+deleteLock);
            }

            NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("SubTypeID", subTypeId),
                new BasicNameValuePair("SysID", sysId),
                new BasicNameValuePair("DbAction", "2"),
                new BasicNameValuePair("EditMode", "1"),
                new BasicNameValuePair("TaxCode", siteCode),
                new BasicNameValuePair("IncludeVV", "0")
            };

            // Opens the record for edit with DbAction 2 and EditMode 1; the Listing element's
            // SysPropID is stored in the sysPropId field, and every later step in this method uses
            // that field rather than the resolved SysID.
            HttpGet get = requester.createGet(apiRoot + "/DotNET" + "/ListingMaintenance/GetFieldData.ashx", params);
            InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

            XmlResponseHandler populateHandler = new XmlResponseHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    // If the reply has no Listing SysPropID, the field keeps its previous value
                    // from an earlier call.
                    if (qName.equalsIgnoreCase("Listing")) {
                        int numAttributes = attributes.getLength();
                        for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                            if (attributes.getQName(cntAttr).equals("SysPropID"))
                                setSysPropId(attributes.getValue(cntAttr));
                        }
                    }
                }
            };

            parseXml(response, populateHandler);

            // Check for error
            populateHandler.throwIfError();

            // Collects the form pairs forwarded at the end; each key is field_ plus the field id.
            ArrayList<NameValuePair> params1 = new ArrayList<NameValuePair>();

            Bundle fusionConfig = settings.getBundle("mraFusionConfig");

            // Set the status field before the others.
            if (fieldValuesInput.containsKey(fusionConfig.getString("ListingStatus"))) {

                // The status field, when present, is validated and added first and then removed
                // from the caller's map so the loop below does not add it again.
                validateField(sysPropId, siteCode, fusionConfig.getString("ListingStatus"),
                        fieldValuesInput.get(fusionConfig.getString("ListingStatus")));

                params1.add(new BasicNameValuePair("field_" + fusionConfig.getString("ListingStatus"),
                        fieldValuesInput.get(fusionConfig.getString("ListingStatus"))));

                // Remove status key from HashMap so it won't be added twice
                fieldValuesInput.remove(fusionConfig.getString("ListingStatus"));
            }

            // Loop through the fieldValuesInput and make sure all new values are validated.
            // If all new values have been validated move onto building the NameValuePair.
            Iterator<Map.Entry<String, String>> iterator = fieldValuesInput.entrySet().iterator();
            Map.Entry entry;
            // Every entry is removed from fieldValuesInput as it is handled, so after success the
            // caller's map is empty. Entries with a null key or value are dropped without
            // validation. validateField throws on the first rejected value, leaving the remaining
            // entries in the map.
            while (iterator.hasNext()) {
                entry = iterator.next();

                System.out.println("HashMap Parameter: " + entry.getKey() + " -> " + entry.getValue());

                // Validate each field. Make sure no invalid values will be inputted into the map.
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Each value is checked by its own server request, so n fields cost n requests
                    // before the commit.
                    validateField(sysPropId, siteCode, (String) entry.getKey(), (String) entry.getValue());

                    params1.add(new BasicNameValuePair("field_" + entry.getKey(), (String) entry.getValue()));
                }

                // Remove each entry once processed
                iterator.remove();
            }

            // The same handler is reused for the next reply; any errornum from the first would
            // already have been thrown.
            XmlResponseHandler addressHandler = new XmlResponseHandler();

            // Address validation can be skipped by configuration
            if (!settings.getBoolean("mraFusionSkipValidation") && requiresValidation) {
                // Runs only when mraFusionSkipValidation is false and the caller asked for
                // validation.
                NameValuePair [] addressParams = new NameValuePair[] {
                    new BasicNameValuePair("SysPropID", sysPropId)
                };

                HttpGet validateAddress = requester.createGet(apiRoot + "/DotNET" + "/ListingMaintenance/ValidateAddress.ashx", addressParams);
                InputStream inputStream = requester.executeForResponse(validateAddress).getResponse().getEntity().getContent();

                parseXml(inputStream, addressHandler);

                // Check for error
                addressHandler.throwIfError();
            }

            // Sent on every update with SetDate 0, whether or not address validation ran.
            NameValuePair [] hudParams = new NameValuePair[] {
                new BasicNameValuePair("SysPropertyID", sysPropId),
                new BasicNameValuePair("SetDate", "0")
            };

            HttpGet setHudViolationDate = requester.createGet(apiRoot + "/DotNET" + "/ToolsAndHelpers/SetHudViolationDate.ashx", hudParams);
            InputStream inputStream = requester.executeForResponse(setHudViolationDate).getResponse().getEntity().getContent();

            // Parsing into the reused handler adds to its state; throwIfError then raises anything
            // this reply reports.
            parseXml(inputStream, addressHandler);

            // Check for error
            addressHandler.throwIfError();

            // The commit uses the configured SearchSubTypeId, not the SubTypeID resolved from the
            // ML number.
            NameValuePair [] updateParams = new NameValuePair[] {
                new BasicNameValuePair("SysID", sysPropId),
                new BasicNameValuePair("SubTypeID", settings.getBundle("mraFusionConfig").getString("SearchSubTypeId")),
                new BasicNameValuePair("DbAction", "2"),
                new BasicNameValuePair("TaxCode", siteCode)
            };

            HttpGet updateListing = requester.createGet(apiRoot + "/DotNET" + "/ListingMaintenance/CommitRecord.ashx", updateParams);
            HttpResponse fusionResponse = requester.executeForResponse(updateListing).getResponse();

            InputStream updateResponse = fusionResponse.getEntity().getContent();

            final String [] message = new String[1];

            final boolean [] inMessage = new boolean[1];
            inMessage[0] = false;

            // Handler to process results
            XmlResponseHandler updateHandler = new XmlResponseHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    // Success equal to False, ignoring case, sets inMessage so later character
                    // data goes into errorText; the Text attribute of Message supplies the message
                    // that is thrown.
                    if (qName.equalsIgnoreCase("CommitResults")) {
                        int numAttributes = attributes.getLength();
                        for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                            if (attributes.getQName(cntAttr).equals("Success")) {
                                if (attributes.getValue(cntAttr).equalsIgnoreCase("False"))
                                    inMessage[0] = true;
                            }
                        }
                    }
                    // If several Message elements appear, the last Text attribute is the one
                    // reported.
                    if (qName.equalsIgnoreCase("Message")) {
                        int numAttributes = attributes.getLength();
                        for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                            if (attributes.getQName(cntAttr).equals("Text"))
                                message[0] = attributes.getValue(cntAttr);
                        }
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    super.characters(ch, start, length);
                    // Text is added to errorText directly, but hasError stays false, so
                    // throwIfError does not raise for a failed commit; the inMessage check below
                    // does.
                    if (inMessage[0])
                        errorText.append(ch, start, length);
                }
            };

            parseXml(updateResponse, updateHandler);

            // Check for error
            updateHandler.throwIfError();

            // On a failed commit the edited record is deleted and a GeneralException thrown; the
            // general catch below receives it, runs the lock cleanup and throws a new
            // GeneralException with the same message.
            if (inMessage[0]) {
                Log.e(logTag, message[0]);

                // Failed to commit, so delete the record.
                deleteRecord(sysPropId);
                throw new GeneralException(message[0]);
            }

            // The list is copied into an array because createPost takes parameters as an array.
            NameValuePair [] arrayParams = new NameValuePair[params1.size()];
            for (int cnt = 0; cnt < params1.size(); cnt++)
                arrayParams[cnt] = params1.get(cnt);

            // Forward the new values to the listing update server

            try {

                // Values are also posted to mraListingUpdateUrl followed by / and the ML number;
                // an AldeVexException from this call is only logged and the method still returns
                // success.
                HttpPost postUpdateServer = requester.createPost(settings.getString("mraListingUpdateUrl") + "/" + MLNumber, arrayParams);
                requester.executeForString(postUpdateServer);
            }catch(AldeVexException ex){
                Log.e(logTag, "Unable to make MRA server update. Fusion server updated correctly though..", ex);
            }

            Log.d("Listing Information", "Site Code: " + siteCode);
            Log.d("Listing Information", "SysID: " + sysId);
            Log.d("Listing Information", "SysPropID: " + sysPropId);
            Log.d("Listing Information", "MLS#: " + MLNumber);

            return "success";
        } catch (IOException ex) {

        // After a network failure, a non-null sysPropId is handed to removeSavedSearch on
        // Fusion.getInstance(); if that throws, the id is recorded in APP_PREFS under the next
        // numbered key for later removal. The field may hold a value from an earlier call when the
        // failure came before GetFieldData.
        if (sysPropId != null) {
            Log.d(logTag, "Lock was created because of network trouble!");
            try {
                Fusion fusion = Fusion.getInstance();

                fusion.removeSavedSearch(sysPropId);

                Log.d(logTag, "Lock was removed and not stored!");
            } catch (Exception e) {
                // Example: lockCount 2 becomes 3 and the id is stored under tempSysId_3, so
                // numbering starts at 1 and each failure uses a new key.
                SharedPreferences.Editor editor = appSharedPreferences.edit();

                // Increment lock count by one
                int lockCount = appSharedPreferences.getInt("lockCount", 0);
                editor.putInt("lockCount", lockCount + 1);

                // Place a temp lock listing key to delete later.
                editor.putString("tempSysId_" + (lockCount + 1), sysPropId);

                editor.commit();

                Log.d(logTag, "Lock count: " + appSharedPreferences.getInt("lockCount", 0));
                Log.d(logTag, "TempSysID_" + (lockCount + 1) + " to Delete: " + appSharedPreferences.getString("tempSysId_" + (lockCount + 1), ""));
            }
        }
        // Only the message is kept; the original stack trace is not attached to the new
        // IOException.
        throw new IOException(ex.getMessage());
    } catch (Exception e) {
            // Every other exception from the try, including LoginException, CookieException,
            // AldeVexException and the commit failure above, takes the same cleanup path and ends
            // as a GeneralException carrying only the message.
            if (sysPropId != null) {
                Log.e(logTag, "Lock was created because of a General Exception!");

                e.printStackTrace();

                try {
                    Fusion fusion = Fusion.getInstance();

                    fusion.removeSavedSearch(sysPropId);

                    Log.d(logTag, "Lock was removed and not stored!");
                } catch (Exception e1) {
                    SharedPreferences.Editor editor = appSharedPreferences.edit();

                    // Increment lock count by one
                    int lockCount = appSharedPreferences.getInt("lockCount", 0);
                    editor.putInt("lockCount", lockCount + 1);

                    // Place a temp lock listing key to delete later.
                    editor.putString("tempSysId_" + (lockCount + 1), sysPropId);

                    editor.commit();

                    Log.d(logTag, "Lock count: " + appSharedPreferences.getInt("lockCount", 0));
                    Log.d(logTag, "TempSysID_" + (lockCount + 1) + " to Delete: " + appSharedPreferences.getString("tempSysId_" + (lockCount + 1), ""));
                }
            }
            Log.e(logTag, "ERROR: Failed to add temp SysPropId to constants array...");
            e.printStackTrace();
            // The server error code is not carried over, so callers cannot tell login or cookie
            // failures apart from the message alone.
            throw new GeneralException(e.getMessage());
        }
    }

    /**
     * Asks for the locking details of one record and returns the sysid of the last LOCKS element
     * in the reply, or null when there is none.
     */
    public String getLockId(String sysId) throws LoginException, GeneralException, CookieException, AldeVexException, IOException {
        NameValuePair [] params = new NameValuePair[] {
                new BasicNameValuePair("TableType", "1"),
                new BasicNameValuePair("SysID", sysId)
        };

        HttpPost getLockingDetails = requester.createPost(apiRoot + "/DotNET" + "/ListingMaintenance/GetRecordLockingDetails.ashx", params);
        HttpResponse lockResponse = requester.executeForResponse(getLockingDetails).getResponse();

        final String [] lockId = new String[1];

        InputStream lockContent = lockResponse.getEntity().getContent();

        XmlResponseHandler locksHandler = new XmlResponseHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);

                // Only the LOCKS element's sysid attribute is read; other lock details in the
                // reply are ignored.
                if (qName.equalsIgnoreCase("LOCKS")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("sysid"))
                            lockId[0] = attributes.getValue(cntAttr);
                    }
                }
            }
        };

        parseXml(lockContent, locksHandler);

        // Check for error
        locksHandler.throwIfError();

        // Errors were thrown above, so null here means the reply had no LOCKS sysid and no
        // errornum.
        return lockId[0];
    }

    /**
     * Asks the server to check one value for one field of the record being edited. It returns
     * normally when the reply has no errornum; otherwise throwIfError throws. The siteCode
     * parameter shadows the field, though updateListing passes the field anyway.
     */
    private void validateField(String sysPropId, String siteCode, String resoInput,
                               String fieldInput) throws IOException, AldeVexException, CookieException, GeneralException, LoginException {

        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("DbAction", "2"),
            new BasicNameValuePair("SubTypeID", settings.getBundle("mraFusionConfig").getString("SearchSubTypeId")),
            new BasicNameValuePair("SysPropID", sysPropId),
            new BasicNameValuePair("TaxCode", siteCode),
            new BasicNameValuePair("FieldID", resoInput),
            new BasicNameValuePair("Value", fieldInput)
        };

        HttpPost validateField = requester.createPost(apiRoot + "/DotNET" + "/ListingMaintenance/ValidateField.ashx", params);
        InputStream validateResponse = requester.executeForResponse(validateField).getResponse().getEntity().getContent();

        XmlResponseHandler validateHandler = new XmlResponseHandler();

        // Parse the response
        parseXml(validateResponse, validateHandler);

        // Check for error
        validateHandler.throwIfError();

    }

    /**
     * Resolves a logical key (ML Number) to its SysID and SubTypeID.
     */
    protected String[] resolveLogicalKey(String logicalKey) throws IOException, AldeVexException, LoginException, GeneralException, CookieException {
        // Returns a two-element array: index 0 the SysID and index 1 the SubTypeID, from the
        // RECORD element's attributes. Either entry is null when absent, and if several RECORD
        // elements appear the last one wins. Callers index the result directly, e.g.
        // resolveLogicalKey(key)[0].
        NameValuePair [] params = new NameValuePair[] {
            new BasicNameValuePair("TableType", "1"),
            new BasicNameValuePair("LogicalKey", logicalKey)
        };

        HttpGet get = requester.createGet(apiRoot + "/DotNet" + "/ListingMaintenance/LogicalKeyToPhysKey.ashx", params);
        InputStream response = requester.executeForResponse(get).getResponse().getEntity().getContent();

        // The array itself is the return value, so the handler writes straight into what the
        // caller receives.
        final String[] sysId = new String[2];

        // Handler to process results
        XmlResponseHandler loginHandler = new XmlResponseHandler() {
            boolean inCell = false;
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);

                if (qName.equalsIgnoreCase("RECORD")) {
                    int numAttributes = attributes.getLength();
                    for (int cntAttr = 0; cntAttr < numAttributes; cntAttr++) {
                        if (attributes.getQName(cntAttr).equals("SysID"))
                            sysId[0] = attributes.getValue(cntAttr);
                        if (attributes.getQName(cntAttr).equals("SubTypeID"))
                            sysId[1] = attributes.getValue(cntAttr);
                    }
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);

                if (qName.equalsIgnoreCase("C")) {
                    inCell = false;
                }
            }
        };

        // Parse the response
        parseXml(response, loginHandler);

        // Check for error
        loginHandler.throwIfError();

        // Parameters are logged after parsing, so a thrown server error skips this log.
        for(NameValuePair param : params) {
            Log.d(logTag, "Parameter: " + param.getName() + " -> " + param.getValue());
        }

        return sysId;
    }

    /**
     * Parses a reply with a fresh SAX parser each call. SAXException and
     * ParserConfigurationException are only logged, so malformed or cut-off XML returns normally
     * with whatever the handler collected. Server errors reach callers only through throwIfError,
     * and IOException and runtime exceptions thrown inside handlers propagate.
     */
    protected void parseXml(InputStream response, XmlResponseHandler handler) throws IOException {
        try {
            // Every handler extends XmlResponseHandler, so external entity references resolve to
            // an empty source instead of being fetched.
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(response), handler);
        } catch (SAXException e) {
            Log.e(logTag, String.valueOf(e.getMessage()));
        } catch (ParserConfigurationException e) {
            Log.e(logTag, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Null or empty input returns an empty string; otherwise every non-digit is removed and
     * exactly ten digits must remain. Example: 123.456.7890 becomes (123) 456-7890, while 12-34
     * throws NumberFormatException saying 1234 was not 10 digits long.
     */
    private String formatPhone(String phone) throws NumberFormatException {
        String formattedPhone;
        // NOT NULL OR EMPTY
        if (phone != null && !phone.equals("")) {
            // REMOVE ALL NON-DIGITS
            String unformattedPhone = phone.replaceAll("[^\\d]", "");
            // IF THE NUMBER OF DIGITS IS TEN...
            if (unformattedPhone.length() == 10) {
                // IF IT'S DIGITS ONLY...
                if (isDigitsOnly(unformattedPhone)) {
                    // Splits the ten digits 3, 3 and 4 into area code, exchange and line parts.
                    formattedPhone = "(" + unformattedPhone.substring(0, 3) + ") " + unformattedPhone.substring(3, 6) + "-" + unformattedPhone.substring(6, 10);
                } else
                // This phone number does not only contain digits
                    throw new NumberFormatException("Phone Number Error: " + unformattedPhone + " was not in a digit-only format...");
            } else
                // This phone number does not have ten digits when non-digits are removed.
                throw new NumberFormatException("Phone Number Error: " + unformattedPhone + " was not 10 digits long...");
        } else
            formattedPhone = "";
        return formattedPhone;
    }

    /**
     * Hashes the string's ISO-8859-1 bytes with MD5 and returns 32 lowercase hex digits;
     * characters outside that charset are replaced by ? before hashing.
     */
    private String md5Hash(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The charset fixes the bytes regardless of the device's default encoding, so the same
        // password gives the same hash on every device.
        md.update(str.getBytes("iso-8859-1"));
        return toHex(md.digest());
    }

    /**
     * True when BigInteger accepts the string, which also allows one leading plus or minus sign;
     * false for empty text or any other character.
     */
    private boolean isDigitsOnly(String input) {
        boolean numPassed = false;
        try {
            new BigInteger(input);

            numPassed = true;
        } catch ( Exception e) {}

        return numPassed;
    }

    /**
     * Turns each byte into two lowercase hex characters, high nibble first. Example: byte 0xAF,
     * which is -81 as a Java byte, gives af.
     */
    private String toHex(byte[] raw) {
        String HEXES = "0123456789abcdef";

        StringBuilder hex = new StringBuilder();
        // Masking with 0xF0 and 0x0F uses only the byte's low eight bits, so sign extension of
        // negative bytes does not affect the index.
        for (byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }

        return hex.toString();
    }

    /**
     * Only writer of the sysPropId field; called from the GetFieldData handler in updateListing.
     */
    private void setSysPropId(String sysPropId) {
        this.sysPropId = sysPropId;
    }

    // Credentials and session tokens are kept out of the log
    private static String loggableValue(NameValuePair param) {
        String name = param.getName();
        // Names are compared exactly, so a parameter with a different casing of these names is
        // logged in full.
        if (name.equals("Pwd") || name.equals("PIN") || name.equals("UserSessionID") || name.equals("MLXAuth"))
            return "***";
        return param.getValue();
    }

    // Escapes user-entered text placed inside request XML
    private static String escapeXml(String value) {
        // TextUtils.htmlEncode replaces <, >, &, ' and " with entities, e.g. A&B becomes A&amp;B;
        // null is returned unchanged.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Base for every response handler in this class: it records ERROR elements and DupRecordCheck
     * errors, and throwIfError turns them into exceptions after parsing. Overrides call super in
     * startElement and characters so error capture keeps working; an endElement override that
     * skips super leaves inError set after an ERROR element, so later text also lands in
     * errorText.
     */
    public static class XmlResponseHandler extends DefaultHandler {
        /**
         * True between the start and end of an ERROR element; characters adds text to errorText
         * only while it is set.
         */
        boolean inError;
        /**
         * Parsed from errornum; 0 when it is not a number or when set by DupRecordCheck.
         */
        int errorCode;
        /**
         * Set only when an ERROR element carries an errornum attribute, and never reset, so one
         * handler instance keeps reporting the same error.
         */
        boolean hasError = false;
        /**
         * Collects text from ERROR elements, DupRecordCheck errors and, in updateListing, failed
         * commit text.
         */
        StringBuffer errorText = new StringBuffer();
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // <ERROR errornum="-1">Invalid Login Information</ERROR>

            if(qName.equalsIgnoreCase("ERROR")) {
                // The rebuilt tag is only for the debug log; the logged name=value pairs are
                // unquoted.
                String tag = "<"+qName+" ";
                for (int cnt = 0; cnt < attributes.getLength(); cnt++) {
                    tag += attributes.getQName(cnt) + "=" + attributes.getValue(cnt) + " ";
                    if (attributes.getQName(cnt).equals("errornum")) {
                        String errorCode = attributes.getValue(cnt);

                        try {
                            // A non-numeric errornum is logged and stored as 0, but hasError is
                            // still set below, so throwIfError throws a GeneralException unless
                            // the text names a cookie failure.
                            this.errorCode = Integer.parseInt(errorCode);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            this.errorCode = 0;
                        }

                        hasError = true;
                    }
                }

                Log.d(logTag, tag + ">");

                // Set even when no errornum attribute is present, so text is collected though
                // throwIfError will not throw for it.
                inError = true;
            } else if (qName.equalsIgnoreCase("DupRecordCheck")) {
                // The Error attribute must exist, since its value is compared with equals. Its
                // text is recorded with code 0 but hasError is not set, so throwIfError raises for
                // it only when an ERROR element with errornum also appeared.
                if (!attributes.getValue("Error").equals("")) {
                    errorCode = 0;
                    errorText.append(attributes.getValue("Error"));
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Closing the ERROR element stops text collection; text from a second ERROR element is
            // added to the same buffer.
            if (qName.equalsIgnoreCase("ERROR")) {
                Log.d(logTag, errorText + "");
                Log.d(logTag, "<"+qName+">");
                inError = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Outside an ERROR element, text is ignored here; subclasses collect their own values.
            if (inError) {
                errorText.append(ch, start, length);
            }
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities are never loaded
            return new InputSource(new StringReader(""));
        }

        /**
         * Classifies the error after parsing; && binds tighter than ||. CookieException when the
         * code is -1000 and the upper-cased text contains VALID HTTP RETRY CHECK FAILED, or
         * whenever it contains HTTPCONTEXT CONTEXT. LoginException for codes -14, -13, -1 and -6,
         * or for -1000 with INCORRECT LOGIN INFORMATION ERROR. Anything else is a
         * GeneralException. Example: errornum -6 with any text gives LoginException.
         */
        public boolean throwIfError() throws GeneralException, LoginException, CookieException {
            if (hasError) {
                String fusionErrorMessage = errorText.toString();
                String temp = fusionErrorMessage.toUpperCase();
                // Upper-casing the text makes these phrase checks ignore case; the original text
                // is what the exception carries.
                if (errorCode == -1000 && temp.contains("VALID HTTP RETRY CHECK FAILED") || temp.contains("HTTPCONTEXT CONTEXT"))
                    throw new CookieException(fusionErrorMessage, errorCode);
                else if (errorCode == -14 || errorCode == -13 || errorCode == -1 || errorCode == -6
                        || (errorCode == -1000 && temp.contains("INCORRECT LOGIN INFORMATION ERROR")))
                    throw new LoginException(fusionErrorMessage, errorCode);
                else
                    throw new GeneralException(fusionErrorMessage, errorCode);
            }
            // Returns true only when no errornum was seen; callers in this class ignore the return
            // value and rely on the exception.
            return true;
        }
    }
}
