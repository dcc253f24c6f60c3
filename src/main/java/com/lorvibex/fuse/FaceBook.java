/*
 * Keeps one web request in a static slot that Login and PostMessage fill before starting
 * DialogActivity, which reads it back through getRequestParams. Both calls reuse the same
 * RequestParams object, so each new request replaces the previous one.
 */
package com.lorvibex.fuse;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class FaceBook {
	private static final String LOG_TAG = Fuse.LOG_TAG + "_WebView";
	
	private static RequestParams m_tRequest = null;
	
	class RequestParams {
		/**
		 * 0 marks a pending request; DialogActivity sets -1 when back is pressed while it is
		 * pending.
		 */
		int iStatus;
		String szUrl;
		String szUrlParams;
		String szMethod;
		Map<String, String> postParams;
		String szResult;
	}

	public static RequestParams getRequestParams() {
		return m_tRequest;
	}

	public static int getRequestStatus() {
		// With no request ever stored this returns 0, the same value as a pending one.
		if ( m_tRequest == null ) 
			return 0; 
		
		return m_tRequest.iStatus;
	}

	public static String getRequestResult() {
		if ( m_tRequest == null ) 
			return null; 
		
		return m_tRequest.szResult;
	}

	public void Login(Context context, String szUrl, String szUrlParams) {
		if ( m_tRequest == null )
			m_tRequest = new RequestParams();
		
		m_tRequest.iStatus = 0;
		m_tRequest.szUrl = szUrl;
		m_tRequest.szUrlParams = szUrlParams;
		m_tRequest.szMethod = "GET";
		// Cleared so that a map left by an earlier PostMessage is not sent with this GET.
		m_tRequest.postParams = null;
		
		context.startActivity(new Intent(context, DialogActivity.class));
	}

	public void PostMessage(Context context, 
						String szUrl, String szUrlParams,
						String api_key, String session_key, String attachment,
						String action_links, String target_id,
						String user_message_prompt, String message) {
		if ( m_tRequest == null )
			m_tRequest = new RequestParams();
		
		// A fresh map is built on each call; null arguments go in as null values, which HashMap
		// allows.
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_key", api_key);
		postParams.put("session_key", session_key);
		postParams.put("preview", "1");
		postParams.put("attachment", attachment);
		postParams.put("action_links", action_links);
		postParams.put("target_id", target_id);
		postParams.put("user_message_prompt", user_message_prompt);
		postParams.put("message", message);
		
		m_tRequest.iStatus = 0;
		m_tRequest.szUrl = szUrl;
		m_tRequest.szUrlParams = szUrlParams;
		m_tRequest.szMethod = "POST";
		m_tRequest.postParams = postParams;
				
		context.startActivity(new Intent(context, DialogActivity.class));
	}
}
