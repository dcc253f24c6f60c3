/*
 * Shows the input dialog as its own activity, built from static texts that setParams sets before
 * launch. It reports the outcome into InputDialog's shared ResultParams. OK stores the typed text
 * and then status Ok, while the Cancel button, a dialog cancel and the Back key set status Cancel,
 * and the activity then finishes. InputDialog must have been constructed first, since every
 * handler writes through getResultParams.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

public class InputDialogActivity extends Activity
{
    private static final String LOG_TAG = "Fuse_Input";

	private static int m_iType;
	private static String m_szTitle = "Raging Thunder 2 (SE)";
	private static String m_szMessage = "Input scratch card number here.";
	private static String m_szButton1 = "Ok";
	private static String m_szButton2 = "Cancel";

	/**
	 * These are statics, so the values apply to the next launch and must be set before
	 * InputDialog.show starts the activity.
	 */
	public static void setParams( int iType, String szTitle, String szMessage, String szButton1, String szButton2 )
	{
		m_iType = iType;
		m_szTitle = szTitle;
		m_szMessage = szMessage;
		m_szButton1 = szButton1;
		m_szButton2 = szButton2;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The type serves only as the dialog id, and onCreateDialog builds the same dialog for any
        // id.
        showDialog( m_iType );
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
		final EditText input = new EditText( this );
    	return new AlertDialog.Builder(this).setTitle( m_szTitle ).setMessage( m_szMessage ).setView(input).setPositiveButton( m_szButton1, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    	InputDialog.ResultParams resultParams = InputDialog.getResultParams();
    	    	// The text is stored before the status, which a poller on another thread reads first.
    	    	resultParams.szResult = input.getText().toString();
    	    	resultParams.iStatus = InputDialog.ResultCode.Ok.ordinal();

    	    	finish();
    	   	}
    	  }).setNegativeButton( m_szButton2, new DialogInterface.OnClickListener() {
      	    public void onClick(DialogInterface dialog, int whichButton) {
    	    	InputDialog.ResultParams resultParams = InputDialog.getResultParams();
    	    	// Cancel only replaces None, so it never overwrites an Ok already recorded.
    	    	if ( resultParams.iStatus == InputDialog.ResultCode.None.ordinal() )
    	    		resultParams.iStatus = InputDialog.ResultCode.Cancel.ordinal();
    	       
    	    	finish();
    	    }
    	  }).setOnCancelListener( new DialogInterface.OnCancelListener() {
    	    public void onCancel(DialogInterface dialog) {
    	    	// Back on the dialog cancels it, as Back does on the activity.
    	    	InputDialog.getResultParams().iStatus = InputDialog.ResultCode.Cancel.ordinal();
    	    	finish();
    	    }
    	  }).create();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Both key down and key up record Cancel, and super keeps the default Back handling.
    	if ( keyCode == KeyEvent.KEYCODE_BACK )
    		InputDialog.getResultParams().iStatus = InputDialog.ResultCode.Cancel.ordinal();
    	return super.onKeyDown( keyCode, event );  
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	if ( keyCode == KeyEvent.KEYCODE_BACK )
    		InputDialog.getResultParams().iStatus = InputDialog.ResultCode.Cancel.ordinal();
    	return super.onKeyUp( keyCode, event );  
    }
}
