/*
 * Fetches a banner ad on a background thread, shows it inside this FrameLayout on the UI thread,
 * and schedules the next fetch from the refresh interval in the ad response. loadContent runs one
 * worker at a time: it gets a URL list, fills the shared AdRequest through getRequest, sends it,
 * and posts showContent to updateHandler. showContent swaps in a new BannerAdView and calls
 * startReloadTimer. Window visibility and screen-off or unlock broadcasts call pause and resume,
 * which drop or recreate reloadTimer; resume also starts the first load. Receivers are registered
 * in onAttachedToWindow and removed by release in onDetachedFromWindow.
 */
package com.dalrifen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

/**
 * Top level Ad view that controls loading, unloading and refreshing content.
 * 
 */
public class AdView extends FrameLayout {
	
	/**
	 * Zero means unset. The XML constructor stores FILL_PARENT (-1) for match_parent or
	 * fill_parent, and getRequest copies the value into every request.
	 */
	private int adspaceWidth = 0; //The width of the advertising column
	
	private int adspaceHeight = 0; //The height of the advertising column
	
	private boolean adspaceStrict;
	
	/**
	 * Becomes the app key of the first request and is passed to Util.updatePublisherID during
	 * initialize.
	 */
	private String publisherId;
	
	/**
	 * Builds the RequestGeneralAd when no test stream is given, and is copied into each request.
	 */
	private String locationID;
	
	private int userAge;//The user age
	
	/**
	 * Created lazily by getRequest and then reused; its targeting fields are overwritten on every
	 * call.
	 */
	private AdRequest request;
	
	private Context mContext = null;
	
	private BannerListener adListener;
	
	/**
	 * Non-null while a fetch is running, and loadContent starts nothing while it is set. Each exit
	 * path of the worker clears it, as does the uncaught-exception handler.
	 */
	private Thread loadContentThread;
	
	//The keywords of customers
	private List<String> keywords;
	
	/**
	 * Bound to the looper of the thread that constructs the view, so runnables posted from the
	 * worker run on that thread.
	 */
	private final Handler updateHandler = new Handler();
	
	private boolean animation;
	
	//The sex of customers
	private Gender userGender;
	
	/**
	 * Null while paused. startReloadTimer returns early without a timer, so a paused view
	 * schedules no reload until resume creates a new one.
	 */
	private Timer reloadTimer;
	
	private BroadcastReceiver mScreenStateReceiver;
	
	/**
	 * Set by onWindowVisibilityChanged and read by the screen receiver, so screen events only
	 * pause or resume an ad whose window is visible.
	 */
	protected boolean mIsInForeground;

	/**
	 * When non-null, the worker builds RequestGeneralAd from this stream instead of from
	 * locationID.
	 */
	private InputStream xml;
	
	private static final int CUSTOM_EVENT_RELOAD_INTERVAL = 30;
			
	/**
	 * Posted by the worker. Any exception thrown while building the banner view is reported as
	 * noAdFound through notifyLoadAdFailed.
	 */
	private final Runnable showContent = new Runnable() {
		public void run() {// execute in UI Thread
			try {
				showContent();
			} catch (final Exception e) {
				e.printStackTrace();
				// notify loadAdFailed
				notifyLoadAdFailed(e);
			}
		}
	};
	
	/**
	 * Replaced on each load; its burl becomes requestURL and the list is handed to the
	 * BannerAdView.
	 */
	private URLListContent urlList;
	
	/**
	 * The last response received, kept even when it holds no ad. Its refresh value in seconds
	 * drives reload timing, and resume checks whether it exists.
	 */
	private AdResponse response;
	
	private String requestURL = null;
	
	private BannerAdView mBannerView;
	
	private FrameLayout MRAIDFrame;
	
	private View customEventBannerView;
	
	/**
	 * Replaced by a random UUID in initialize; getBannerId ignores its context argument.
	 */
	private String m_bannerId = "";
	public String getBannerId(Context context){
		return m_bannerId;
	}
	
	public void setAdspaceWidth(int adspaceWidth) {
		this.adspaceWidth = adspaceWidth;
	}
	
	public void setAdspaceHeight(int adspaceHeight) {
		this.adspaceHeight = adspaceHeight;
	}
	
	private boolean isInternalBrowser = false;
	
