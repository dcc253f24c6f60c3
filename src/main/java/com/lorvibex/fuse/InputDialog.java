/*
 * Starts a text-input activity and keeps its outcome in one static ResultParams, which the
 * activity writes and other threads poll through getStatus and getResult.
 */
package com.lorvibex.fuse;

import android.content.Context;
import android.content.Intent;

public class InputDialog 
{
	protected Context m_context;
	
	public enum ResultCode { None, Ok, Cancel };
		
	public InputDialog( Context context )
	{
		m_context = context;
		
		// The shared result is created once, and its status is reset to None (0) on every
		// construction, so each new dialog starts unanswered.
		if ( m_tResult == null )
			m_tResult = new ResultParams();
		
		m_tResult.iStatus = ResultCode.None.ordinal();
	}
	
	public int show()
	{		
		Intent intent = new Intent(m_context, InputDialogActivity.class );
		m_context.startActivity(intent);
		
		return 1;
	}
	
	class ResultParams
	{
		/**
		 * Volatile, so a poller on another thread sees the status written by the dialog's UI
		 * callbacks.
		 */
		volatile int iStatus;
		String szResult;
	}
	
	private static ResultParams m_tResult = null;
	
	public static int getStatus()
	{
		if ( m_tResult == null )
			return ResultCode.None.ordinal();
		return m_tResult.iStatus;		
	}
	
	public static String getResult()
	{
		if ( m_tResult == null )
			return null;
		return m_tResult.szResult;		
	}
	
	public static ResultParams getResultParams()
	{
		return m_tResult;
	}
}
