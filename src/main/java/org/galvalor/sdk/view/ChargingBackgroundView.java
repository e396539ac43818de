package org.galvalor.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Full-screen background of the lock screen, painted by its blur manager.
 */
public class ChargingBackgroundView extends View {

    public ChargingBackgroundView(Context context) {
        super(context);
    }

    public ChargingBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurManager(BlurManagerFactory.BlurManager manager) {
        setBackgroundDrawable(manager.createBackground());
    }
}
