package com.belvoto.transfer.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.SystemClock;

/**
 * Reports spin start and records the time that setTargetDegree compares against its 4 s window.
 */
public final class LotteryDialView$3 extends AnimatorListenerAdapter {
	final LotteryDialView dialView;
	
	public LotteryDialView$3(LotteryDialView dialView) {
		this.dialView = dialView;
	}
	
	@Override
	public final void onAnimationStart(Animator animation) {
		if (dialView.listener != null)
			dialView.listener.onSpinStart();
		dialView.lastSpinStartTime = SystemClock.uptimeMillis();
	}
}
