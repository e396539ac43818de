package com.belvoto.transfer.widget;

import android.animation.ValueAnimator;

/**
 * Turns the wheel and the gift layer together with the animated angle.
 */
public final class LotteryDialView$2 implements ValueAnimator.AnimatorUpdateListener {
	final LotteryDialView dialView;

	public LotteryDialView$2(LotteryDialView dialView) {
		this.dialView = dialView;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		float value = (Float) animation.getAnimatedValue();
		dialView.dialImage.setRotation(value);
		dialView.giftLayer.setRotation(value);
	}
}