	public void setAdspaceStrict(boolean adspaceStrict) {
		this.adspaceStrict = adspaceStrict;
	}
	
	public static final int TEST = 1;
	
	public static final int LIVE = 0;
	
	/**
	 * Constructor used when the view is inflated from XML.
	 */
	public AdView(final Context context, final AttributeSet attr) {
		super(context, attr);

		// store context
		mContext = context;

		// Only these six attribute names are read, and any other attribute is ignored.
		if (attr != null) {
			int attrCount = attr.getAttributeCount();

			for (int i = 0; i < attrCount; i++) {
				String attrName = attr.getAttributeName(i);
				if (attrName.equals("publisherID")) {
					this.publisherId = attr.getAttributeValue(i);
				} else if (attrName.equals("animation")) {
					this.animation = attr.getAttributeBooleanValue(i, false);
				} else if (attrName.equals("adspaceStrict")){
					this.adspaceStrict = attr.getAttributeBooleanValue(i, false);
				} else if (attrName.equals("adspaceWidth")) {
					String width = attr.getAttributeValue(i);
					if (width.equals("match_parent") || width.equals("fill_parent")) {
						this.adspaceWidth = ViewGroup.LayoutParams.FILL_PARENT;
					} else {
						// Any value other than the two keywords is read as an integer, with 0 as
						// the default.
						this.adspaceWidth = attr.getAttributeIntValue(i, 0);
					}
				} else if (attrName.equals("adspaceHeight")) {
					String height = attr.getAttributeValue(i);
					if (height.equals("match_parent") || height.equals("fill_parent")) {
						this.adspaceHeight = ViewGroup.LayoutParams.FILL_PARENT;
					} else {
						this.adspaceHeight = attr.getAttributeIntValue(i, 0);
					}
				} else if (attrName.equals("locationID")) {
					this.locationID = attr.getAttributeValue(i);
				}
			}
		}

		// Runs after the attribute loop so that a publisherID from XML reaches initialize.
		initialize(context, publisherId);
	}

	/**
	 * AdView
	 * 
	 * @param context
	 * @param publisherId
	 *            Publisher ID
	 */
	public AdView(final String locationID, Context context, String publisherId) {
		// Passes false for both flags and no listener, so initialize installs the no-op listener.
		this(locationID, context, publisherId, false, false);
	}

	/**
	 * Shows ads from local test data.
	 * 
	 * @param context
	 * @param xml : test data stream
	 * @param publisherId
	 * @param includeLocation
	 * @param animation
	 */
	
	public AdView(final String locationID, Context context,InputStream xml,
			String publisherId, boolean includeLocation, boolean animation) {
		super(context);

		this.xml = xml;
		this.mContext = context;
		this.publisherId = publisherId;
		this.animation = animation;
		this.locationID = locationID;
		
		initialize(context, publisherId);
	}

	/**
	 * AdView
	 * 
	 * @param context
	 * @param publisherId
	 *            Publisher ID
	 * @param includeLocation
	 * @param animation
	 */
	public AdView(final String locationID,Context context, String publisherId, boolean includeLocation,
			boolean animation) {
		this(locationID,context, publisherId, includeLocation, animation, null);
	}

	/**
	 * AdView
	 * 
	 * @param context
	 * @param publisherId  Publisher ID
	 * @param includeLocation
	 * @param animation
	 * @param bannerListener
	 */
	public AdView(final String locationID,Context context, String publisherId, boolean includeLocation,
			boolean animation , BannerListener bannerListener) {
		super(context);
		
		this.mContext = context;
		this.publisherId = publisherId;
		this.animation = animation;
		this.adListener = bannerListener;
		this.locationID = locationID;

		// init
		initialize(context, publisherId);
	}
	/**
	 * Ad View Attached
	 */
	@Override
	protected void onAttachedToWindow() {
		// Pairs with release in onDetachedFromWindow, so each attach registers a fresh set of
		// receivers.
		super.onAttachedToWindow();
		//Register broadcast receiver to track screen state (for refresh purpose)
		registerScreenStateBroadcastReceiver();
		//Listen for the ad page being closed
		this.registerADPageReceiver();
		Log.v("ADSDK", "onAttachedToWindow");
	}
	
