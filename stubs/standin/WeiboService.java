// Stands in for the Sina Weibo API server: an in-process store of accounts, follows, statuses and
// favourites, read by the SDK stand-ins in com.weibo.sdk.android. All data comes from the caller.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.WeiboAPI.FEATURE;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Keeps every account, follow list, status and favourite in static maps, so all callers share one
 * state until reset clears it. load, addUser, follow and addStatus fill that state, and signIn
 * picks the current account and issues the only token that check accepts. So a caller must sign in
 * before any endpoint will answer. Each endpoint checks the token, reads the maps and builds a
 * JSON string; user and status add the counts and nested objects that are not stored. Nothing is
 * sent over a network or saved to disk, unlike the real service, and all data is lost when the
 * process ends.
 */
public class WeiboService {
	/** Seconds that an issued token lasts. */
	public static final long TOKEN_LIFE = 30 * 86400;

	static class S { long id, uid, rt, time; String text, thumb, orig; }

	static final Map<Long, JsonObject> users = new LinkedHashMap<>();
	static final Map<Long, List<Long>> follows = new HashMap<>();
	static final Map<Long, S> statuses = new HashMap<>();
	/**
	 * One set serves whichever account is signed in, so signing in as another user keeps the same
	 * favourites; on the real service each user has their own favourites.
	 */
	static final Set<Long> favs = new LinkedHashSet<>();
	static long me, expiry;
	static String token;

	public static synchronized void reset() {
		users.clear();
		follows.clear();
		statuses.clear();
		favs.clear();
		me = expiry = 0;
		token = null;
	}

