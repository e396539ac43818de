/*
 * Maps animation progress through two sine arcs: 0 to 0.5 over the first half and 0.5 to 1 over
 * the second.
 */
package org.galvalor.sdk.memory;

import android.animation.TimeInterpolator;

public final class SineInterpolator implements TimeInterpolator {

    @Override
    public final float getInterpolation(float input) {
        if (input <= 0.5) {
            return (float) Math.sin(Math.PI * input) / 2.0f;
        } else {
            // For input 0.75: (2 − 0.707) / 2 ≈ 0.65.
            return (float) (2.0 - Math.sin(Math.PI * input)) / 2.0f;
        }
    }
}