	/**
	 * Ad View Detached
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release();
		Log.v("ADSDK", "onDetachedFromWindow");
	}

	@Override
	protected void finalize() throws Throwable {
		// Unregister failures are caught inside release, so calling it again after a detach does
		// not throw.
		release();
		super.finalize();
	}
	
	/**
	 * getRefreshRate
	 * 
	 * @return refresh duration If there is no refresh time returns -1;
	 */
	public int getRefreshRate() {
		if(response!=null){
			return response.getRefresh();
		}
		// -1 means no response has arrived yet.
		return -1;
	}
	
	private AdRequest getRequest() {
		// Ad id, app key and both user agents are set only the first time the request is built.
		if (request == null) {
			request = new AdRequest(mContext);
			request.setAndroidAdId(Util.getAndroidAdId());
			request.setAppKey(publisherId);
			request.setUserAgent(Util.getDefaultUserAgentString(mContext));
			request.setUserAgent2(Util.buildUserAgent());
			Log.d("ADSDK", "WebKit UserAgent:" + request.getUserAgent());
			Log.d("ADSDK", "SDK built UserAgent:" + request.getUserAgent2());
		}

		// These values are copied on every call, so setter changes made after a load apply to the
		// next request. Latitude and longitude are always sent as 0.0.
		request.setLocationID(locationID);
		request.setGender(userGender);
		request.setUserAge(userAge);
		request.setKeywords(keywords);
		request.setLatitude(0.0);
		request.setLongitude(0.0);
		
		request.setAdspaceHeight(adspaceHeight);
		request.setAdspaceWidth(adspaceWidth);
		request.setAdspaceStrict(adspaceStrict);
		request.setRequestURL(requestURL);
		return request;
	}
	
	/**
	 * Called by every constructor. It gives each instance a new random banner id. The two receivers
	 * on mContext are registered on each attach, and release() undoes them on detach.
	 */
	private void initialize(final Context context, String publisherId) {
		//save bannerId
		m_bannerId = UUID.randomUUID().toString();
		Log.LOGGING_ENABLED =  Log.isLoggingEnabled(mContext); // Grab logging preferences from application properties.
		
		 Util.updatePublisherID(context, publisherId);
		
		// Gives BannerAdView a non-null listener when the caller supplied none.
		if (this.adListener == null) {
			this.adListener = new BannerListener() {

				@Override
				public void noAdFound() {
				}

				@Override
				public void bannerShown(String ad) {
				}

				@Override
				public void bannerClosed() {
				}

				@Override
				public void bannerClicked() {
				}

				@Override
				public void adpageClosed() {
				}
				
			};
		}
	}

	public boolean isInternalBrowser(){
		return this.isInternalBrowser;
	}
	
