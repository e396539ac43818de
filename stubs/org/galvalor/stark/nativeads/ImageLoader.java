// Stand-in for the maker's ad SDK image loader (org.galvalor.stark.nativeads.ImageLoader.load; also named
// loadImage, callers point here). Ad images are remote and this build loads nothing from the network.
package org.galvalor.stark.nativeads;

import android.widget.ImageView;

public final class ImageLoader {
    private ImageLoader() {
    }

    public static void load(String url, ImageView view) {
    }
}
