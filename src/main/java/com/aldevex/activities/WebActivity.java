/*
 * Shows a web page given in the com.aldevex.URL extra and routes custom link schemes to native
 * actions. onCreate gives the WebView a ChromeClient, which drives the progress bar and JavaScript
 * alerts, and a PageWebViewClient, which handles link routing, HTTP auth and the page title. When
 * the network is up, it runs PageLoadTask to fetch the page with brand headers and hand the HTML
 * to the WebView. authHost, taken from the starting URL, limits which host receives the stored
 * credentials. Load errors end in a dialog whose Ok button closes the activity.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.api.AgentFacade;
import com.aldevex.commutehelpers.NetworkUtil;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.CookieHttpApi;
import com.aldevex.http.RequestResponsePair;
import com.aldevex.models.Agent;
import com.aldevex.util.DevToolTrigger;
import com.aldevex.util.PhoneHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class WebActivity extends BaseActivity {
	protected static final String logTag = WebActivity.class.getSimpleName();
	private WebView webView;
    private ProgressBar progressBar;    
    /**
     * Agent from the SELECTED_AGENT extra; it may be null, so the analytics code checks it before
     * reading its fields.
     */
    private Agent agent;
    private BrandConfig appSettings;
    /**
     * Host of the starting URL, or null when no URL was given; it is the only host that receives
     * the stored username and password.
     */
    private String authHost;
    
    public class ChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
        	// The bar shows only while a load is partway done, so it is hidden at 0 and at 100.
        	progressBar.setVisibility(progress > 0 && progress < 100 ? View.VISIBLE : View.INVISIBLE);
            progressBar.setProgress(progress);
        }
        
        /**
         * Replaces the page's alert with a native dialog; returning true tells the WebView the
         * alert is handled, and the page's script waits until result is confirmed or cancelled.
         */
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {            
            AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);

            builder.setMessage(message);

            // Dismissing the dialog without the button still releases the script through cancel.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });

            builder.show();
            return true;    
        }
    }
    
    // Needed to handle clicks on links and subsequent pages
    public class PageWebViewClient extends WebViewClient {
    	/**
    	 * Every URL is intercepted because the method always returns true, so the WebView never
    	 * follows a link itself and any scheme not matched below is dropped without notice.
    	 */
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) 
    	{
    		// The scheme is everything before the first colon, e.g. geo for geo:0,0.
    		int firstColon = url.indexOf(":");
    		String scheme = url.substring(0, firstColon);
    		// This one exact URL is not opened; the user sees a toast instead.
    		if ( url.equals("http://www.bookashowing.com/?sua=Y") )
    		{
    			Toast.makeText(WebActivity.this, "The main BAS site is currently unavailable", Toast.LENGTH_SHORT)
    						.show();
    		}
    		else if( scheme.equals("launch") )
    		{
    			// launch: wraps an inner URL that is handled outside the page; final_url is the
    			// inner URL with the launch prefix removed.
    			final String final_url = url.substring(firstColon+1);
    			final String newScheme = final_url.substring(0, final_url.indexOf(":"));
    			if( newScheme.equals("tel") || newScheme.equals("telprompt") ) {
    				Map<String,String> params = new HashMap<String, String>();
    		        if (agent != null) {
    		        params.put("Agent Id", agent.getAgentId());
    		        params.put("Agent Name", agent.getName());
    			    params.put("Agent Phone", agent.getPhoneNumber());
    		        }
    		        FlurryAgent.logEvent("CallAgentViaDirectory", params);

    				// E.g. launch:tel:5551234?smsAvailable=true gives final_url
    				// tel:5551234?smsAvailable=true, newScheme tel and phoneUrl
    				// 5551234?smsAvailable=true. The query starts at index 7, so 5551234 is
    				// offered for a call or text. Without the flag, the whole phoneUrl, query
    				// included, goes to callNumber.
    				String phoneUrl = final_url.substring(newScheme.length() + 1);
    				int queryStringIndex = phoneUrl.indexOf(('?'));
    				
    				// Check if a phone number is available for SMS
    				if (queryStringIndex >= 0 && phoneUrl.indexOf("smsAvailable=true", queryStringIndex) >= 0) {
    					String phoneNumber = phoneUrl.substring(0, queryStringIndex);
    					PhoneHelper.promptCallOrText(WebActivity.this, phoneNumber);
    				} else {
    					PhoneHelper.callNumber(WebActivity.this, phoneUrl);
					}
    			}
    			else if( newScheme.equals("http") || newScheme.equals("https")) {
    			    // Inner http and https links open in an external viewer rather than this
    			    // WebView; inner schemes other than tel, telprompt, http and https are
    			    // ignored.
    			    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(final_url));
    				startActivity( i );
    			}
    		}
    		else if( scheme.equals("sms") )
    		{
                // Everything after sms: is passed unchanged as the address extra to the messaging
                // app.
                String number = url.substring(firstColon+1);
                Intent i = new Intent(Intent.ACTION_VIEW);
           
                Map<String,String> params = new HashMap<String, String>();
                if (agent != null) {
                params.put("Agent Id", agent.getAgentId());
                params.put("Agent Name", agent.getName());
                }
                FlurryAgent.logEvent("TextAgentViaDirectory", params);

                i.setType("vnd.android-dir/mms-sms");
    			i.putExtra("address", number);
    			startActivity(i);
    		}
    		else if( scheme.equals("mailto") )
    		{
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			Map<String,String> params = new HashMap<String, String>();
    	        if (agent != null) {
    	        params.put("Agent Id", agent.getAgentId());
    	        params.put("Agent Name", agent.getName());
    	        }
    		    FlurryAgent.logEvent("EmailAgentViaDirectory", params);
    			// A chooser lets the user pick the mail app every time.
    			startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
    		}
    		else if (scheme.equals("setagent")) {
                try {
                    URL actualUrl = new URL(String.format( "http%s", url.substring( firstColon ) ));
                    
                    String[] params = actualUrl.getQuery().split("&");

                    // Parameters are scanned in order, and only the first agent_id is acted on;
                    // the loop breaks once the task starts.
                    for( int i=0; i<params.length; i++ )
                    {
                        String paramName = URLDecoder.decode( params[i].split("=")[0], "utf-8" );
                        String paramValue = URLDecoder.decode( params[i].split("=")[1], "utf-8" );

                        if( paramName.equals("agent_id") )
                        {
                            Map<String,String> eventParams = new HashMap<String, String>();
                            eventParams.put("Agent Id", paramValue);
                            if (agent != null) {
                            	eventParams.put("Agent Name", agent.getName());
                            }
                            FlurryAgent.logEvent("AgentBrandingViaDirectory", eventParams);
                            
                            // Refreshes the chosen agent off the main thread behind a progress
                            // dialog, then returns to the main menu and closes this screen.
                            new AsyncTask() {
                                ProgressDialog progressDialog;

                                @Override
                                protected Object doInBackground(Object[] params) {
                                    return connectAgent((String[]) params);
                                }

                                @Override
                                protected void onPostExecute(Object result) {
                                    onAgentConnected((Void) result);
                                }

                                @Override
                                protected void onPreExecute() {
                                    progressDialog = ProgressDialog.show(WebActivity.this, "", 
                                        getString(R.string.please_wait_connect_agent));
                                }
                                
                                protected Void connectAgent(String ... params) {
                                    AgentFacade agentFacade = new AgentFacade();
                                    // Any failure is only logged and null is returned, so
                                    // onAgentConnected navigates to the main menu whether or not
                                    // the refresh worked.
                                    try {
                                        agentFacade.refreshAgent(params[0]);
                                    } catch(Exception exc) {
                                        Log.e(logTag, "Error setting agent", exc);
                                    }
                                    return null;
                                }

                                protected void onAgentConnected(Void result) {
                                    progressDialog.dismiss();
                                    
                                    BaseApplication app = (BaseApplication) getApplicationContext();
                                    Class clazz;
									try {
										// MainMenuActivity is resolved through
										// BaseApplication.findClass; if that fails, the activity
										// still finishes but without setting RESULT_OK.
										clazz = app.findClass("activities.MainMenuActivity");
										Intent intent = new Intent(getApplicationContext(), clazz);
	                                    // CLEAR_TOP brings an existing main menu instance forward
	                                    // and closes the activities stacked above it.
	                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                    startActivity( intent );
	                                    setResult(RESULT_OK);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
									}
                                    finish();
                                }
                            }.execute(new String[]{paramValue});
                            break;
                        }
                    }                   
                } catch(MalformedURLException exc) {
                    exc.printStackTrace();
                } catch(UnsupportedEncodingException exc) {
                    exc.printStackTrace();
                }
            } else if( scheme.equals("agents") ) {
                try {
                    // Same scheme-to-http conversion as setagent; the first office_id parameter
                    // opens AgentListActivity for that office.
                    URL actualUrl = new URL(String.format( "http%s", url.substring( firstColon ) ));
                    
                    String[] params = actualUrl.getQuery().split("&");

                    for( int i=0; i < params.length; i++ )
                    {
                        String paramName = URLDecoder.decode( params[i].split("=")[0] );
                        String paramValue = URLDecoder.decode( params[i].split("=")[1] );
                        if( paramName.equals("office_id") )
                        {
                            Intent intent = new Intent(getApplicationContext(), AgentListActivity.class );
                            intent.putExtra("com.aldevex.OFFICEID", paramValue);
                            startActivity(intent);
                            break;
                        }
                    }            
                } catch (MalformedURLException e) {
                	Log.e(logTag, "MalformedURLException! Url: "+url);
                }
            } else if(scheme.equals("photos")) {
            	try {
            		BaseApplication app = (BaseApplication) getApplicationContext();
                    Class clazz = app.findClass("activities.PictureViewerActivity");
	                Intent intent = new Intent(getApplicationContext(), clazz);
	                // The whole photos: URL, scheme included, is passed as the extra.
	                intent.putExtra("com.aldevex.PHOTOS", url);
	                startActivity(intent);
            	} catch(ClassNotFoundException e) {
            		Log.e(logTag, "Could not start picture viewer activity");
            	}
            }
    		else if( scheme.equals("geo") ){
	            Intent mapRequest = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            startActivity(mapRequest);
	        }			
            else if( scheme.equals("tel") )
    		{
                // tel: links go straight to callNumber, unlike launch:tel:, which can offer a text
                // message as well.
                String number = url.substring(firstColon+1);
                PhoneHelper.callNumber(WebActivity.this, number);
    		}
    		else if( scheme.startsWith("http") )
    		{
                // startsWith matches both http and https. With the mraOpenAgentSiteInBrowser brand
                // flag set, the link leaves the app; otherwise PageLoadTask fetches it with an
                // empty header map, since only onCreate sets brand headers.
                if (BrandConfig.getInstance().getBoolean("mraOpenAgentSiteInBrowser")) {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else {
    		    	PageLoadTask task = new PageLoadTask();
    		    	task.setFetchData(true);
    		    	task.execute(new String[]{url});
                }
    		}
    		return true;
    	}
        
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials go only to the host of the starting URL, compared ignoring case; any
            // other host, or a null one, gets the default WebViewClient handling.
            if (host == null || authHost == null || !host.equalsIgnoreCase(authHost)) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                return;
            }
            SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
            String username = prefs.getString("username", "");
            String password = prefs.getString("password", "");
            handler.proceed(username, password);
        }
    	
    	public void onPageFinished(WebView view, String url) {
    		TextView title = (TextView) findViewById(R.id.title);
    		// Keeps the current title when the page has none or is about:blank.
    		if( title != null && view.getTitle() != null && !view.getTitle().equals("about:blank") )
    		{
    			title.setText(view.getTitle());
    		}
    	}
    }
    
    /**
     * Fetches a URL in the background and gives the result to the WebView on the main thread. With
     * fetchData set, the body is downloaded through CookieHttpApi and loaded as HTML; otherwise
     * the NO_DATA marker makes showPage have the WebView load the URL itself. A fetch failure
     * yields null, which shows the error dialog.
     */
    protected class PageLoadTask extends AsyncTask
    {
    	/**
    	 * Set by fetchPage and read by showPage to find the base URL for the loaded HTML.
    	 */
    	private RequestResponsePair response;
    	private String url;
    	private boolean fetchData = false;
    	/**
    	 * Extra request headers; empty unless setHeaders is called before execute.
    	 */
    	private Map<String, String> headers = new HashMap<String, String>();
    	
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchPage((String[]) params);
		}

        @Override
        protected void onPostExecute(Object result) {
        	showPage((String) result);
        }
        
        public void setHeaders(Map<String, String> headerMap) {
        	headers = headerMap;
        }

        public void setFetchData(boolean fetch) {
        	fetchData = fetch;
        }
        
        protected String fetchPage(String ... params) {
        	this.url = params[0];
        	String data = null;
        	if (fetchData) {
        		CookieHttpApi api = new CookieHttpApi();
        		try {
					response = api.fetchResponse(url, headers);
					data = readResponse(response.getResponse());					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (AldeVexException e) {
					e.printStackTrace();
				}
        	} else {
        		// Marker string that tells showPage to load url directly instead of using fetched
        		// HTML.
        		data = "NO_DATA";
        	}
			
			return data;
        }
        
        protected void showPage(String data) {
        	if (data != null) {
        		if (data.equals("NO_DATA")) {
        			webView.loadUrl(url);
        		} else if ( response.getRequest() != null) {
					// The request URI serves as both base URL and history URL, so relative links
					// in the fetched HTML resolve against the page they came from.
					String baseUrl = response.getRequest().getRequestLine().getUri();
					webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", baseUrl); // TODO - fix assumed UTF-8 encoding
        		}
        	} else {
        		showError(getString(R.string.error_loading_web_page));
        	}
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        // getExtras is used without a null check, so the activity must be started with extras that
        // include com.aldevex.URL.
        String url = getIntent().getExtras().getString("com.aldevex.URL");
        // The dev override runs before authHost is derived, so credentials and brand headers
        // follow the overridden URL.
        url = DevToolTrigger.applyDevUrlOverride(url);
        authHost = url != null ? Uri.parse(url).getHost() : null;
        agent =  getIntent().getParcelableExtra("com.aldevex.SELECTED_AGENT");
        appSettings = BrandConfig.getInstance();
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);        
        webView = (WebView)findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient( new PageWebViewClient() );
        webView.setWebChromeClient(new ChromeClient());   
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Stops the WebView from offering to save form passwords.
        webView.getSettings().setSavePassword(false);
        
        // Enable the zoom controls
        if (url != null && url.contains("realist")) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
        }
        
        View backButton = findViewById(R.id.btn_back);
        if( backButton != null ) {
            backButton.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            } );
        }

        // Without a network, the page is never requested, and the error dialog's Ok closes the
        // screen.
        if (NetworkUtil.isNetworkAvailable(this)) {
        	PageLoadTask pageLoader = new PageLoadTask();
        	// Brand headers are built from the starting URL and sent only on this first fetch, not
        	// on links fetched later.
        	pageLoader.setHeaders(appSettings.buildHeaders(url));
        	pageLoader.setFetchData(true);
        	pageLoader.execute(new String[]{url});
        } else {
            showError(getString(R.string.network_problem));
        }
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
    	// Stops any load when the activity leaves the screen; onPause does the same earlier, when
    	// the activity is only partly hidden.
    	if (webView != null) {
    		webView.stopLoading();
    	}
    }
    
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	if (webView != null) {
    		webView.stopLoading();
    	}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				String url = webView.getUrl();
				// For URLs containing these substrings, back skips WebView history and falls
				// through to the default handling.
				if (url != null && (url.contains("showings.com") || url.contains("transactiondesk"))) {
					Log.d("WebActivity", "Ignoring back button special handling for showings.com URL");
				} else {
					webView.goBack();
					return true;
				}    			
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
    
    private void showError(String message)
    {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                
        builder.setTitle(getString(R.string.error));
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();               
            }
        });
        
        // Nothing is shown while finishing, and a BadTokenException from a window that is already
        // gone is swallowed, so an error during teardown passes silently.
        if (!isFinishing()) {
        	try {
        		builder.show();
        	} catch (WindowManager.BadTokenException e) {
        		// Do nothing
        	}        	
        }
    }
    
    private String readResponse(HttpResponse response) throws IOException
    {
        // The body is always decoded as UTF-8, whatever charset the response declares, and read
        // one char at a time until the end of the stream.
        InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
        try
        {
            StringBuffer responseBuffer = new StringBuffer();            
            for(;;)
            {
                int c = reader.read();
                if( c < 0 )
                {
                    break;
                }
                responseBuffer.append((char)c);
            }
                                
            return responseBuffer.toString();            
        }
        finally
        {
            // Closing the reader also closes the entity's stream, even when a read throws.
            reader.close();
        }
    }
    
    /**
     * Steps back through WebView history when possible; with no history left, it closes the
     * activity.
     */
    public void goBack(View v) {
    	if (webView != null && webView.canGoBack()) {
    		webView.goBack();
    	} else {
    		finish();
    	}
    }
        
}
