// Stands in for the Weibo SDK's Oauth2AccessToken: a token and its expiry time.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String token = "";
	private long expires;

	public Oauth2AccessToken() {}

	/** expires_in: seconds from now, as text; bad or empty gives expiry 0. */
	public Oauth2AccessToken(String token, String expires_in) {
		this.token = token;
		try {
			expires = System.currentTimeMillis() + Long.parseLong(expires_in.trim()) * 1000;
		} catch (RuntimeException e) {}
	}

	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public long getExpiresTime() { return expires; }
	public void setExpiresTime(long expires) { this.expires = expires; }

	public boolean isSessionValid() {
		return token != null && !token.isEmpty() && System.currentTimeMillis() < expires;
	}
}
