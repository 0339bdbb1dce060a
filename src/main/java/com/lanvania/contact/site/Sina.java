/*
 * Wraps Weibo SDK calls as static helpers for reading follows, profiles and timelines, and for
 * favouriting and posting. Each read method passes an anonymous listener that stores the response
 * in a one-element array, then returns that element. An IO or API error only shows a message or
 * writes a log entry, so the caller gets null. The parse methods turn those strings into model
 * objects with JsonTools, and parseFriends pages through the follow list by cursor. The favourite
 * and post methods return nothing and report the outcome only through MessageUtils messages.
 */
package com.lanvania.contact.site;

import android.content.Context;
import android.util.Log;

import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.Statuses;
import com.lanvania.contact.model.User;
import com.lanvania.contact.model.Users;
import com.lanvania.contact.utils.JsonTools;
import com.lanvania.contact.utils.MessageUtils;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.FavoritesAPI;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static wrappers around the Weibo SDK. The shared accessToken is whatever was read last, by the
 * constructor, getFollows, getUsersInfo or getStatusInfo.
 */
public class Sina {

	private static Oauth2AccessToken accessToken;

	private static String infoUrl = "https://api.weibo.com/2/users/show.json";
	private static String friendsUrl = "https://api.weibo.com/2/friendships/friends/bilateral.json";
	private static String followsUrl = "https://api.weibo.com/2/friendships/friends.json";
	private static String uidUrl = "https://api.weibo.com/2/account/get_uid.json";
	private static String statusUrl = "https://api.weibo.com/2/statuses/user_timeline.json";
	private static String friendsStatusUrl = "https://api.weibo.com/2/statuses/friends_timeline.json";
	private static String favoritesUrl = "https://api.weibo.com/2/favorites/create.json";

	/**
	 * Page size for the bilateral and friends requests.
	 */
	private static int sinaFriendCount = 200;

	public Sina(Context context) {
		accessToken = AccessTokenKeeper.readAccessToken(context);
	}

	/**
	 * 获取用户的互粉列表
	 */
	public static String getFriends(long siteUid, int page,
			final Context context) {
		// The error handlers leave result[0] unset, so on a failed request the method returns
		// null. This method uses whatever token is current without reading it again.
		final String[] result = new String[1];
		FriendshipsAPI friendsAPI = new FriendshipsAPI(accessToken);
		friendsAPI.bilateral(siteUid, sinaFriendCount, page, new RequestListener() {
			@Override
			public void onIOException(IOException e) {
				MessageUtils.showTaskQueueMsg(e.getMessage(), context);
			}

			@Override
			public void onError(WeiboException e) {
				MessageUtils.showTaskQueueMsg(e.getMessage(), context);
			}

			@Override
			public void onComplete(String response) {
				result[0] = response;
			}
		});

		return result[0];
	}

	/**
	 * 获取用户的关注列表
	 */
	public static String getFollows(long siteUid, int page, Context context,
			boolean trim_status) {
		// Unlike most other readers, getFollows logs its errors instead of showing a message.
		accessToken = AccessTokenKeeper.readAccessToken(context);
		final String[] result = new String[1];
		FriendshipsAPI friendsAPI = new FriendshipsAPI(accessToken);
		friendsAPI.friends(siteUid, sinaFriendCount, page, trim_status,
				new RequestListener() {
					@Override
					public void onIOException(IOException e) {
						Log.e("Sina", e.getMessage());
					}

					@Override
					public void onError(WeiboException e) {
						Log.e("Sina", e.getMessage());
					}

					@Override
					public void onComplete(String response) {
						result[0] = response;
					}
				});
		return result[0];
	}

