/*
 * Hosts a WebView inside a padded frame that paints a rounded, semi-transparent border around it,
 * and shows a progress dialog while pages load. createRequest handles GET requests by loading the
 * URL straight into the WebView. For other methods it sends the request on a background thread,
 * stores returned cookies in the CookieManager and loads the HTML back on the UI thread. The
 * client catches any fbconnect URL, records its URL and status in the shared request params, and
 * finishes the host activity through dismiss. The spinner flag is shared between the page
 * callbacks and dismiss, and createRequest relies on the WebView the constructor builds.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WebViewController extends FrameLayout
{		    
	/**
	 * Separates the parts of the body built by generatePostBody; the Content-Type header sent for
	 * POST names the same value, so the two must match.
	 */
	private final static String kMultipartBoundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
	private final static int kBorderWidth = 5;
	private final static int kInsetWidth = 10;
	private final static int kBorderColor = 0xD06080C0; // Semi transparent
	private static final String LOG_TAG = "Fuse_WebView";

    private final class WebViewClientImpl extends WebViewClient 
    {		
		private Dialog dialog = null;

    	@Override
    	public void onPageFinished(WebView view, String url) 
    	{
    		if(m_Spinner != null && m_bIsSpinnerVisible) 
    		{	
    			m_Spinner.dismiss();
    			m_bIsSpinnerVisible = false;
    		}
    	}
    
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) 
    	{
    		super.onPageStarted(view, url, favicon);
    		// The flag stops a second onPageStarted, such as one during a redirect, from calling
    		// show again before onPageFinished clears it.
    		if (!m_bIsSpinnerVisible) 
    		{
    			m_Spinner.show();
    		}
    		m_bIsSpinnerVisible = true;
    	}
    	 
    	/**
    	 * Returns true, which stops the WebView from loading, only for the fbconnect scheme; every
    	 * other URL, including one that fails to parse, returns false so the WebView loads it
    	 * itself.
    	 */
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) 
    	{
    		try
    		{
    			URI uri = new URI(url);
    			if (!uri.isAbsolute())
    			{
    				Log.d(LOG_TAG, "shouldOverrideUrlLoading: BAAD ERRROR!");
    			}

	   			String szResult = Uri.decode(url);

				if ((uri.getScheme() != null) && uri.getScheme().equals("fbconnect"))
				{
					FaceBook.RequestParams params = FaceBook.getRequestParams();
					params.szResult = url;
					// After decoding, a cancel URL in either the double-slash or the single-colon
					// form sets status -1; any other fbconnect URL sets 1.
					if(szResult.contains("fbconnect://cancel")|| szResult.contains("fbconnect:cancel"))
					{
						params.iStatus = -1;
					}
					else
					{
						params.iStatus = 1;
					}
					// Finishes the host activity, so whoever reads the request params sees the URL
					// and status set just above.
					dismiss(false);
					return true;
				}
				else
				{
	    			if (m_LoadingURL.toExternalForm().equals(url))
	    			{	    	
			    		return false;
	    			}
		    	}	
		    }
		    catch (URISyntaxException e)
		    {
    			e.printStackTrace();
		    }
		    return false;
    	}
    }
    
    protected Activity m_Context;
    
    private ProgressDialog m_Spinner;

    boolean m_bIsSpinnerVisible;
    boolean m_bIsLoadingPage;
	protected WebView m_WebView;
	
	private URL m_LoadingURL;
	private LinearLayout m_Content;
	
	public WebViewController(Activity context)
	{
		super(context);
		m_Context   = context;
		m_Spinner   = null;
		m_bIsSpinnerVisible = false;
		m_bIsLoadingPage = false;
		m_WebView   = null;
		m_LoadingURL   = null;

		// A ViewGroup skips onDraw unless this is cleared, and onDraw is what paints the border.
		setWillNotDraw(false);
		// Padding of 5 + 10 = 15 pixels on each side keeps the white content inside the border,
		// which is drawn 5 pixels in from the edges, so a 10-pixel band of border colour stays
		// visible.
		setPadding(kBorderWidth + kInsetWidth, kBorderWidth + kInsetWidth, kBorderWidth + kInsetWidth, kBorderWidth + kInsetWidth);

		m_Content = new LinearLayout(context);
		m_Content.setOrientation(LinearLayout.VERTICAL);
		m_Content.setBackgroundColor(Color.WHITE);
		m_Content.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		m_WebView = new WebView(context);
		m_WebView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		m_WebView.setWebViewClient(new WebViewClientImpl());
		
		WebSettings settings = m_WebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");

		m_Content.addView(m_WebView);

		addView(m_Content);
			    				
		// Created here but shown only by onPageStarted.
		m_Spinner = new ProgressDialog(getContext());
		m_Spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Spinner.setMessage("Loading. Please wait...");
	}

    /**
     * Reads the whole stream as UTF-8 in chunks of up to 1000 chars until read returns -1; the
     * first pass appends zero chars. A 2500-char body arrives as 1000, 1000 and 500. The stream is
     * left open, and the request thread closes it.
     */
    private static StringBuilder connGetResponse(InputStream in) throws IOException
    {
        Reader r = new BufferedReader(new InputStreamReader(in,"UTF-8"));
        StringBuilder str = new StringBuilder();
        char[] buf = new char[1000];
        int read = 0;
        while (read >= 0)
        {
            str.append(buf,0,read);
            read = r.read(buf);
        }
        return str;
    }

	/**
	 * Dismisses the spinner only if it is showing, then drops the spinner and WebView references
	 * and finishes the host activity.
	 */
	private void dismiss(boolean notifyCancel) 
	{
		m_LoadingURL = null;
		if (m_bIsSpinnerVisible)
			m_Spinner.dismiss();
		m_Spinner    = null;
		m_bIsSpinnerVisible = false;
		m_WebView    = null;
		m_Context.finish();    		
	} 

	private void drawRect(Canvas canvas, Rect rect, int color, float radius)
	{	    
	    Paint paint  = new Paint();

	    paint.setStyle(Style.FILL);
	    paint.setColor(color);
	    paint.setAntiAlias(true);

	    // A radius of zero or less draws a plain rectangle.
	    if (radius > 0)
	    {
	    	canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
	    }
	    else
	    {
	    	canvas.drawRect(rect, paint);
	    }
	}
    	
	/**
	 * Each part is a Content-Disposition line, a blank line and the value, followed by CRLF and
	 * another boundary line. For example, {a=1} gives the opening boundary line, the line naming
	 * a, a blank line, 1, then CRLF, the boundary and CRLF. An empty map yields only the opening
	 * boundary line.
	 */
	private String generatePostBody(Map<String, String> parameters) 
	{	    
	    StringBuilder stringBuilder = new StringBuilder();
	    StringBuilder endLine = new StringBuilder().append("\r\n").append("--").append(kMultipartBoundary).append("\r\n");

	    stringBuilder.append("--").append(kMultipartBoundary).append("\r\n");
	    // Iterate over each parameter
	    for (java.util.Map.Entry<String, String> entry : parameters.entrySet()) 
	    {	    	
			stringBuilder.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
		    String value = entry.getValue();
		    // A null value leaves that part's content empty.
		    if (value != null) 
		    {	    	
		    	// These two keys are sent as given; every other value is URL-encoded first.
		    	if ("user_message_prompt".equals(entry.getKey()) || "message".equals(entry.getKey()))
		    	{
		    		stringBuilder.append(value);
		    	}
		    	else
		    	{
		    		stringBuilder.append(utfEncode(value));
		    	}
		    }
		    stringBuilder.append(endLine);
	    }
	    return stringBuilder.toString();
	}

	/**
	 * Form-encodes the value as UTF-8, so "a b&c" becomes "a+b%26c"; if the charset is rejected,
	 * the input comes back unchanged.
	 */
	private static String utfEncode(String value) 
	{
	    try 
	    {
	    	value = URLEncoder.encode(value, "UTF8");
	    } 
	    catch (UnsupportedEncodingException e) 
	    {
	    	e.printStackTrace();
	    }
		return value;
	}
	
	public boolean createRequest(final String szHostname, final String szDirectory, final String szMethod, final Map<String, String> parameters, boolean bUseCookieJar)
			throws MalformedURLException
	{
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(m_Context);
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setAcceptCookie(true);

		// Host and directory are joined with nothing between them, so the directory must begin
		// with any slash it needs.
		StringBuilder url = new StringBuilder().append(szHostname).append(szDirectory);

		// Kept so shouldOverrideUrlLoading can compare against it and the request thread can open
		// it and derive the base URL; a malformed URL throws here, before any request starts.
		m_LoadingURL = new URL(url.toString());
		if ("GET".equals(szMethod)) 
		{
			// GET clears every stored cookie and lets the WebView fetch the page itself on the
			// calling thread.
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			
			m_WebView.loadUrl(url.toString()); 
		}
		else
		{
			// The network may not be used on the UI thread: the request runs on its own thread, and
			// the answer is loaded back on the UI thread.
			new Thread() { @Override public void run() {
			HttpURLConnection conn = null;
			OutputStream out = null;
			InputStream in = null;

			try
			{				
				conn = (HttpURLConnection) m_LoadingURL.openConnection();

				// We'll be writing data to this connection.
				conn.setDoOutput(true);
				conn.setDoInput(true);
				// With a null method nothing is sent; the connection is only cleaned up below.
				if (szMethod != null)
				{
					// Set GET or POST
					conn.setRequestMethod(szMethod);
					
					// Set content type to multipart/form-data if we're doing a POST.
					if ("POST".equals(szMethod))
					{
						conn.setRequestProperty("Content-Type","multipart/form-data; " + "boundary=" + kMultipartBoundary);
		
						if (bUseCookieJar)
						{
							// Cookies stored for the host go out only on a POST with the cookie
							// jar enabled.
							conn.setRequestProperty("Cookie", cookieManager.getCookie(szHostname));
						}	
					}

					// This is where we open the actual TCP connection.
					conn.connect();
					
					// After we have successfully connected, get the output stream so we can write to it.
					out = conn.getOutputStream();

					// For non-POST methods the output stream is opened but nothing is written to
					// it.
					if ("POST".equals(szMethod))
					{
						// Build our body from the passed in parameters.
						String szPostData = generatePostBody(parameters);

						if (szPostData != null) 
						{									
							// Once we have the data body, write it to the output stream.
							out.write(szPostData.getBytes("UTF-8"));
						}
					}				
			
					// Get the input stream and read the response.
					in = conn.getInputStream();
					
					String szResult= connGetResponse(in).toString();

					// If result string is blank, then we want to redirect.
					if (!"".equals(szResult))
					{
						int i = 0;
						String key = null;
						String value = null;

						// Walks the header fields by index until both key and value are null;
						// entries with a null key are skipped, and each set-cookie value is stored
						// under the host.
						for (; ; ++i)
						{			
							// Get the cookies from the header, and store them in a cookie jar for safekeeping.
							key =  conn.getHeaderFieldKey(i);
							value = conn.getHeaderField(i);

							if (key == null && value == null)
								break;

							if (key == null)
								continue;
	
							if (key.equalsIgnoreCase("set-cookie"))
							{
								cookieManager.setCookie(szHostname, value);
							}
						}						
			        
					     cookieSyncManager.sync();
			        
					// Load data to standard web view
						String szBaseURL = m_LoadingURL.getProtocol() + "://" + m_LoadingURL.getHost() + (m_LoadingURL.getPort() < 0 ? "" : ":" + m_LoadingURL.getPort());
					m_Context.runOnUiThread(new Runnable() { public void run() {
					m_WebView.loadDataWithBaseURL(szBaseURL, szResult, "text/html", "UTF-8", szBaseURL);
					} });
					}
					else if (bUseCookieJar) 
					{
							// An empty reply with the cookie jar on retries once with it off; the
							// false flag prevents a further retry, and because the method is not
							// GET the retry runs on a new thread.
							createRequest(szHostname, szDirectory, szMethod, parameters, false);
					}
				}
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Error while opening page", e);
			}

			// Runs after a completed request and after a caught IOException alike.
			try
			{		        
				if (in != null) 
				{	        	
					in.close();
				}
	        	if (out != null)
	        	{
	        		out.close();
	        	}
				if (conn != null)
				{
					conn.disconnect();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}									
			} }.start();
		}
		// Returns true for every request whose URL parses, before any background request has
		// finished.
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Insetting the clip bounds by 5 gives the border rectangle: a 400 x 600 clip becomes 5,5
		// to 395,595, filled with corner radius 8.
		Rect insetRect = new Rect(canvas.getClipBounds());
		  
		insetRect.inset(kBorderWidth, kBorderWidth);
		drawRect(canvas, insetRect, kBorderColor, 8.0f);
	}
}
