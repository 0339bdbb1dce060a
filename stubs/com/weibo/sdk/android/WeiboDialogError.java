// Stands in for the Weibo SDK's WeiboDialogError: a sign-in dialog failure.
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
	public WeiboDialogError(String message) { super(message); }
}
