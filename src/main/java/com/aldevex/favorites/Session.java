/*
 * Reads the login flag from the APP_PREFS shared preferences, treating a missing flag or any
 * exception while reading as logged out, and defines named credential fields.
 */
package com.aldevex.favorites;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;

public abstract class Session
{
  public final static boolean isLoggedIn()
  {
    boolean loggedIn = false;
    try
    {
      final SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences(
          "APP_PREFS", 0);
      loggedIn = prefs.getBoolean("loggedIn", false);
    }
    catch (Exception e)
    {
      loggedIn = false;
    }
    return loggedIn;
  }
  
  public final static class CredentialField
  {
    /**
     * Shared constants with mutable values, so a value set through one reference is seen by every
     * user of the same constant.
     */
    public final static CredentialField EMAIL = new CredentialField("Email");
    public final static CredentialField USERNAME = new CredentialField("Username");
    public final static CredentialField PASSWORD = new CredentialField("Password");
    public final static CredentialField HINT = new CredentialField("Hint");
    
    private String name = null;
    private String value = null;
    
    protected CredentialField(String name)
    {
      this.name = name;
    }
    
    public void setValue(String value)
    {
      this.value = value;
    }
    
    public final String getValue()
    {
      return this.value;
    }
    
  }

}