	/**
	 * Adds data from JSON: {"users":[{"id":1,"screen_name":..,"remark":..,"gender":"m",..}],
	 * "follows":{"1":[2,3]}, "statuses":[{"id":..,"uid":1,"text":..,"created_at":text or ms,
	 * "retweeted_status":id or {status},"thumbnail_pic":..,"original_pic":..}], "favourites":[id],
	 * "signed_in":1}. Every part is optional.
	 */
	public static synchronized void load(String json) {
		JsonObject o = JsonParser.parseString(json).getAsJsonObject();
		if (o.has("users")) for (JsonElement u : o.getAsJsonArray("users")) addUser(u.getAsJsonObject());
		if (o.has("follows")) for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("follows").entrySet())
			for (JsonElement t : e.getValue().getAsJsonArray()) follow(Long.parseLong(e.getKey()), t.getAsLong());
		if (o.has("statuses")) for (JsonElement s : o.getAsJsonArray("statuses")) addStatus(s.getAsJsonObject());
		if (o.has("favourites")) for (JsonElement f : o.getAsJsonArray("favourites")) favs.add(f.getAsLong());
		if (o.has("signed_in")) signIn(o.get("signed_in").getAsLong());
	}

	/** A user object as Weibo gives it; "id" is required, any other field is passed on as is. */
	public static synchronized void addUser(JsonObject u) {
		u = u.deepCopy();
		u.remove("status");
		users.put(u.get("id").getAsLong(), u);
	}

	public static void addUser(long id, String screenName, String remark, String gender, String location,
			String description, String avatarLarge, String profileImageUrl) {
		JsonObject u = new JsonObject();
		u.addProperty("id", id);
		u.addProperty("screen_name", screenName);
		u.addProperty("remark", remark);
		u.addProperty("gender", gender);
		u.addProperty("location", location);
		u.addProperty("description", description);
		u.addProperty("avatar_large", avatarLarge);
		u.addProperty("profile_image_url", profileImageUrl);
		addUser(u);
	}

	/** who follows whom. */
	public static synchronized void follow(long who, long whom) {
		known(whom);
		List<Long> l = follows(known(who));
		if (!l.contains(whom)) l.add(whom);
	}

	/** A status object: "uid" or "user" (id or object) required; see load. Returns its id. */
	public static synchronized long addStatus(JsonObject o) {
		S s = new S();
		s.id = o.has("id") ? o.get("id").getAsLong() : nextId();
		JsonElement u = o.has("user") ? o.get("user") : o.get("uid");
		s.uid = known(u.isJsonObject() ? u.getAsJsonObject().get("id").getAsLong() : u.getAsLong());
		s.text = str(o, "text");
		s.thumb = str(o, "thumbnail_pic");
		s.orig = str(o, "original_pic");
		JsonElement c = o.get("created_at"), r = o.get("retweeted_status");
		try {
			s.time = c == null ? System.currentTimeMillis()
					: c.getAsJsonPrimitive().isNumber() ? c.getAsLong() : fmt().parse(c.getAsString()).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
		if (r != null) s.rt = r.isJsonObject() ? addStatus(r.getAsJsonObject()) : r.getAsLong();
		statuses.put(s.id, s);
		return s.id;
	}

	/** retweetedId 0 for none; thumb/orig may be null. Returns the new status id. */
	public static synchronized long addStatus(long uid, String text, long createdAtMs, long retweetedId,
			String thumb, String orig) {
		S s = new S();
		s.id = nextId();
		s.uid = known(uid);
		s.text = text;
		s.time = createdAtMs;
		s.rt = retweetedId;
		s.thumb = thumb;
		s.orig = orig;
		statuses.put(s.id, s);
		return s.id;
	}

	/** Makes uid the signed-in account and issues its token, which it returns. */
	public static synchronized String signIn(long uid) {
		me = known(uid);
		token = UUID.randomUUID().toString();
		expiry = System.currentTimeMillis() + TOKEN_LIFE * 1000;
		return token;
	}

	/** Status ids that the signed-in account has favourited. */
	public static synchronized List<Long> favourites() { return new ArrayList<>(favs); }

	/** Texts of uid's statuses, newest first. */
	public static synchronized List<String> texts(long uid) {
		List<String> l = new ArrayList<>();
		for (S s : timeline(uid)) l.add(s.text);
		return l;
	}

	/** For SsoHandler: {token, expires_in seconds, uid}, or null without a signed-in account. */
	public static synchronized String[] authorize() {
		if (me == 0) return null;
		if (token == null || System.currentTimeMillis() >= expiry) signIn(me);
		return new String[] { token, "" + (expiry - System.currentTimeMillis()) / 1000, "" + me };
	}

	// ---- endpoints, called by the API stand-ins ----

	public static synchronized String friends(Oauth2AccessToken t, long uid, int count, int cursor, boolean trim)
			throws WeiboException {
		check(t);
		List<Long> f = follows(exists(uid));
		int from = Math.min(Math.max(cursor, 0), f.size()), to = Math.min(from + (count > 0 ? count : 50), f.size());
		JsonObject o = new JsonObject();
		o.add("users", users(f.subList(from, to), !trim));
		o.addProperty("next_cursor", to < f.size() ? to : 0);
		o.addProperty("total_number", f.size());
		return o.toString();
	}

	public static synchronized String bilateral(Oauth2AccessToken t, long uid, int count, int page)
			throws WeiboException {
		check(t);
		List<Long> m = new ArrayList<>();
		for (long f : follows(exists(uid))) if (follows(f).contains(uid)) m.add(f);
		JsonObject o = new JsonObject();
		o.add("users", users(page(m, count, page), true));
		o.addProperty("next_cursor", 0);
		o.addProperty("total_number", m.size());
		return o.toString();
	}

	public static synchronized String show(Oauth2AccessToken t, long uid) throws WeiboException {
		check(t);
		return user(exists(uid), true).toString();
	}

	public static synchronized String userTimeline(Oauth2AccessToken t, long uid, long since, long max, int count,
			int page, FEATURE f, boolean trimUser) throws WeiboException {
		check(t);
		List<S> l = new ArrayList<>();
		for (S s : timeline(exists(uid)))
			if ((since == 0 || s.id > since) && (max == 0 || s.id <= max) && (f == null || f == FEATURE.ALL
					|| f == FEATURE.ORIGINAL && s.rt == 0 || f == FEATURE.PICTURE && s.thumb != null))
				l.add(s);
		JsonArray a = new JsonArray();
		for (S s : page(l, count > 0 ? count : 20, page)) {
			JsonObject o = status(s, !trimUser);
			if (trimUser) o.addProperty("uid", s.uid);
			a.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("statuses", a);
		o.addProperty("total_number", l.size());
		return o.toString();
	}

	/** A new status by the signed-in account; pic (a URL) may be null. */
	public static synchronized String post(Oauth2AccessToken t, String text, String pic) throws WeiboException {
		check(t);
		List<S> mine = timeline(me);
		if (!mine.isEmpty() && Objects.equals(mine.get(0).text, text)) throw new WeiboException("repeated content");
		S s = statuses.get(addStatus(me, text, System.currentTimeMillis(), 0, pic, pic));
		return status(s, true).toString();
	}

	public static synchronized String favourite(Oauth2AccessToken t, long id) throws WeiboException {
		check(t);
		S s = statuses.get(id);
		if (s == null) throw new WeiboException("status does not exist: " + id);
		if (!favs.add(id)) throw new WeiboException("already favourited: " + id);
		JsonObject o = new JsonObject();
		o.add("status", status(s, true));
		o.addProperty("favorited_time", fmt().format(new Date()));
		return o.toString();
	}

	public static synchronized String search(Oauth2AccessToken t, String q, int count) throws WeiboException {
		check(t);
		JsonArray a = new JsonArray();
		for (long id : users.keySet()) {
			JsonObject u = user(id, false);
			String n = str(u, "screen_name");
			if (n != null && n.contains(q) && a.size() < count) {
				JsonObject o = new JsonObject();
				o.addProperty("screen_name", n);
				o.addProperty("uid", id);
				o.add("followers_count", u.get("followers_count"));
				a.add(o);
			}
		}
		return a.toString();
	}

	public static synchronized String uid(Oauth2AccessToken t) throws WeiboException {
		check(t);
		return "{\"uid\":" + me + "}";
	}

	// ---- helpers ----

	static void check(Oauth2AccessToken t) throws WeiboException {
		// Only one token is live at a time: each signIn call replaces it, so a token from an
		// earlier sign-in then fails here with invalid_access_token.
		if (t == null || t.getToken() == null || t.getToken().isEmpty()) throw new WeiboException("no access token");
		if (!t.isSessionValid() || System.currentTimeMillis() >= expiry) throw new WeiboException("expired_token");
		if (!t.getToken().equals(token)) throw new WeiboException("invalid_access_token");
	}

	static long known(long uid) {
		if (!users.containsKey(uid)) throw new IllegalArgumentException("unknown user " + uid);
		return uid;
	}

	static long exists(long uid) throws WeiboException {
		if (!users.containsKey(uid)) throw new WeiboException("user does not exist: " + uid);
		return uid;
	}

	static List<Long> follows(long uid) { return follows.computeIfAbsent(uid, k -> new ArrayList<>()); }

	static <T> List<T> page(List<T> l, int count, int page) {
		int from = Math.min(Math.max(page - 1, 0) * count, l.size());
		return l.subList(from, Math.min(from + count, l.size()));
	}

	/** uid's statuses, newest first. */
	static List<S> timeline(long uid) {
		List<S> l = new ArrayList<>();
		for (S s : statuses.values()) if (s.uid == uid) l.add(s);
		l.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Long.compare(b.id, a.id));
		return l;
	}

	static long nextId() {
		long n = 0;
		for (long id : statuses.keySet()) n = Math.max(n, id);
		return n + 1;
	}

	static JsonArray users(List<Long> ids, boolean withStatus) {
		JsonArray a = new JsonArray();
		for (long id : ids) a.add(user(id, withStatus));
		return a;
	}

	static JsonObject user(long id, boolean withStatus) {
		JsonObject u = users.get(id).deepCopy();
		List<S> l = timeline(id);
		int n = 0;
		for (List<Long> f : follows.values()) if (f.contains(id)) n++;
		if (!u.has("followers_count")) u.addProperty("followers_count", n);
		if (!u.has("friends_count")) u.addProperty("friends_count", follows(id).size());
		if (!u.has("statuses_count")) u.addProperty("statuses_count", l.size());
		if (withStatus && !l.isEmpty()) u.add("status", status(l.get(0), false));
		return u;
	}

	static JsonObject status(S s, boolean withUser) {
		JsonObject o = new JsonObject();
		o.addProperty("id", s.id);
		o.addProperty("created_at", fmt().format(new Date(s.time)));
		o.addProperty("text", s.text);
		if (s.thumb != null) o.addProperty("thumbnail_pic", s.thumb);
		if (s.orig != null) o.addProperty("original_pic", s.orig);
		if (withUser) o.add("user", user(s.uid, false));
		S r = statuses.get(s.rt);
		if (r != null) o.add("retweeted_status", status(r, true));
		return o;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static SimpleDateFormat fmt() { return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH); }
}
