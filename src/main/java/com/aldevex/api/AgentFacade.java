/*
 * Wraps the agent HTTP calls and keeps the selected agent's profile in the "APP_PREFS" shared
 * preferences. The fetch methods turn IOException and AldeVexException into an empty model object,
 * so callers get a value instead of an exception. saveAgent and clearAgent each start a background
 * AsyncTask that sends setBranding with the stored username and password. They then edit the
 * preferences on the calling thread without waiting for that task. fetchAgentAsync and
 * refreshAgent combine a fetch with saveAgent, and save only when the fetched agent has a
 * non-empty id.
 */
package com.aldevex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.AgentApi;
import com.aldevex.http.HttpContextManager;
import com.aldevex.models.Agent;
import com.aldevex.models.AgentResult;

import java.io.IOException;

public class AgentFacade {

    public interface AgentCallback {
        void onComplete();
    }

    /**
     * Blocks on the network call; on IOException or AldeVexException the stack trace is printed
     * and an empty AgentResult is returned.
     */
    public AgentResult fetchAgents() {
        AgentResult result;
        AgentApi api = new AgentApi();
        try {
            result = api.fetchAgents();
        } catch (IOException ex) {
            result = new AgentResult();
            ex.printStackTrace();
        } catch (AldeVexException ex) {
            result = new AgentResult();
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Same pattern as fetchAgents for one agent: a failed request yields a new empty Agent rather
     * than an exception.
     */
    public Agent fetchAgent(String agentId) {
        Agent result;
        AgentApi api = new AgentApi();
        try {
            result = api.fetchAgent(agentId);
        } catch (IOException ex) {
            result = new Agent();
            ex.printStackTrace();
        } catch (AldeVexException ex) {
            result = new Agent();
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Runs fetchAgent on a background thread and handles the result on the main thread; callback
     * must not be null, since onComplete is called in every case.
     */
    public void fetchAgentAsync(final String agentId, final AgentCallback callback) {
        new AsyncTask<Void, Void, Agent>() {
            @Override
            protected Agent doInBackground(Void... params) {
                Agent result = null;

                // fetchAgent already absorbs its checked exceptions, so this catch covers runtime
                // failures and leaves result null.
                try {
                    result = fetchAgent(agentId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(Agent agent) {
                // A null result or an agent without an id is not saved, so the stored agent stays
                // unchanged before the callback fires.
                if (agent != null && !TextUtils.isEmpty(agent.getAgentId())) {
                    saveAgent(agent);
                }
                callback.onComplete();
            }
        }.execute();
    }

    /**
     * Synchronous variant of fetchAgentAsync: the request runs on the calling thread, and the code
     * relies on fetchAgent returning a non-null Agent.
     */
    public void refreshAgent(final String agentId) {
        Agent agent = fetchAgent(agentId);
        if (!TextUtils.isEmpty(agent.getAgentId())) {
            saveAgent(agent);
        }
    }

    public void saveAgent(final Agent agent) {

        BaseApplication application = BaseApplication.getInstance();

        // Credentials are read on the calling thread and captured as finals for the background
        // task; missing keys give empty strings.
        final SharedPreferences prefs = application.getSharedPreferences("APP_PREFS",
                Context.MODE_PRIVATE);
        final String username = prefs.getString("username", "");
        final String password = prefs.getString("password", "");
        // The branding request is not awaited and its failures are only printed, so the preference
        // commit below happens whatever the server answers.
        new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... unused) {
                try {
                    AgentApi api = new AgentApi();
                    api.setBranding(username, password, agent.getAgentId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();

        // Values written unconditionally replace the previous agent's values, and passing a null
        // string to putString removes that key.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("agentCellPhone", agent.getCellPhone());
        editor.putString("agentId", agent.getAgentId());
        editor.putString("agentName", agent.getName());
        editor.putString("agentEmail", agent.getEmail());
        editor.putString("agentOfficeName", agent.getOfficeName());
        editor.putString("agentPhoto", agent.getPhotoUrl());
        editor.putInt("agentPhotoWidth", agent.getPhotoWidth());
        editor.putInt("agentPhotoHeight", agent.getPhotoHeight());
        editor.putInt("agentLogoWidth", agent.getLogoWidth());
        editor.putInt("agentLogoHeight", agent.getLogoHeight());

        // The brand flag picks which number is stored under agentPhoneNumber: getPrimaryPhone when
        // true, getPhoneNumber otherwise.
        if (BrandConfig.getInstance().getBoolean("mraAgentBrandUsePrimaryPhone")) {
            editor.putString("agentPhoneNumber", agent.getPrimaryPhone());
        } else {
            editor.putString("agentPhoneNumber", agent.getPhoneNumber());
        }


        // From here on each value is written only if non-empty, so an empty field keeps whatever
        // the preferences held before, possibly from an earlier saved agent.
        final String logoUrl = agent.getLogoUrl();
        if (!TextUtils.isEmpty(logoUrl)) {
            editor.putString("agentLogo", logoUrl);
        }

        String colorBG = agent.getBgColor();
        if (!TextUtils.isEmpty(colorBG)) { // Save this if color is not empty
            editor.putString("agentBackgroundColor", colorBG);
        }

        String colorHeader = agent.getHeaderColor();
        if (!TextUtils.isEmpty(colorHeader)) { // Save this if color is not empty
            editor.putString("agentHeaderColor", colorHeader);
        }

        String headerText = agent.getHeaderText();
        if (!TextUtils.isEmpty(headerText)) { // Save this if string is not empty
            editor.putString("agentHeaderText", headerText);
        }

        String textColor = agent.getTextColor();
        if (!TextUtils.isEmpty(textColor)) { // Save this if color is not empty
            editor.putString("agentTextColor", textColor);
        }

        String isCompany = agent.getIsCompany();
        if (!TextUtils.isEmpty(isCompany)) { // Save this if string is not empty
            editor.putString("agentIsCompany", isCompany);
        }

        String shortUrl = agent.getShortUrl();
        if (!TextUtils.isEmpty(shortUrl)) { // Save this if string is not empty
            editor.putString("agentShortUrl", shortUrl);
        }

        // agentOfficeName and agentCellPhone were already put above, so writing them again with
        // the same value leaves the result unchanged.
        String agentOfficeName = agent.getOfficeName();
        if (!TextUtils.isEmpty(agentOfficeName)) {
            editor.putString("agentOfficeName", agentOfficeName);
        }

        String agentOfficePhone = agent.getOfficePhone();
        if (!TextUtils.isEmpty(agentOfficePhone)) {
            editor.putString("agentOfficePhone", agentOfficePhone);
        }

        String agentCellPhone = agent.getCellPhone();
        if (!TextUtils.isEmpty(agentCellPhone)) {
            editor.putString("agentCellPhone", agentCellPhone);
        }

        String agentWebsite = agent.getAgentWebsite();
        if (!TextUtils.isEmpty(agentWebsite)) {
            editor.putString("agentWebsite", agentWebsite);
        }

        String agentIsOffice = agent.isOffice();
        if (!TextUtils.isEmpty(agentIsOffice)) {
            editor.putString("agentIsOffice", agentIsOffice);
        }

        String agentHostName = agent.getHostName();
        if (!TextUtils.isEmpty(agentHostName)) {
            editor.putString("agentHostName", agentHostName);
        }

        editor.putBoolean("agentEnabled", agent.isAgentEnabled());

        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * Reverses saveAgent: it sends setBranding with a null agent id in the background, removes the
     * stored agent keys, and drops HTTP and WebView cookies.
     */
    public void clearAgent() {

        BaseApplication application = BaseApplication.getInstance();

        final SharedPreferences prefs = application.getSharedPreferences("APP_PREFS",
                Context.MODE_PRIVATE);
        final String username = prefs.getString("username", "");
        final String password = prefs.getString("password", "");
        new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... unused) {
                try {
                    AgentApi api = new AgentApi();
                    api.setBranding(username, password, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();

        // The keys removed here match those saveAgent writes, apart from agentOfficeName and
        // agentIsOffice, which remain set.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove("agentId");
        editor.remove("agentName");

        editor.remove("agentPhoneNumber");
        editor.remove("agentOfficePhone");
        editor.remove("agentCellPhone");

        editor.remove("agentEmail");
        editor.remove("agentPhoto");
        editor.remove("agentPhotoWidth");
        editor.remove("agentPhotoHeight");
        editor.remove("agentLogoWidth");
        editor.remove("agentLogoHeight");

        editor.remove("agentLogo");
        editor.remove("agentBackgroundColor");
        editor.remove("agentHeaderColor");
        editor.remove("agentHeaderText");
        editor.remove("agentTextColor");
        editor.remove("agentIsCompany");
        editor.remove("agentShortUrl");
        editor.remove("agentWebsite");
        editor.remove("agentHostName");

        editor.remove("agentEnabled");

        // Preferences are committed before cookies are cleared; both the HTTP client's cookies and
        // the WebView CookieManager store are emptied.
        editor.commit();

        HttpContextManager.getInstance().clearCookies();

        // Also clear the cookies used by web views
        final CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
    }

}
