/*
 * Wraps an ad listener with a timeout and click logging. The owner schedules message 1 on the
 * public handler. If that message arrives before a load or error callback, onMessage reports a
 * NETWORK_ERROR through onError. Both onError and onAdLoaded cancel the pending message, so at
 * most one outcome is delivered per schedule.
 */
package com.belvoto.transfer.utils;

import android.os.Message;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;

public class AdTimeoutListener extends AbstractAdListener implements SafeHandler.MessageCallback {

	/**
	 * Public so the owner can post the what==1 timeout message; the handler calls back into
	 * onMessage.
	 */
	public SafeHandler handler = new SafeHandler(this);
	private String placementId;
	/**
	 * -1 means no index, and the click event name then carries no suffix.
	 */
	private int index = -1;

	public AdTimeoutListener(String placementId) {
		super();
		this.placementId = placementId;
	}

	public AdTimeoutListener(String placementId, int index) {
		super();
		this.placementId = placementId;
		this.index = index;
	}

	@Override
	public void onError(Ad ad, AdError error) {
		super.onError(ad, error);
		// Clears the timeout so it cannot fire after a real error, or fire again after a
		// timeout-driven error.
		handler.removeMessages(1);
	}

	@Override
	public void onAdLoaded(Ad ad) {
		super.onAdLoaded(ad);
		handler.removeMessages(1);
	}

	@Override
	public void onAdClicked(Ad ad) {
		super.onAdClicked(ad);
		// Example: placement "p" with index 2 logs "click_p-2"; without an index it logs
		// "click_p".
		if (index == -1) {
			StatsLogger.logEventWithDefaults("click_" + placementId);
		} else {
			StatsLogger.logEventWithDefaults("click_" + placementId + "-" + index);
		}
	}
	
	@Override
	public void onInterstitialDisplayed(Ad ad) {
		super.onInterstitialDisplayed(ad);
	}
	
	@Override
	public void onInterstitialDismissed(Ad ad) {
		super.onInterstitialDismissed(ad);
	}
	
	@Override
	public void onLoggingImpression(Ad ad) {
		super.onLoggingImpression(ad);
	}

	@Override
	public final void onMessage(Message msg) {
		if (msg.what == 1) {
			onError(null, AdError.NETWORK_ERROR);
		}
	}
}
