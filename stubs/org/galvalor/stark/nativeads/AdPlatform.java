// Stand-in for the maker's ad SDK (org.galvalor.stark.nativeads.AdPlatform): the ad networks a request names.
package org.galvalor.stark.nativeads;

public enum AdPlatform {
    FACEBOOK_NATIVE,
    ADMOB_NATIVE
}