	/**
	 * 通过access_token获取当前登录用户的uid
	 */
	public static String getSiteUid(final Context context) {
		final String[] result = new String[1];
		AccountAPI accountAPI = new AccountAPI(accessToken);
		accountAPI.getUid(new RequestListener() {
			@Override
			public void onIOException(IOException e) {
				MessageUtils.showTaskQueueMsg(e.getMessage(), context);
			}

			@Override
			public void onError(WeiboException e) {
				MessageUtils.showTaskQueueMsg(e.getMessage(), context);
			}

			@Override
			public void onComplete(String response) {
				// Keeps the text between the first colon and the first closing brace; for example,
				// a response of {"uid":12345} yields "12345".
				result[0] = response.substring(response.indexOf(":") + 1, response.indexOf("}"));
			}
		});
		return result[0];
	}

	/**
	 * 解析用户关注列表
	 */
	public static List<User> parseFriends(String siteUid, Context context,
			boolean trim_status) {
		List<User> friendList = new ArrayList<User>();
		int cursor = 0;
		// Starts at cursor 0 and follows next_cursor. For example, a first page with next_cursor
		// 200 leads to a second request at 200, and a next_cursor of 0 there ends the loop after
		// two requests. A null response or an unparsable page also ends it, keeping what was
		// gathered so far.
		do {
			String followListStr = Sina.getFollows(Long.parseLong(siteUid),
					cursor, context, trim_status);
			if (followListStr == null) {
				break;
			}
			Users users = JsonTools.fromJson(followListStr, Users.class);
			if (users == null) {
				break;
			}
			friendList.addAll(users.getUsers());
			cursor = users.getNext_cursor();
		} while (cursor != 0);
		return friendList;
	}

	/**
	 * 获取用户信息
	 * 
	 * @param siteUid
	 *            用户uid
	 */
	public static User parseUsers(String siteUid, Context context) {
		// Returns null when the request yields no response; otherwise JsonTools turns the JSON
		// into a User.
		String userStr = Sina.getUsersInfo(Long.parseLong(siteUid), context);
		if (userStr == null) {
			return null;
		}
		return JsonTools.fromJson(userStr, User.class);
	}

	/**
	 * 获取用户个人资料
	 */
	public static String getUsersInfo(long siteUid, final Context context) {
		accessToken = AccessTokenKeeper.readAccessToken(context);
		// The SDK answers before show returns; the response is kept for the caller.
		final String[] result = new String[1];
		UsersAPI userAPI = new UsersAPI(accessToken);
		userAPI.show(siteUid, new RequestListener() {
			@Override
			public void onIOException(IOException e) {
				MessageUtils.showTaskQueueMsg(e.getMessage(), context);
			}

			@Override
			public void onError(WeiboException e) {
				MessageUtils.showTaskQueueMsg(e.getMessage(), context);
			}

			@Override
			public void onComplete(String response) {
				result[0] = response;
			}
		});
		return result[0];
	}

	/**
	 * 收藏微博
	 */
	public static void favoritesStatus(long statusId, final Context context) {
		// Uses the current token without reading it again, and reports success or failure only
		// through a message.
		FavoritesAPI favoritesAPI = new FavoritesAPI(accessToken);
		favoritesAPI.create(statusId, new RequestListener() {
			@Override
			public void onIOException(IOException e) {
				MessageUtils.showTaskQueueMsg("收藏失败！", context);
			}

			@Override
			public void onError(WeiboException e) {
				MessageUtils.showTaskQueueMsg("收藏失败！", context);
			}

			@Override
			public void onComplete(String response) {
				MessageUtils.showTaskQueueMsg("收藏成功！", context);
			}
		});
	}

	/**
	 * 获取用户微博
	 */
	public static String getStatusInfo(long siteUid, final Context context, int page, int count) {
		accessToken = AccessTokenKeeper.readAccessToken(context);
		final String[] result = new String[1];
		// Reads the token from AccessTokenKeeper again, then requests the user's own timeline with
		// the given page and count.
		StatusesAPI statusesAPI = new StatusesAPI(accessToken);
		statusesAPI.userTimeline(siteUid, Long.parseLong("0"), 0, count, page, false, null, false,
				new RequestListener() {
					@Override
					public void onIOException(IOException e) {
						MessageUtils.showTaskQueueMsg(e.getMessage(), context);
					}

					@Override
					public void onError(WeiboException e) {
						MessageUtils.showTaskQueueMsg(e.getMessage(), context);
					}

					@Override
					public void onComplete(String response) {
						result[0] = response;
					}
				});
		return result[0];
	}

