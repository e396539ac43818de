// Stand-in for the maker's ad SDK (org.galvalor.stark.nativeads.NativeAdType): the kind of a loaded ad.
package org.galvalor.stark.nativeads;

public enum NativeAdType {
    ADMOB_NATIVE,
    MOPUB_NATIVE
}
