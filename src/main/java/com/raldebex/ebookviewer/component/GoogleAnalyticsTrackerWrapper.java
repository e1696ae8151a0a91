/*
 * Wraps the Google Analytics tracker for the ebook viewer and runs it in one of two modes: plain
 * page views when no event factory exists, and structured events built by a shared factory when
 * one does. start opens the tracker once per started period and, only when a forced refresh is
 * asked for, creates or drops the static factory, loading or saving a device number in the default
 * shared preferences. Each track method checks the started flag and the mode, has the factory fill
 * its one reusable TrackEvent, then joins that event's category, action and label lists with
 * commas and passes the strings to the tracker. stop ends tracking and clears the activity;
 * dispatch only sends queued hits while started.
 */
package com.raldebex.ebookviewer.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoogleAnalyticsTrackerWrapper {

	/**
	 * Dispatch period handed to the tracker's start call; it is the same for every wrapper.
	 */
	private final static int DISPATCHPERIOD = 10;
	
	/**
	 * Static, so every wrapper instance shares the same factory and the same mode. A non-null
	 * factory selects structured events; null selects plain page views.
	 */
	protected static TrackEventFactory eventFactory = null;
	
	protected boolean mIsStarted = false;
	/**
	 * Held only so the debug dialogs have a window to attach to; stop sets it back to null.
	 */
	protected Activity mActivity = null;
	protected boolean isDebug = false;
	protected GoogleAnalyticsTracker mTracker;
	
	public GoogleAnalyticsTrackerWrapper() {
		mTracker = GoogleAnalyticsTracker.getInstance();
	}
	
	public void start(String GAId, Activity context) {
		// Passes isForceRefresh as false, so the factory and the mode stay as an earlier call left
		// them (null on first use, which means plain page views).
		start(GAId,context,false,null,false);
	}
	
	public void start(String GAId, Activity context,boolean isUseNewAnalytics,String bookURL,boolean isForceRefresh) {
		mActivity = context;
		// A null or empty id leaves the tracker unstarted, and every track method then does
		// nothing. A second start while running only replaces mActivity.
		if (GAId != null && !GAId.equals("") && !mIsStarted) {

			mTracker.start(GAId, DISPATCHPERIOD, context);
			initTrackEventFactory(context,isUseNewAnalytics,bookURL,isForceRefresh);
			mIsStarted = true;
		}
	}
	
	/**
	 * Does nothing unless isForceRefresh is true. The device number is created once and kept in
	 * preferences, so it stays the same across launches. The event number is new on each refresh.
	 */
	public void initTrackEventFactory(Context context,boolean isUseNewAnalytics,String bookURL,boolean isForceRefresh) {
		if(isForceRefresh) {
			if(isUseNewAnalytics) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				String deviceUniqeNumber = pref.getString(DeviceUniqueNumber, null);
				if (deviceUniqeNumber == null) {
					deviceUniqeNumber = CreateUniqueNumber();
					// commit writes synchronously, so the number is stored before any event can
					// carry it.
					pref.edit().putString(DeviceUniqueNumber, deviceUniqeNumber).commit();
				}
				eventFactory = new TrackEventFactory();
				String eventUniqueNumber = CreateUniqueNumber();
				eventFactory.init(deviceUniqeNumber,eventUniqueNumber,bookURL);
			} else {
				eventFactory = null;
			}
		}
	}
	
	/**
	 * Gives later events a new event number but keeps the device number and book URL. It has no
	 * effect in page-view mode.
	 */
	public void resetEventNumber() {
		if (null != eventFactory) {
			eventFactory.setEventNumber(CreateUniqueNumber());
		}
	}
	
	public void trackPageView(String pageName) {
		// Only counts in page-view mode; in event mode, book views go through trackBookView
		// instead.
		if (mIsStarted && eventFactory == null) {
			mTracker.trackPageView(pageName);
			Log.v("GA","old GA:["+pageName+"]");
			showDialog("old GA:["+pageName+"]");
		}
	}
	
	/**
	 * Every structured event passes through here, and so do direct calls. The value is sent as is,
	 * and the factory's events leave it at 0.
	 */
	public void trackEvent(String category, String action, String label,
			int value) {
		if (mIsStarted) {
			Log.d("GA","Category:["+category+"]");
			Log.d("GA","action:["+action+"]");
			Log.d("GA","label:["+label+"]");
			Log.d("GA","value:["+value+"]");
			mTracker.trackEvent(category,action,label,value);
			showDialog("Category:["+category+"]","action:["+action+"]","label:["+label+"]","value:["+value+"]");
		}
	}
	
	protected void showDialog(String category,String action, String label,String value) {
		showDialog(category+"\n"+action+"\n"+label+"\n"+value);
	}
	
	/**
	 * Shows only when isDebug is true. It needs mActivity to be set, so it must run between start
	 * and stop.
	 */
	protected void showDialog(String content) {
		if (isDebug) {
			new AlertDialog.Builder(mActivity)
			.setMessage(content)
			.setPositiveButton(AppInfo.getString("ok"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}
	
	/**
	 * Reads the event's joined strings at once, before the factory's next create call clears and
	 * reuses the same object.
	 */
	public void TrackEvent(TrackEvent event) {
		if (mIsStarted && event != null) {
			
			trackEvent(event.getCategory(), event.getAction(), event.getLabel(), event.getValue());
		}
		
	}
	
	/**
	 * Uses trackPageView with the book URL, but only in event mode. This is the inverse of the
	 * condition in trackPageView.
	 */
	public void trackBookView(String bookURL) {
		if (mIsStarted && eventFactory != null) {
			mTracker.trackPageView(bookURL);
			Log.d("GA","pageview:["+bookURL+"]");
			if (isDebug) {
				showDialog("track view:["+bookURL+"]");
			}
		}
	}
	
	public void trackOpenBookEvent(String booktitle,String userid,String groupid,boolean isHasCover, boolean isToRight) {
		if (mIsStarted && eventFactory != null) {
			TrackEvent event = eventFactory.createOpenBookEvent(booktitle, userid, groupid, isHasCover, isToRight);
			TrackEvent(event);
		}
		
	}
	
	public void trackTurnPageEvent(int targetPageNo, boolean isDoublePage) {
		if (mIsStarted && eventFactory != null) {
			TrackEvent event = eventFactory.createTurnPageEvent(targetPageNo, isDoublePage);
			TrackEvent(event);
		}
	}
	
	public void trackSearchEvent(String searchWord) {
		if (mIsStarted && eventFactory != null) {
			TrackEvent event = eventFactory.createSearchEvent(searchWord);
			TrackEvent(event);
		}
	}
	
	
	public void trackTurnPageAfterSearchEvent(String searchWord, int pageNo) {
		if (mIsStarted && eventFactory != null) {
			TrackEvent event = eventFactory.createTurnPageAfterSearchEvent(searchWord, pageNo);
			TrackEvent(event);
		}
	}
	
	public void trackZoomInEvent(int pageNo, boolean isLandscape, float scale, float rate_x, float rate_y) {
		if (mIsStarted && eventFactory != null) {
			// A scale that formats to "1" counts as no zoom and sends nothing. For example,
			// 1.0000001f formats as "1" and is skipped, while 1.25f formats as "1.25" and is sent.
			if (!"1".equals(eventFactory.formartFloat(scale))) {
				TrackEvent event = eventFactory.createZoomInEvent(pageNo, isLandscape, scale, rate_x, rate_y);
				TrackEvent(event);
			}
		}
	}
	
	public void trackZoomInMovingEvent(int pageNo, boolean isLandscape, float scale, float axis_x, float axis_y) {
		if (mIsStarted && eventFactory != null) {
			if (!"1".equals(eventFactory.formartFloat(scale))) {
				TrackEvent event = eventFactory.createZoomInMovingEvent(pageNo, isLandscape, scale, axis_x, axis_y);
				TrackEvent(event);
			}
		}
	}
	
	public void trackLinkEvent(int currentNo, String targetLink, int linkType) {
		if (mIsStarted && eventFactory != null) {
			TrackEvent event = eventFactory.createLinkEvent(currentNo, targetLink, linkType);
			TrackEvent(event);
		}
	}
	
	public TrackEventFactory getEventFactory() {
		return eventFactory;
	}
	
	/**
	 * Returns false without touching the tracker when it is not started.
	 */
	public boolean dispatch() {
		return mIsStarted ?  mTracker.dispatch() : false;
	}

	public void stop() {
		if (mIsStarted) {
			mTracker.stop();
			mIsStarted = false;
		}
		// Runs even when the tracker was never started, so no dialog can use a stale activity.
		mActivity = null;
	}
	
	private static final String DeviceUniqueNumber = "DeviceUniqueNumber";
	/**
	 * Builds the current time in milliseconds followed by ten random digits. For example, millis
	 * 1000 and random digits 0123456789 give "10000123456789".
	 */
	private static String CreateUniqueNumber()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(System.currentTimeMillis()).append(CreateRadomNumber(10));
		return buffer.toString();
	}
	
	/**
	 * Seeds the generator with the clock, so two calls in the same millisecond give the same
	 * digits. It appends absolute long values until there are at least units characters, then cuts
	 * to exactly units. For example, with units 10, a first value of 4821937465012 gives
	 * "4821937465".
	 */
	public static String CreateRadomNumber(int units)
	{
		if(units <= 0) return "";
		Random ran = new Random(System.currentTimeMillis());
		StringBuffer result = new StringBuffer();
		while(result.length() < units)
		{
			result.append(Math.abs(ran.nextLong()));
		}
		return result.substring(0, units);
	}
	
	/**
	 * An inner class, so each factory is tied to the wrapper that created it. All create methods
	 * clear and refill the same event field, so a returned TrackEvent is only valid until the next
	 * create call.
	 */
	public class TrackEventFactory {
		
		private TrackEvent event = new TrackEvent();
		private String deviceUniqeNumber = null;
		private String eventUniqueNumber = null;
		private String bookUrl = null;
		/**
		 * Writes up to six decimals and drops trailing zeros. For example, 1.0f gives "1" and
		 * 0.333333f gives "0.333333".
		 */
		private DecimalFormat floatFormat = new DecimalFormat("#.######");
		
		//deviceUniqeNumber and eventNumber can't be null
		public void init(String deviceNumber,String eventNumber,String bookurl) {
			deviceUniqeNumber = deviceNumber;
			eventUniqueNumber = eventNumber;
			bookUrl = bookurl;
		}
		
		public void setEventNumber(String newEventNumber) {
			eventUniqueNumber = newEventNumber;
		}
		
		public TrackEvent createOpenBookEvent(String booktitle,String userid,String groupid,boolean isHasCover, boolean isToRight) {
			// The category becomes "bk,<device number>" and the action becomes "<event
			// number>,<book URL>,<encoded title>". Labels follow in the order they are added.
			event.Clear();
			event.addCategory(TrackEvent.CATEGORY_BK);
			event.addCategory(deviceUniqeNumber);
			event.addAction(eventUniqueNumber);
			event.addAction(bookUrl);
			event.addAction(Util.encodeUrl(booktitle));
			event.addLabel(createLabelPairOfTimestamp());
			event.addLabel(createLabelPairOfDevice());
			event.addLabel(TrackEvent.LABEL_KEY_DEVICEMODEL, android.os.Build.DEVICE);
			event.addLabel(createLabelPairOfVersion());
			String direction = isToRight?"right":"left";
			event.addLabel(TrackEvent.LABEL_KEY_BOOKTURNNERDIRECTION, direction);
			String s = isHasCover?"1":"0";
			event.addLabel(TrackEvent.LABEL_KEY_HASBOOKCOVER, s);
			event.addLabel(TrackEvent.LABEL_KEY_USERID, userid);
			event.addLabel(TrackEvent.LABEL_KEY_GROUPID,groupid);
			return event;
		}
		
		public TrackEvent createTurnPageEvent(int pageNo, boolean isDoublePage) {
			event.Clear();
			// These two helpers must follow Clear, since they add to the lists rather than replace
			// them. Together they give category "pg,<device number>" and action "<event
			// number>,<book URL>".
			createCategoryForOperationEvent();
			createActionForOperationEvent();
			event.addLabel(createLabelPairOfTimestamp());
			event.addLabel(TrackEvent.LABEL_KEY_ACTION, TrackEvent.LABEL_KEY_ACTION_VALUE_TURNPAGE);
			event.addLabel(TrackEvent.LABEL_KEY_BOOKPAGENUMBER, String.valueOf(pageNo));
			// Sends "2" when two pages show per screen and "1" otherwise. With page 5 on a double
			// spread the labels end with "ac=tp,pn=5,sp=2".
			String s = isDoublePage?"2":"1";
			event.addLabel(TrackEvent.LABEL_KEY_PAGEPERSCREEN, s);
			return event;
		}
		
		public TrackEvent createSearchEvent(String searchWord) {
			event.Clear();
			createCategoryForOperationEvent();
			createActionForOperationEvent();
			event.addLabel(createLabelPairOfTimestamp());
			event.addLabel(TrackEvent.LABEL_KEY_ACTION,TrackEvent.LABEL_KEY_ACTION_VALUE_SEARCH);
			event.addLabel(TrackEvent.LABEL_KEY_SEARCHKEYWORD, Util.encodeUrl(searchWord));
			return event;
		}
		
		public TrackEvent createTurnPageAfterSearchEvent(String searchWord, int pageNo) {
			event.Clear();
			createCategoryForOperationEvent();
			createActionForOperationEvent();
			event.addLabel(createLabelPairOfTimestamp());
			// Uses the same action code as a plain search; only the extra page-number label tells
			// the two apart.
			event.addLabel(TrackEvent.LABEL_KEY_ACTION,TrackEvent.LABEL_KEY_ACTION_VALUE_SEARCH);
			event.addLabel(TrackEvent.LABEL_KEY_SEARCHKEYWORD, Util.encodeUrl(searchWord));
			event.addLabel(TrackEvent.LABEL_KEY_BOOKPAGENUMBER, String.valueOf(pageNo));
			return event;
		}
		
		public TrackEvent createZoomInEvent(int pageNo, boolean isLandscape, float scale, float axis_x, float axis_y) {
			event.Clear();
			createCategoryForOperationEvent();
			createActionForOperationEvent();
			event.addLabel(createLabelPairOfTimestamp());
			event.addLabel(TrackEvent.LABEL_KEY_ACTION, TrackEvent.LABEL_KEY_ACTION_VALUE_ZOOM);
			event.addLabel(TrackEvent.LABEL_KEY_BOOKPAGENUMBER, String.valueOf(pageNo));
			// Same label layout as the zoom-moving event; only the action code differs.
			event.addLabel(TrackEvent.LABEL_KEY_ZOOMTYPE, "1");
			event.addLabel(TrackEvent.LABEL_KEY_ZOOMSCALE, formartFloat(scale));
			event.addLabel(createLabelPairOfOrientation(isLandscape));
			event.addLabel(TrackEvent.LABEL_KEY_XAXISSCOPE, formartFloat(axis_x));
			event.addLabel(TrackEvent.LABEL_KEY_YAXISSCOPE, formartFloat(axis_y));
			return event;
		}
		
		public TrackEvent createZoomInMovingEvent(int pageNo, boolean isLandscape, float scale, float axis_x, float axis_y) {
			event.Clear();
			createCategoryForOperationEvent();
			createActionForOperationEvent();
			event.addLabel(createLabelPairOfTimestamp());
			event.addLabel(TrackEvent.LABEL_KEY_ACTION, TrackEvent.LABEL_KEY_ACTION_VALUE_ZOOMMOVING);
			event.addLabel(TrackEvent.LABEL_KEY_BOOKPAGENUMBER, String.valueOf(pageNo));
			event.addLabel(TrackEvent.LABEL_KEY_ZOOMTYPE, "1");
			event.addLabel(TrackEvent.LABEL_KEY_ZOOMSCALE, formartFloat(scale));
			event.addLabel(createLabelPairOfOrientation(isLandscape));
			event.addLabel(TrackEvent.LABEL_KEY_XAXISSCOPE, formartFloat(axis_x));
			event.addLabel(TrackEvent.LABEL_KEY_YAXISSCOPE, formartFloat(axis_y));
			return event;
		}
		
		public TrackEvent createLinkEvent(int currentNo, String targetLink, int linkType) {
			event.Clear();
			createCategoryForOperationEvent();
			createActionForOperationEvent();
			event.addLabel(createLabelPairOfTimestamp());
			event.addLabel(TrackEvent.LABEL_KEY_ACTION, TrackEvent.LABEL_KEY_ACTION_VALUE_PAGINGLINK);
			event.addLabel(TrackEvent.LABEL_KEY_BOOKPAGENUMBER, String.valueOf(currentNo));
			event.addLabel(TrackEvent.LABEL_KEY_LINK, Util.encodeUrl(targetLink));
			event.addLabel(TrackEvent.LABEL_KEY_LINKTYPE, String.valueOf(linkType));
			return event;
		}
		
		protected void createCategoryForOperationEvent() {
			event.addCategory(TrackEvent.CATEGORY_PG);
			event.addCategory(deviceUniqeNumber);
		}
		
		protected void createActionForOperationEvent() {
			event.addAction(eventUniqueNumber);
			event.addAction(bookUrl);
		}
		
		private NameValuePair createLabelPairOfDevice() {
			return new BasicNameValuePair(TrackEvent.LABEL_KEY_DEVICE,TrackEvent.LABEL_VALUE_ANDROID);
		}
		
		private NameValuePair createLabelPairOfVersion() {
			return new BasicNameValuePair(TrackEvent.LABEL_KEY_VERSION, android.os.Build.VERSION.RELEASE);
		}
		
		private NameValuePair createLabelPairOfOrientation(boolean isLandscape) {
			// Sends "l" for landscape and "p" for portrait.
			String s = isLandscape?"l":"p";
			return new BasicNameValuePair(TrackEvent.LABEL_KEY_ORIENTATION, s);
		}
		
		private NameValuePair createLabelPairOfTimestamp() {
			return new BasicNameValuePair(TrackEvent.LABEL_KEY_TIMESTAMP, Util.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
		}
		
		private String formartFloat(float num) {
			return floatFormat.format(num);
		}
	}
	
	public class TrackEvent {
		public static final String CATEGORY_BK = "bk";
		public static final String CATEGORY_PG = "pg";
		
		public static final String LABEL_VALUE_ANDROID = "android";
		
		public static final String LABEL_KEY_DEVICE = "dv";
		public static final String LABEL_KEY_DEVICEMODEL = "md";
		public static final String LABEL_KEY_USERID = "ui";
		public static final String LABEL_KEY_GROUPID = "gi";
		public static final String LABEL_KEY_VERSION = "vs";
		public static final String LABEL_KEY_ORIENTATION = "gy";
		public static final String LABEL_KEY_TIMESTAMP = "ts";
		public static final String LABEL_KEY_BOOKTURNNERDIRECTION = "bo";
		public static final String LABEL_KEY_HASBOOKCOVER = "bc";
		public static final String LABEL_KEY_PAGEPERSCREEN = "sp";
		
		public static final String LABEL_KEY_ACTION = "ac";
		public static final String LABEL_KEY_ACTION_VALUE_TURNPAGE = "tp";
		public static final String LABEL_KEY_ACTION_VALUE_SEARCH = "sr";
		public static final String LABEL_KEY_ACTION_VALUE_ZOOM = "zi";
		public static final String LABEL_KEY_ACTION_VALUE_ZOOMMOVING = "zim";
		public static final String LABEL_KEY_ACTION_VALUE_PAGINGLINK = "lk";
		public static final String LABEL_KEY_BOOKPAGENUMBER = "pn";
		
		public static final String LABEL_KEY_ZOOMTYPE = "vl";
		public static final String LABEL_KEY_ZOOMSCALE = "lv";
		public static final String LABEL_KEY_XAXISSCOPE = "xr";
		public static final String LABEL_KEY_YAXISSCOPE = "yr";
		public static final String LABEL_KEY_LINK = "lk";
		public static final String LABEL_KEY_LINKTYPE = "ls";
		
		public static final String LABEL_KEY_SEARCHKEYWORD = "ky";
		
		public static final String DELIMITER = ",";
		
		/**
		 * The three lists keep insertion order, which becomes the order of the comma-joined
		 * strings sent to the tracker.
		 */
		private List<String> actionList = new ArrayList<String>();
		private List<String> categoryList = new ArrayList<String>();
		private int value = 0;
		private List<NameValuePair> labelList = new ArrayList<NameValuePair>();
		
		/**
		 * Resets all four parts, so events created one after another never mix their fields.
		 */
		public void Clear() {
			actionList.clear();
			categoryList.clear();
			value = 0;
			labelList.clear();
		}
		
		public void addCategory(String category) {
			categoryList.add(category);
		}
		
		public void addAction(String action) {
			actionList.add(action);
		}
		
		public void setValue(int val) {
			value = val;
		}
		
		/**
		 * Wraps the key and value as a BasicNameValuePair; when joined, it appears as "key=value",
		 * for example "sp=2".
		 */
		public void addLabel(String key, String value) {
			addLabel(new BasicNameValuePair(key, value));
		}
		
		public void addLabel(NameValuePair pair) {
			labelList.add(pair);
		}
		
		public String getCategory() {
			return join(categoryList, DELIMITER);
		}
		
		public String getAction() {
			return join(actionList, DELIMITER);
		}
		
		public String getLabel() {
			return join(labelList, DELIMITER);
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * An empty list gives "". Each element goes through toString, so a null entry (for example
		 * a null book URL) throws a NullPointerException. The delimiter only goes between
		 * elements, so ["a","b"] gives "a,b".
		 */
		private <T> String join(Collection<T> array, String delimiter) {
			if(array.isEmpty()) return "";
			Iterator<T> iter = array.iterator();
			StringBuffer buffer = new StringBuffer(iter.next().toString());
			while(iter.hasNext()) {
				buffer.append(delimiter).append(iter.next().toString());
			}
			return buffer.toString();
		}
	}
	
}
