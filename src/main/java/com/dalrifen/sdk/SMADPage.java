/*
 * Activity that shows an ad detail page in a WebView screen built entirely in code, with a blue
 * top bar, an overlay close button and a panel shown when loading fails. onCreate reads the
 * tracking extras, then sends ACTION_VIEW intents (URL from the intent data, top bar forced on) or
 * any other intent (URL from the "REDIRECT_URI" extra, bar flag from HAS_HEAD_EXTRA) through
 * initializeLayout and then initialEvents, which wires the clients and listeners and starts the
 * load. The callbacks share pushId, pvid, objid, from, locationID and mADPParam to tag log events,
 * download requests and the close broadcast. Every way out (back key, either close button, a
 * download starting) sets RESULT_OK before finishing.
 */
package com.dalrifen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SMADPage extends Activity {
	public final static String URL_EXTRA = "extra_url";
	public final static String HAS_HEAD_EXTRA = "has_head";
	public final static String PROVERB_STRING = "proverb_string";
	/**
	 * Intent extra holding a corner code ("LB", "LT", "RB" or "RT") for the overlay close button;
	 * it is read only when the top bar is hidden.
	 */
	public final static String CLOSE_BTN_LOCATION="close_btn_location";
	private TextView titleTextView;
	private ImageView closeButton_Topbar = null;
	private ImageView closeBtn_webview = null;
	private View rootView;
	private WebView webView;
	private static final String NO_NETWORK_MESSAGE = "网络信号不佳，无法打开网页";
	private TextView noNetWorkTextView;
	private static final String REFRESH_WEB_PAGE = "点我重新加载";
	private TextView refreshTextView;
	private LinearLayout noNetWorkLayout;
	private static final String blankURL = "about:blank";
	private String url;

	/**
	 * Extras read in onCreate and used only when a download starts, where they are passed to
	 * FileDownloadUtils.
	 */
	public final static String ADP_PARAM_KEY = "adp_param_key";
	public final static String LOCATION_ID_KEY = "location_id_key";

	private String mADPParam;
	private String locationID;
	private String pushId;
	private String pvid;
	private LinearLayout rootLayout;
	private RelativeLayout top_bar;
	private String from;
	private String objid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this must stay
		// ahead of the initialize calls below, which call setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		Intent intent = getIntent();
		if (intent.hasExtra("from"))
			from = intent.getStringExtra("from");
		if(intent.hasExtra("pushid"))
			pushId=intent.getStringExtra("pushid");
		if(intent.hasExtra("pvid"))
			pvid=intent.getStringExtra("pvid");
		if(intent.hasExtra("objid"))
			objid=intent.getStringExtra("objid");
		String action=intent.getAction();
		// Only an explicit ACTION_VIEW takes the browser path; a null action or any other action
		// uses the extras-driven path.
		if((action!=null)&&(action.equals(Intent.ACTION_VIEW)))
		{
			initializeWebBrowser(intent);
		}
		else
			initializeWebView(intent);
		
		// These are read after the load has started, but they are only used inside the download
		// callback, which runs on the main thread after onCreate returns.
		mADPParam = getIntent().getStringExtra(ADP_PARAM_KEY);
		locationID = getIntent().getStringExtra(LOCATION_ID_KEY);
		// The start event goes out on a background thread; an empty pushId is reported as
		// "banner".
		logActivityStart(pushId);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initializeWebBrowser(Intent intent)
	{
		Uri uri=intent.getData();
		// With no data URI this returns before any layout is built or any URL is loaded.
		if(uri==null)
			return;
		initializeLayout();
		setContentView(rootLayout);
		// Passing 1 makes initialEvents show the top bar and hide the overlay close button.
		initialEvents(1, uri.toString());
	}
	
	/**
	 * Builds the view tree: a vertical rootLayout holding top_bar (54dp high) and
	 * content_container, which stacks webView, noNetWorkLayout and closeBtn_webview. It assigns
	 * the fields that initialEvents uses, so it must run first.
	 */
	private void initializeLayout() {
		rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		top_bar = new RelativeLayout(this);
		top_bar.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) Util.getRawSize(this,
				TypedValue.COMPLEX_UNIT_DIP, 54)));
		top_bar.setBackgroundColor(Color.parseColor("#3898f2"));

		closeButton_Topbar = new ImageView(this);
		final RelativeLayout.LayoutParams closeBtn_TopbarParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Raw pixels, unlike the dp-converted margins used elsewhere in this layout.
		closeBtn_TopbarParams.leftMargin = 5;
		closeBtn_TopbarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		closeBtn_TopbarParams.addRule(RelativeLayout.CENTER_VERTICAL);
		closeButton_Topbar.setLayoutParams(closeBtn_TopbarParams);
		closeButton_Topbar.setContentDescription(null);
		closeButton_Topbar.setScaleType(ScaleType.FIT_XY);
		closeButton_Topbar
				.setImageBitmap(ResUtils
						.stringtoBitmap(ResUtils.closeBtnImgString));
		// This id is what the title's RIGHT_OF rule refers to, so the title sits just right of the
		// button.
		closeButton_Topbar.setId(10);
		// Stays hidden until the ten-second timer, a received title or a load error reveals it.
		closeButton_Topbar.setVisibility(View.GONE);
		top_bar.addView(closeButton_Topbar);

		titleTextView = new TextView(this);
		final RelativeLayout.LayoutParams titleTextViewParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleTextViewParams.leftMargin = (int) Util.getRawSize(this,
				TypedValue.COMPLEX_UNIT_DIP, 10);
		titleTextViewParams.addRule(RelativeLayout.RIGHT_OF, 10);
		titleTextView.setLayoutParams(titleTextViewParams);
		titleTextView.setEllipsize(TruncateAt.END);
		titleTextView.setSingleLine(true);
		titleTextView.setText("正在努力加载中...");
		titleTextView.setTextColor(Color.parseColor("#ffffff"));
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// Together with the single line and end ellipsis, this keeps long page titles from
		// overflowing the bar.
		titleTextView.setMaxEms(10);
		top_bar.addView(titleTextView);

		RelativeLayout content_container = new RelativeLayout(this);
		final RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		content_container.setLayoutParams(contentParams);

		webView = new WebView(this);
		final RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webviewParams);

		closeBtn_webview = new ImageView(this);
		final RelativeLayout.LayoutParams closeBtn_webview_Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeBtn_webview_Params.leftMargin = (int) Util.getRawSize(this,
				TypedValue.COMPLEX_UNIT_DIP, 5);
		closeBtn_webview_Params.topMargin = (int) Util.getRawSize(this,
				TypedValue.COMPLEX_UNIT_DIP, 5);
		closeBtn_webview_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		closeBtn_webview_Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeBtn_webview.setLayoutParams(closeBtn_webview_Params);
		closeBtn_webview.setContentDescription(null);
		closeBtn_webview.setScaleType(ScaleType.FIT_XY);
		closeBtn_webview.setImageBitmap(ResUtils
				.stringtoBitmap(ResUtils.closeBtnImgString));

		noNetWorkLayout = new LinearLayout(this);
		final LinearLayout.LayoutParams no_network_viewParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		noNetWorkLayout.setLayoutParams(no_network_viewParams);
		noNetWorkLayout.setOrientation(LinearLayout.VERTICAL);
		// Hidden until onReceivedError swaps it in for the WebView.
		noNetWorkLayout.setVisibility(View.GONE);
		noNetWorkLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		noNetWorkLayout.setGravity(Gravity.CENTER);
		noNetWorkTextView = new TextView(this);
		final LinearLayout.LayoutParams noNetWorkTextViewParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		noNetWorkTextView.setLayoutParams(noNetWorkTextViewParams);
		noNetWorkTextView.setTextColor(Color.parseColor("#000000"));
		noNetWorkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		refreshTextView = new TextView(this);
		final LinearLayout.LayoutParams refreshTextViewParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		refreshTextViewParams.leftMargin = (int) Util.getRawSize(this,
				TypedValue.COMPLEX_UNIT_DIP, 8);
		refreshTextView.setLayoutParams(refreshTextViewParams);
		refreshTextView.setTextColor(Color.parseColor("#4F87E8"));
		refreshTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		noNetWorkLayout.addView(noNetWorkTextView);
		noNetWorkLayout.addView(refreshTextView);

		content_container.addView(webView);
		content_container.addView(noNetWorkLayout);
		// Added last so the button is drawn above the WebView and the error panel.
		content_container.addView(closeBtn_webview);

		rootLayout.addView(top_bar);
		rootLayout.addView(content_container);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only with no history does it send the close
		// broadcast and finish, and in that case the event also goes on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack(); // goBack()表示返回webView的上一页面
				return true;
			} else {
				sendClosedBroadCast();
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Broadcasts only when from is exactly "pop" or "banner", each with its own action; an empty
	 * or other value sends nothing. objid rides along as "objectid" when present.
	 */
	private void sendClosedBroadCast() {
		if (!TextUtils.isEmpty(from)) {
			Intent intent=new Intent();
			if(!TextUtils.isEmpty(objid))
				intent.putExtra("objectid",objid);
			if (from.equals("pop")) {
				intent.setAction("addetailclosedforpopad");
				sendBroadcast(intent);
			} else if (from.equals("banner")) {
				intent.setAction("addetailclosedforbanner");
				sendBroadcast(intent);
			}
		}

	}

	/**
	 * hasHead 1 shows the top bar and hides the overlay button; any other value hides the bar and
	 * shows the overlay button. Only 0 also applies the CLOSE_BTN_LOCATION placement, so 2 keeps
	 * the top-left placement set in initializeLayout.
	 */
	private void initialEvents(int hasHead, final String url) {
		final View head = top_bar;
		// Show the top bar close button after ten seconds in any case
		rootLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				closeButton_Topbar.setVisibility(View.VISIBLE);
			}
		}, 10000);
		if (hasHead == 1) {
			head.setVisibility(View.VISIBLE);
			closeBtn_webview.setVisibility(View.GONE);
		} else {
			head.setVisibility(View.GONE);
			closeBtn_webview.setVisibility(View.VISIBLE);
		}
		String location=getIntent().getStringExtra(CLOSE_BTN_LOCATION);
		// The new params replace the 5dp margins from initializeLayout with 5 raw pixels. For
		// example, "RB" pins the button right and bottom, and an unknown code falls back to
		// left-top.
		if(hasHead==0&&location!=null){
			RelativeLayout.LayoutParams closeButtonParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			if(location.equals("LB")){
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}else if(location.equals("LT")){
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}else if(location.equals("RB")){
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}else if(location.equals("RT")){
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}else{
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			closeButtonParams.leftMargin=5;
			closeButtonParams.topMargin=5;
			closeBtn_webview.setLayoutParams(closeButtonParams);
		}
		closeButton_Topbar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendClosedBroadCast();
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		});
		closeBtn_webview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendClosedBroadCast();
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		});

		// JavaScript, zoom and wide viewport are on. LOAD_NO_CACHE makes every open fetch the page
		// from the network.
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Shows the retry panel in place of the WebView, loads about:blank to clear the
				// error page, and reveals the top-bar close button at once so the user can leave.
				noNetWorkLayout.setVisibility(View.VISIBLE);
				webView.loadUrl("about:blank");
				webView.setVisibility(View.GONE);
				closeButton_Topbar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// onPageFinished runs for every finished page, including redirects and the
				// about:blank load after an error, so the done event can be sent more than once.
				logActivityLoadFinish(pushId, pvid);
				try {
					// If the fetched list has a djs script, its "|||" placeholder is filled with
					// pushid (preferred) or pvid and run in the page. For example, "f('|||')" with
					// pushId "42" runs "javascript:f('pushid=42')". With neither id set, nothing
					// is injected. Any exception is swallowed, so the page is unaffected.
					URLListContent content = URLUtils.getURLList(
							getApplicationContext(),
							System.currentTimeMillis(), false);
					String djs="";
					if (content != null&&(!TextUtils.isEmpty(content.djs))){
						djs=content.djs;
						if(!TextUtils.isEmpty(pushId))
							webView.loadUrl("javascript:"+djs.replace("|||", "pushid="+pushId));
						else if(!TextUtils.isEmpty(pvid))
							webView.loadUrl("javascript:"+djs.replace("|||", "pvid="+pvid));
					}
				} catch (Exception e) {
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String urlString) {
				// Do not override if url is empty
				if (urlString == null) {
					// A null URL is left for the WebView to handle itself.
					return false;
				}
				Uri uri = Uri.parse(urlString);
				uri.getHost();

				// Non-http(s) schemes such as tel: or market: go to the system through
				// ACTION_VIEW. When no app handles them, only a warning is logged. Either way true
				// is returned so the WebView does not try to load them. http(s) links load in this
				// same view.
				if (!urlString.startsWith("http:") && !urlString.startsWith("https:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(urlString));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w("MoPub", "Unable to start activity for "
								+ urlString + ". Ensure that your phone can "
								+ "handle this intent.");
					}
					return true;
				} else {
					view.loadUrl(urlString);
					return true;
				}
			}
		});

		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// An empty URL does nothing, so the activity stays open.
				if (TextUtils.isEmpty(url))
					return;
				// Hands the file to the download manager, logs the start on a background thread,
				// then finishes with RESULT_OK. This path sends no close broadcast.
				FileDownloadUtils.downloadByDownloadManager(
						getApplicationContext(), url, locationID, mADPParam,"");
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							if(!TextUtils.isEmpty(pushId))
								params.add(new BasicNameValuePair("pushid", pushId));
							else 
								params.add(new BasicNameValuePair("pushid", "banner"));
							params.add(new BasicNameValuePair("action",
									"downstartindetailpage"));
							LogUtils.sendLogWithoutDeviceInfo(getApplicationContext(), params);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			// WebView progress runs 0 to 100, while the window progress bar expects 0 to 10000,
			// hence the multiplication; 45 becomes 4500. At 100 the activity title becomes the
			// page URL.
			public void onProgressChanged(WebView view, int progress) {
				Activity activity = (Activity) view.getContext();
				activity.setTitle("Loading...");
				activity.setProgress(progress * 100);
				if (progress == 100) {
					activity.setTitle(view.getUrl());
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {

				super.onReceivedTitle(view, title);
				// The page's own title replaces the loading text in the bar, and the close button
				// is shown without waiting for the ten-second timer.
				titleTextView.setText(title);
				closeButton_Topbar.setVisibility(View.VISIBLE);
			}
		});

		// 打开本地缓存提供JS调用
		webView.getSettings().setDomStorageEnabled(true);
		// getDir keeps the WebView database under the app's private storage.
		String appCachePath = webView.getContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		// 设置缓存路径
		webView.getSettings().setDatabasePath(appCachePath);
		// Both outcomes are logged; a null URL is reported as "load url null" and is still passed
		// to loadUrl.
		if (url == null)
			LogUtils.sendLog(getApplicationContext(), "Pop_Up_Web_Load_URL",
					"load url null");
		else
			LogUtils.sendLog(getApplicationContext(), "Pop_Up_Web_Load_URL",
					"load url " + url);
		// The error texts are set after loadUrl, but onReceivedError only arrives later on the
		// main thread, so they are filled before the panel can appear.
		webView.loadUrl(url);
		noNetWorkTextView.setText(NO_NETWORK_MESSAGE);
		refreshTextView.setText(REFRESH_WEB_PAGE);
		refreshTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				noNetWorkLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				// Retry reloads the same URL captured by this method; a null URL loads
				// about:blank.
				if (url == null)
					webView.loadUrl("about:blank");
				else
					webView.loadUrl(url);
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initializeWebView(Intent intent) {
		initializeLayout();
		setContentView(rootLayout);
		// With no HAS_HEAD_EXTRA the value is 0, giving no top bar and an overlay close button
		// that honours CLOSE_BTN_LOCATION.
		int hasHead = getIntent().getIntExtra(HAS_HEAD_EXTRA, 0);
		initialEvents(hasHead, intent.getStringExtra("REDIRECT_URI"));
	}

	private void logActivityStart(String pushId)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action",
				"showdetail-start"));
		// An empty or null pushId is reported as "banner".
		if (TextUtils.isEmpty(pushId))
			params.add(new BasicNameValuePair("pushid", "banner"));
		else
			params.add(new BasicNameValuePair("pushid", pushId));
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LogUtils.sendLogWithoutDeviceInfo(getApplicationContext(), params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void logActivityLoadFinish(String pushId,String pvid)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action",
				"showdetail-done"));
		// pvid wins over pushId here, the reverse of the script injection order. With neither set,
		// only the action is sent.
		if (!TextUtils.isEmpty(pvid))
			params.add(new BasicNameValuePair("pvid",pvid));
		else if (!TextUtils.isEmpty(pushId))
			params.add(new BasicNameValuePair("pushid", pushId));
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LogUtils.sendLogWithoutDeviceInfo(getApplicationContext(), params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
