package com.lorvibex.fuse;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

public class Fuse extends Activity {
	
	static final String LOG_TAG = "Fuse";
	static final boolean mDebug = false;
	
	private MainTask		mMainTask = null;
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            // mMainTask is null before onCreate and after onDestroy.
            if(mMainTask != null)
                mMainTask.onConfigurationChanged(newConfig);
    }
	
    //
    // Called when the activity is first created.
    //
    @Override
    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

		System.gc();
		
		mMainTask = new MainTask(this, getPackageCodePath(), getResources().getConfiguration());
		
		setContentView(mMainTask.GetView());
    }
    //
    // Called just before the activity is destroyed.
    //
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
	    // onLeave runs before the reference is dropped and the process ends.
	    if (mMainTask != null)
	    	mMainTask.onLeave();
	    
	    mMainTask = null;
	    
	    // This ends the whole process, so no static state, such as FaceBook's request, survives
	    // into the next launch.
	    System.exit(0);
    }
    //
    // Called when the activity is going into the background (behind another activity).
    //
    @Override
    protected void onPause() {
    	super.onPause();
	    
	    if (mMainTask != null)
	    	mMainTask.onPause(true);
    }
    //
    // Called when the activity will start interacting with the user.
    //
    @Override
    protected void onResume() {
    	super.onResume();
	    
	    if (mMainTask != null)
	    	mMainTask.onResume();
	    
	    System.gc();
    }
}