	private void loadContent() {
		// A call while a fetch is running is ignored instead of being queued.
		if (loadContentThread == null) {
			Runnable updateRunner = new Runnable() {
				public void run() {
					// use the local test data when present
					final RequestGeneralAd requestGeneralAd;
					if (xml == null) {
						requestGeneralAd = new RequestGeneralAd(locationID);
					} else {
						requestGeneralAd = new RequestGeneralAd(xml);
					}

					try {
						//If zero valid ad is returned
						urlList = URLUtils.getURLList(mContext.getApplicationContext(), System.currentTimeMillis());
						// A null list, or a list with no burl, ends the load without any listener
						// callback.
						if (urlList == null) {
							loadContentThread = null;
							return;
						}//finish if zero valid ad is returned
						
						requestURL = urlList.burl;
						
						//No request URL for the returned ad
						if(requestURL == null){
							loadContentThread = null;
							return;
						}
						
						// The response is stored before the hasAd check, so getRefreshRate and
						// resume also see a response that has no ad.
						response = requestGeneralAd.sendRequest(getRequest());
						if (!response.hasAd) {
							notifyNoAd();
							loadContentThread = null;
							return;
						}
						
						// Views may only be changed on the handler's thread, so the worker hands
						// the result over instead of building the banner itself.
						updateHandler.post(showContent);
					} catch (Throwable t) {
						notifyLoadAdFailed(t);
					}
					// Cleared once the request has finished and after a caught Throwable, which
					// lets loadNextAd start a new fetch.
					loadContentThread = null;
				}
			};

			loadContentThread = new Thread(updateRunner);
			// Clears the field if the thread dies on an uncaught error, so a later load is not
			// blocked forever.
			loadContentThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					Log.e("ADSDK", "Exception in request thread", ex);
					if (loadContentThread != null)
						loadContentThread= null;
				}
			});
			loadContentThread.start();
		}
	}

	/**
	 * loadNextAd
	 */
	public void loadNextAd() {
		loadContent();
	}
	
	/**
	 * No Ad
	 */
	private void notifyNoAd() {
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.noAdFound();
				}
			}
		});
	}

	/**
	 * Failures reach the listener as noAdFound after logging, so callers cannot tell them apart
	 * from an empty result.
	 */
	private void notifyLoadAdFailed(final Throwable t) {
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.e("ADSDK", "Exception when building ad:", t);
				if (adListener != null) {
					Log.d("ADSDK", "notify bannerListener: " + adListener.getClass().getName());
					adListener.noAdFound();
				}
			}
		});
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// A visible window resumes reloading, and any other visibility pauses it.
		if (visibility == View.VISIBLE) {
			mIsInForeground = true;
			resume();
		} else {
			mIsInForeground = false;
			pause();
		}
	}

	/**
	 * pause or stop load ad
	 */
	public void pause() {
		// Cancelling drops any pending ReloadTask, and setting the field to null makes
		// startReloadTimer a no-op until resume runs.
		if (reloadTimer != null){
			try{
				Log.d("ADSDK", "cancel reload timer");
				reloadTimer.cancel();
				reloadTimer = null;
			}catch(Exception e){
				Log.e("ADSDK", "unable to cancel reloadTimer", e);
			}
		}
	}

	private void showContent() {

		// All three possible ad children are removed first, so at most one ad view is attached at
		// a time.
		if (mBannerView != null) {
			removeView(mBannerView);
			mBannerView = null;
		}
		 
		if (MRAIDFrame != null){
			 removeView(MRAIDFrame);
			 MRAIDFrame = null;
		}
		
		if (customEventBannerView != null){
			removeView(customEventBannerView);
			customEventBannerView = null;
		}
		

		// The banner shares this view's request object, listener, response and banner id.
		mBannerView = new BannerAdView(mContext, getRequest(), urlList, adspaceWidth, adspaceHeight,animation,adListener, response, m_bannerId);
		addView(mBannerView);
		// The next reload is counted from the moment the ad is displayed.
		startReloadTimer();

	}
	
	private void addMRAIDBannerView(){
		// Converts dp to pixels with rounding. With width 320 and density 2.0, (int)(640 + 0.5)
		// gives 640. When either size is 0, the height falls back to 50dp, which is 75 pixels at
		// density 1.5.
		float density = mContext.getResources().getDisplayMetrics().density; // get screen density
		if ((adspaceHeight == 0) || (adspaceWidth == 0)){
			addView(MRAIDFrame,                                                     //add the view to screen
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(50 * density +0.5f)));
		} else {
			addView(MRAIDFrame,
					new FrameLayout.LayoutParams((int)(adspaceWidth * density +0.5f), (int)(adspaceHeight * density +0.5f)));
		}
	}
		
	private ADBroad bannerADBroad = new ADBroad(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only this action is handled, and adpageClosed is called directly on the receiver's
			// thread rather than posted.
			if ("addetailclosedforbanner".equals(action)){
				// the ad page was closed
				if (adListener != null){
					adListener.adpageClosed();
				}
			}
		}
		
	};

	public void release() {
		unregisterScreenStateBroadcastReceiver();
		this.unRegisterADPageReceiver();
	}
	
	/**
	 * Register the receiver for the ad page closed broadcast.
	 */
	private void registerADPageReceiver(){
		
		// start the broad
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("addetailclosedforbanner");
		mContext.registerReceiver(bannerADBroad, intentFilter);
		
	}
	
	private void unRegisterADPageReceiver(){
		try{
			// Unregistering a receiver that is not registered throws; swallowing the error lets
			// release run before any attach, or twice.
			mContext.unregisterReceiver(bannerADBroad);
		}catch(Exception e){
			// do nothing when exception;
		}
	}
	
	/**
	 * Register a broadcast receiver that listens for screen off / screen unlock events.
	 */
	private void registerScreenStateBroadcastReceiver() {
        // A new receiver is created on every attach. The field holds the latest one so that
        // unregisterScreenStateBroadcastReceiver removes the matching instance.
        mScreenStateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Screen off pauses reloading only when the ad is visible. ACTION_USER_PRESENT,
                // which is sent on unlock, resumes only in the same case.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    if (mIsInForeground) {
                        Log.d("ADSDK", "Screen sleep with ad in foreground, disable refresh");
                        pause();
                    } else {
                        Log.d("ADSDK", "Screen sleep but ad in background; refresh should already be disabled");
                    }
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    if (mIsInForeground) {
                        resume();
                        Log.d("ADSDK", "Screen wake / ad in foreground, reset refresh");
                    } else {
                        Log.d("ADSDK", "Screen wake but ad in background; don't enable refresh");
                    }
                }
            }
        };
        final IntentFilter mScreenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        mScreenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mScreenStateReceiver, mScreenStateFilter);
    }
	
	private void unregisterScreenStateBroadcastReceiver() {
        /*
         * Unregister mScreenStateReceiver in case it's still registered
         */
        try {
        	// The field is null if the view was never attached; the resulting exception is caught
        	// and logged.
        	mContext.unregisterReceiver(mScreenStateReceiver);
        } catch (Exception e){
        	Log.d("Failed to unregister screen state broadcast receiver (never registered).");
        }
	}
	
	/**
	 * Resume scheduling reload.
	 */
	public void resume() {
		// Cancelling the old timer before making a new one leaves at most one pending reload.
		if(reloadTimer != null) {
			reloadTimer.cancel();
			reloadTimer = null;
		}
		
		reloadTimer = new Timer();
		
		Log.d("ADSDK", "response: " + response);
		// There are three cases. A positive refresh schedules a reload. A response with a shown
		// banner but no refresh keeps the current ad. Otherwise a load starts, either the first
		// one or a retry when no banner was shown. For example, a refresh of 0 with a banner on
		// screen does nothing.
		if (response != null && response.getRefresh() > 0) { 
			startReloadTimer();
		} else if (response != null && mBannerView != null) {
			//do nothing
		} else {
			//first time load 
			loadContent();
		}
	}
	
	public void setAdListener(final BannerListener bannerListener) {
		// Reads stored app_id and app_secret values and sends a report through LogUtils only when
		// both are non-empty.
		String appId = Util.getData(mContext,"dx","app_id","");
		String appSecret = Util.getData(mContext,"dx","app_secret","");
		if(!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret)){
			LogUtils.sendReportXml(appId, "900031", appSecret,"900031.2900185");
		}
		
		this.adListener = bannerListener;
		// Forwards the new listener to the banner already on screen so that its callbacks switch
		// as well.
		if (mBannerView != null){
			mBannerView.setAdListener(bannerListener);
		}
	}
	
	public void setInternalBrowser(boolean isInternalBrowser) {
		this.isInternalBrowser = isInternalBrowser;
	}

	public void setExpandDateOne(String data){
		// Writes a static field on Util, so the value is shared by every AdView.
		Util.expandDataOne = data;
	}
	
	public void setExpandDataTwo(String data){
		Util.expandDataTwo = data;
	}
	
	private void startReloadTimer() {
		// Returns early when paused, before any response, or when refresh is zero or negative.
		if (reloadTimer == null || response == null	|| response.getRefresh() <= 0) {
			return;
		}
		
		//schedule the reload when the refresh time is > 0
		int ms = response.getRefresh() * 1000;
		ReloadTask reloadTask = new ReloadTask(this);
		reloadTimer.schedule(reloadTask, ms);
	}
	
	/**
	 * set UserGender
	 */
	public void setUserGender(Gender userGender){
		// Sent with the next request, because getRequest copies it every time.
		this.userGender = userGender;
	}
	
	/**
	 * 
	 * set userage
	 * 
	 * @param userAge
	 *            the user's age
	 */
	public void setUserAge(int userAge){
		// Sent with the next request; the default of 0 is sent until this is called.
		this.userAge = userAge;
	}
	
	/**
	 * setKeywords
	 * 
	 * @param keywords
	 *            keyword list
	 */
	public void setKeywords(List<String> keywords){
		// The list is stored as given and copied into the request by the next getRequest call.
		this.keywords = keywords;
	}
	
	
}
