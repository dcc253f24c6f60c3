/*
 * Shows the request stored in FaceBook inside a WebViewController that fills the activity, and
 * passes lifecycle callbacks, activity results and dialog creation on to Kiwi. The request must be
 * stored before this activity starts. Pressing back while it is still pending (status 0) marks it
 * -1.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.amazon.android.Kiwi;

import java.net.MalformedURLException;

public class DialogActivity extends Activity {
	private static final String LOG_TAG = Fuse.LOG_TAG + "_WebView";
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	// Kiwi sees the result first; when it returns true, the default handling is skipped.
    	if ( Kiwi.onActivityResult(this, requestCode, resultCode, data) )
    		return;
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	// The helper calls super.onCreate itself, so it has to run before Kiwi.onCreate sees the
    	// activity.
    	onCreateDialogActivity(savedInstanceState);
    	Kiwi.onCreate(this, true);
    }

    @Override
    public Dialog onCreateDialog(int id) {
    	// A non-null dialog from Kiwi is used; only a null lets the default handling build one for
    	// this id.
    	Dialog dialog = Kiwi.onCreateDialog(this, id);
    	if ( dialog != null )
    		return dialog;
    	
    	return super.onCreateDialog(id);
    }

	protected void onCreateDialogActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final WebViewController webViewController = new WebViewController(this);
		
		FaceBook.RequestParams tRequest = FaceBook.getRequestParams();
		try {
			webViewController.createRequest(tRequest.szUrl, tRequest.szUrlParams, tRequest.szMethod, tRequest.postParams, true);
		}
		catch (MalformedURLException e) {}
		
		setContentView(webViewController);
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Kiwi.onDestroy(this);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			FaceBook.RequestParams tRequest = FaceBook.getRequestParams();
			// a pending request is marked as cancelled
			if ( tRequest.iStatus == 0 )
				tRequest.iStatus = -1;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			FaceBook.RequestParams tRequest = FaceBook.getRequestParams();
			// Key up repeats the check, but after key down has set -1 it no longer matches, so one
			// press changes the status only once.
			if ( tRequest.iStatus == 0 )
				tRequest.iStatus = -1;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

    @Override
    public void onResume() { 
    	super.onResume();
    	Kiwi.onResume(this);
    }

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
}
