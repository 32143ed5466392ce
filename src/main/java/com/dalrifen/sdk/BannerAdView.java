/*
 * Displays one AdResponse in a WebView sized from the adspace, and reports it to the
 * BannerListener each time it is attached. A finger lift becomes a click, which starts either
 * SMADPage or an ACTION_VIEW of the click URL. The listener can be swapped after construction, and
 * the click path needs the view's parent to be an AdView.
 */
package com.dalrifen.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Shows one banner answer's HTML; a tap opens its click URL.
 */
@SuppressLint("ViewConstructor")
public class BannerAdView extends WebView {
	private BannerListener adListener;
	private final AdResponse response;
	private final boolean animation;
	private final String bannerId;

	@SuppressLint("SetJavaScriptEnabled")
	public BannerAdView(Context context, AdRequest request, URLListContent urlList, int width, int height,
			boolean animation, BannerListener adListener, AdResponse response, String bannerId) {
		super(context);
		this.adListener = adListener;
		this.response = response;
		this.animation = animation;
		this.bannerId = bannerId;
		// Sized from the adspace in dp, as addMRAIDBannerView does; match_parent stays as it is.
		float density = context.getResources().getDisplayMetrics().density;
		// A zero width or height falls back to wrap_content by 50 dp; at density 2.0 the height is
		// (int)(100 + 0.5) = 100 px.
		if ((height == 0) || (width == 0)) {
			setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (50 * density + 0.5f)));
		} else {
			// Positive sizes are dp rounded to px, so 320 at density 1.5 gives (int)(480.5) = 480;
			// negative values are the LayoutParams constants and pass through unchanged.
			setLayoutParams(new FrameLayout.LayoutParams(width < 0 ? width : (int) (width * density + 0.5f),
					height < 0 ? height : (int) (height * density + 0.5f)));
		}
		getSettings().setJavaScriptEnabled(true);
		loadDataWithBaseURL(null, response.html, "text/html", "utf-8", null);
	}

	public void setAdListener(BannerListener adListener) {
		this.adListener = adListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (animation) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(1000);
			startAnimation(fadeIn);
		}
		// Fires on every attach, so detaching and re-attaching the same view reports bannerShown
		// again with the same pvid.
		if (adListener != null)
			adListener.bannerShown(response.pvid);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true without calling super keeps every touch from the WebView itself, so the
		// page can't scroll or follow its own links; only ACTION_UP counts as a click.
		if (event.getAction() == MotionEvent.ACTION_UP)
			performClick();
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (adListener != null)
			adListener.bannerClicked();
		Intent intent;
		// The parent cast throws ClassCastException when the banner sits in any container other
		// than an AdView.
		if (((AdView) getParent()).isInternalBrowser()) {
			intent = new Intent(getContext(), SMADPage.class);
			intent.putExtra("from", "banner");
			intent.putExtra("pvid", response.pvid);
			intent.putExtra("objid", bannerId);
			intent.putExtra(SMADPage.HAS_HEAD_EXTRA, 1);
			intent.putExtra("REDIRECT_URI", response.clickUrl);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.clickUrl));
		}
		// The context may not be an Activity, and starting an activity from a non-Activity context
		// needs FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		return true;
	}
}
