/*
 * Reads SIM and device details from the telephony service and opens URLs in a viewing activity,
 * all through the Activity passed at construction.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class FuseUtils 
{    
    static final String LOG_TAG = "FuseUtils";
    static final boolean mDebug = false;

    Activity mContext;
    
    public FuseUtils(Activity context)
    {
    	mContext = context;
    }
    
    public String GetCountryCode()
    {
        // Each getter fetches the service anew. If the service is absent, it returns the
        // four-letter text "null" rather than a Java null, though the manager's own getter may
        // still return null.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null )
	        return tm.getSimCountryIso();
	    return "null";
    }

    public String GetIMEI()
    {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null )
	        return tm.getDeviceId();
	    return "null";
    }

    public String GetOperatorName()
    {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null )
	        return tm.getSimOperatorName();
	    return "null";
    }

    public String GetPhoneNr()
    {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null )
	    	return tm.getLine1Number();
	    return "null";
    }
	
	public void LaunchUrl( final String szUrl )
	{
		// Uri.parse does not validate the string, and startActivity throws
		// ActivityNotFoundException when no activity handles the URI.
		Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( szUrl ) );
        mContext.startActivity(i);
	}
}
