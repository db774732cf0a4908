/*
 * Turns an error response body into a code, a number and a message, expecting an object shaped
 * like {"Error":{"ErrorCode":…,"ErrorNumber":…,"Message":…}}. If parsing fails, it logs the body,
 * keeps it in rawJson and reports "Unknown error". The nested Type enum lists known errors, each
 * with a name, an HTTP status and an error number.
 */
package com.aldevex.apis.matrix.model;

import android.util.Log;

import org.json.JSONObject;

public class MatrixError
{
    private static final String TAG = MatrixError.class.getSimpleName();
    
    private int errorCode;
    private int errorNumber;
    private String message;
    private String rawJson;
    
    public MatrixError(String json)
    {
        try
        {
            JSONObject jobj = new JSONObject(json);
            JSONObject error = jobj.getJSONObject("Error");
            
            // Fields are read one at a time, so if a later one is missing, earlier ones keep their
            // parsed values while message is replaced in the catch. Numbers not reached stay 0.
            this.errorCode = error.getInt("ErrorCode");
            this.errorNumber = error.getInt("ErrorNumber");
            this.message = error.getString("Message");
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error converting JSON to Error", e);
            Log.e(TAG, "errorJson = " + json);
            
            this.message = "Unknown error";
            this.rawJson = json;
        }
    }
    
    @Override
    public String toString()
    {
        // For code 403, number 6010 and message "Bad login" this yields three lines: "ErrorCode:
        // 403", "ErrorNumber: 6010" and "Message: Bad login".
        return new StringBuilder()
            .append("ErrorCode: ")
            .append(errorCode)
            .append("\nErrorNumber: ")
            .append(errorNumber)
            .append("\nMessage: ")
            .append(message).toString();
    }
    
    public int getErrorNumber() 
    { 
        return errorNumber; 
    }
    
    public String getMessage() 
    { 
        return message; 
    }
    
    public enum Type
    {
        AUTH_FAILED_INVALID_APP_CREDS("Authentication Failed - Invalid App Credentials", 403, 6000),
        AUTH_FAILED_INVALID_USER_CREDS("Authentication Failed - Invalid User Credentials", 403, 6010),
        NOT_AUTHENTICATED("Not Authenticated", 403, 6020),
        SERVICE_USAGE_LIMIT_EXCEEDED("Service Usage Limit Exceeded", 502, 7000),
        AGENT_NOT_TEAM_MEMBER("Agent Not Team Member", 404, 8000),
        CONTACT_NOT_FOUND("Contact Not Found", 404, 8010),
        SAVED_SEARCH_NOT_FOUND("Saved Search Not Found", 404, 8020),
        AUTO_EMAIL_NOT_FOUND("Auto Email Not Found", 404, 8030),
        TABLE_NOT_FOUND("Table Not Found", 404, 8030);
        
        private String name;
        private int errorCode;
        private int errorNumber;
        
        /**
         * The httpCode argument is stored as errorCode, so getErrorCode returns the HTTP status,
         * for example 404 for CONTACT_NOT_FOUND.
         */
        private Type(String name, int httpCode, int errorNumber)
        {
            this.name = name;
            this.errorCode = httpCode;
            this.errorNumber = errorNumber;
        }
        
        public String getName() { return name; }
        public int getErrorCode() { return errorCode; }
        public int getErrorNumber() { return errorNumber; }
    }
}