	/**
	 * 获取第一条微博
	 */
	public static Status getFirstStatus(String siteUid, Context context) {
		// Page 1 with count 1 asks for a single post; null comes back when the list is null or
		// empty.
		List<Status> statusList = Sina.getStatuses(siteUid, context, 1, 1);
		if(statusList!=null&&statusList.size()>0){
			return statusList.get(0);
		}
		return null;
	}

	/**
	 * 获取用户的微博
	 */
	public static List<Status> getStatuses(String siteUid, Context context, int page, int count) {
		String statusesStr = Sina.getStatusInfo(Long.parseLong(siteUid), context,page,count);
		List<Status> statusList;
		if (statusesStr == null) {
			// Collections.EMPTY_LIST is immutable, so callers must not add to the list returned
			// after a failed request or parse.
			statusList = Collections.EMPTY_LIST;
		} else {
			Statuses statuses = JsonTools.fromJson(statusesStr, Statuses.class);
			if (statuses == null) {
				statusList = Collections.EMPTY_LIST;
			} else {
				// This list can be null if the parsed object holds none; getFirstStatus checks for
				// that.
				statusList = statuses.getStatuses();
			}
		}
		return statusList;
	}

	/**
	 * 获取好友最新微博
	 */
	public static List<Status> getFriendsNewStatuses(String siteUid, Context context, int page, int count) {
		// Reads through getStatusInfo, the same user timeline request that getStatuses makes, with
		// the same empty-list fallbacks.
		String statusesStr = Sina.getStatusInfo(Long.parseLong(siteUid), context, page, count);
		List<Status> statusList;
		if (statusesStr == null) {
			statusList = Collections.EMPTY_LIST;
		} else {
			Statuses statuses = JsonTools.fromJson(statusesStr, Statuses.class);
			if (statuses == null) {
				statusList = Collections.EMPTY_LIST;
			} else {
				statusList = statuses.getStatuses();
			}
		}
		return statusList;
	}

	public static void upload(final Context context, String aboutItemPath,
			String status, RequestListener listener) throws WeiboException {
		StatusesAPI statusesAPI = new StatusesAPI(accessToken);

		statusesAPI.upload(status, aboutItemPath, "0.0", "0.0",
				new RequestListener() {
					@Override
					public void onIOException(IOException e) {
						MessageUtils.showTaskQueueMsg("发布失败！", context);
					}

					@Override
					public void onError(WeiboException e) {
						// An error message that contains rep selects the notice that the same post
						// cannot be published again so soon; any other error gives the general
						// failure message.
						if (e.getMessage().contains("rep"))
							MessageUtils.showTaskQueueMsg("短时间内不能发布相同的微博！",
									context);
						else
							MessageUtils.showTaskQueueMsg("发布失败！", context);
					}

					@Override
					public void onComplete(String response) {
						MessageUtils.showTaskQueueMsg("发布成功！", context);
					}
				});
	}

	public static void update(final Context context, String aboutItemPath,
			String status, RequestListener listener) {
		StatusesAPI statusesAPI = new StatusesAPI(accessToken);

		// Posts text only, with no image, and reports the result the same way upload does.
		statusesAPI.update(status, "0.0", "0.0", new RequestListener() {
			@Override
			public void onIOException(IOException e) {
				MessageUtils.showTaskQueueMsg("发布失败！", context);
			}

			@Override
			public void onError(WeiboException e) {
				if (e.getMessage().contains("rep"))
					MessageUtils.showTaskQueueMsg("短时间内不能发布相同的微博！", context);
				else
					MessageUtils.showTaskQueueMsg("发布失败！", context);
			}

			@Override
			public void onComplete(String response) {
				MessageUtils.showTaskQueueMsg("发布成功！", context);
			}
		});
	}
}
