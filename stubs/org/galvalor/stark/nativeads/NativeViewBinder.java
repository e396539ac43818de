// Stand-in for the maker's ad SDK (org.galvalor.stark.nativeads.NativeViewBinder + Builder; the code also named
// the builder NativeViewBinder.CountResult and adChoiceId adChoiceContainerId, callers point here): which views
// of a layout show which part of an ad.
package org.galvalor.stark.nativeads;

import android.view.View;

public final class NativeViewBinder {
    public final View rootView;
    public final int mainImageId;
    public final int iconImageId;
    public final int titleId;
    public final int textId;
    public final int callToActionId;
    public final int adChoiceId;

    NativeViewBinder(Builder b) {
        rootView = b.rootView;
        mainImageId = b.mainImageId;
        iconImageId = b.iconImageId;
        titleId = b.titleId;
        textId = b.textId;
        callToActionId = b.callToActionId;
        adChoiceId = b.adChoiceId;
    }

    public static final class Builder {
        final View rootView;
        public int mainImageId;
        public int iconImageId;
        public int titleId;
        public int textId;
        public int callToActionId;
        public int adChoiceId;

        public Builder(View rootView) {
            this.rootView = rootView;
        }

        public NativeViewBinder build() {
            return new NativeViewBinder(this);
        }
    }
}
