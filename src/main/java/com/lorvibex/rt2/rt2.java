/*
 * Activity that loads the native rt2 library and hands each lifecycle callback it overrides to
 * Kiwi after the Fuse superclass runs; onActivityResult and onCreateDialog ask Kiwi first instead.
 */
package com.lorvibex.rt2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.android.Kiwi;
import com.lorvibex.fuse.Fuse;

public class rt2 extends Fuse
{
    /**
     * Loads the native library when the class is initialized, before any callback runs.
     */
    static
    {
        System.loadLibrary("rt2");
    }
    	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// The superclass sees the result only when Kiwi returns false.
		if( !Kiwi.onActivityResult( this, requestCode, resultCode, data ) ) {
            super.onActivityResult( requestCode, resultCode, data );
        }
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		Kiwi.onCreate(this,true);
	}
	
	@Override
	public Dialog onCreateDialog(int id){
		// A dialog from Kiwi takes precedence; null falls back to the superclass.
		Dialog d=Kiwi.onCreateDialog( this,id );
		if( d!=null ) return d;
		return super.onCreateDialog(id);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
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
