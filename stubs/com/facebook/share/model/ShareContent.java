// Stand-in for the Facebook share SDK's content base class (com.facebook.share.model.ShareContent).
package com.facebook.share.model;

public abstract class ShareContent {
}
