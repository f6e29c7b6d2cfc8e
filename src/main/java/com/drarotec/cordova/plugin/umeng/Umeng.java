package com.drarotec.cordova.plugin.umeng;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Umeng extends CordovaPlugin {
	private static final String LOG_TAG = "CXJ009-UMENG";
	/**
	 * Every page start and end is recorded under this single name.
	 */
	private final String mPageName = "index";
	private CallbackContext callbackContext;
	private Context ctx;
	
	/**
	* Constructor.
	*/
	public Umeng() {
	}	
	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 * 
	 * @param cordova the context of the main Activity.
	 * @param webView the associated CordovaWebView.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Every MobclickAgent call uses this application context, so it stays null until
		// initialize has run.
		this.ctx = this.cordova.getActivity().getApplicationContext();
	}
	/**
	 * Executes the request.
	 * @param action          The action to execute.
	 * @param args            JSONArry of arguments for the plugin.
	 * @param callbackContext The callback context used when calling back into JavaScript.
	 * @return                True if the action was valid, false otherwise.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean ret = true;
		if (action.equals("init")) {
			this.init();
			// Opens the first page and session right away, so that the next onPause has a matching
			// start.
			this.onResume(true);
		}
		 else if (action.equals("setEventCount")) {
			// A missing argument throws JSONException, which leaves execute without a result.
			String eventId = args.getString(0);
			String tag = args.getString(1);
			this.setEventCount(eventId,tag);
		} else if (action.equals("setDebugMode")) {
			boolean debug = args.getBoolean(0);
			this.setDebugMode(debug);
		} else {
			// Returning false makes Cordova report the action as invalid.
			ret = false;
		}
		if (ret) {
			callbackContext.success();
		}
		return ret;
	}

	void init() {
		Log.d(LOG_TAG, "umeng init 1");
		// Automatic per-Activity duration tracking is turned off, since page time is recorded by
		// hand through onPageStart and onPageEnd under mPageName.
		MobclickAgent.openActivityDurationTrack(false);
		Log.d(LOG_TAG, "umeng init 2");
	}
	
	@Override
	public void onPause(boolean multitasking) {
		Log.d(LOG_TAG, "umeng onPause 1");
		// Ends the page before pausing the session, mirroring onResume, which starts the page
		// before resuming.
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(ctx);
		Log.d(LOG_TAG, "umeng onPause 2");
	}

	@Override
	public void onResume(boolean multitasking) {
		Log.d(LOG_TAG, "umeng onResume 1");
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(ctx);
		Log.d(LOG_TAG, "umeng onResume 2");
	}
	
	public void setDebugMode(boolean debug) {
		MobclickAgent.setDebugMode(debug);
	}
		
	/**
	 * 根据计数事件，对所需统计的内容分组。每组中的所有数据共享一个统计结果（例如：计数总和、平均值等）。
	 * @param event 计数事件的Id. 
	 * @param tag 事件的标签属性
	 */
	public void setEventCount(String event, String tag)	
	{
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("tag", tag);
		MobclickAgent.onEvent(ctx, event, map);
	}

	@Override
	public void onDestroy() {
		this.onKillProcess();
	}

	void onKillProcess() {
		MobclickAgent.onKillProcess(ctx);
	}	
}
