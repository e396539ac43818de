// Stand-in for the Facebook share SDK's photo content (com.facebook.share.model.SharePhotoContent); only its
// type is named.
package com.facebook.share.model;

public final class SharePhotoContent extends ShareContent {
}
