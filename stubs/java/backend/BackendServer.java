/*
 * A small working replacement for the app's own back-end (util/ContentManager's BASE_URL + uri), which
 * can't be had here. It listens on 127.0.0.1 only, serves every uri the app calls with the parameters
 * the app sends, and answers in the shapes the app parses, each answer looked up or computed from the
 * request and the small data folder it ships (stubs/data: weather.json, headlines.json, deals.json,
 * social.json, server.properties and images/). Registrations, analytics uploads, short urls and new
 * posts are kept in memory for as long as the server runs.
 *
 * Images: an image url names its picture by the first segment of its path, so
 * "http://img.example/red/top1.png" is images/red.png, scaled to the w and h asked.
 * The Facebook and Twitter sign-in uris stand for sign-in services: they accept the users in
 * social.json and answer 401 to anyone else; the session key and tokens they hand out are derived
 * from the user, so they stay valid across restarts.
 *
 * Alone: javac -d /tmp/backend stubs/java/backend/*.java && java -cp /tmp/backend backend.BackendServer [port]
 * (port 8080 by default, data folder from -Dbackend.data, default stubs/data).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {
	private static final String JSON_TYPE = "application/json; charset=utf-8";
	private static final String FB_DEFAULT_FIELDS = "name,pic_square,uid";
	private static final Set<String> FB_FIELDS = Set.of("uid", "name", "pic_square", "sex", "birthday_date",
			"relationship_status", "meeting_sex", "education");

	private interface Route {
		Reply handle(Map<String, String> p) throws Exception;
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		String location;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** A request the server turns down, answered with its status and {"error": message}. */
	private static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Map<String, Route> mRoutes = new HashMap<>();
	private final List<Map<String, Object>> mCities, mChannels, mCountries, mDivisions, mAds, mFbUsers, mTwUsers;
	private final Map<String, BufferedImage> mImages = new HashMap<>();
	private final int mInterval;
	private final List<Map<String, String>> mRegistrations = new ArrayList<>();
	private final List<String> mUploads = new ArrayList<>();
	private final Map<String, String> mCodeByUrl = new HashMap<>();
	private final Map<String, String> mUrlByCode = new HashMap<>();
	private long mLastPostTime;
	private long mLastTweetId;
	private boolean mLog;

	private BackendServer(int port, Path data) throws IOException {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		mCities = list(load(data, "weather.json").get("cities"));
		mChannels = list(load(data, "headlines.json").get("channels"));
		Map<String, Object> deals = load(data, "deals.json");
		mCountries = list(deals.get("countries"));
		mDivisions = list(deals.get("divisions"));
		mAds = list(deals.get("ads"));
		Map<String, Object> social = load(data, "social.json");
		mFbUsers = list(social.get("facebook"));
		mTwUsers = list(social.get("twitter"));
		for (Map<String, Object> u : mFbUsers)
			for (Map<String, Object> post : list(u.get("posts")))
				mLastPostTime = Math.max(mLastPostTime, lng(post, "time"));
		for (Map<String, Object> u : mTwUsers)
			for (Map<String, Object> post : list(u.get("posts")))
				mLastTweetId = Math.max(mLastTweetId, Long.parseLong(str(post, "id")));
		Properties props = new Properties();
		try (Reader r = Files.newBufferedReader(data.resolve("server.properties"))) {
			props.load(r);
		}
		mInterval = Integer.parseInt(props.getProperty("analytics.interval", "1").trim());
		try (DirectoryStream<Path> pngs = Files.newDirectoryStream(data.resolve("images"), "*.png")) {
			for (Path png : pngs)
				mImages.put(png.getFileName().toString().replaceFirst("\\.png$", ""), ImageIO.read(png.toFile()));
		}

		mRoutes.put("GET client3/Register", this::register);
		mRoutes.put("POST client3/Analyticsupload", this::analyticsUpload);
		mRoutes.put("GET weatherbug/Getweather", this::getWeather);
		mRoutes.put("GET weatherbug/Getcity", this::getCity);
		mRoutes.put("GET weatherbug/Getlocations", this::getLocations);
		mRoutes.put("GET headlines/getchannels", this::getChannels);
		mRoutes.put("GET headlines/getnews", this::getNews);
		mRoutes.put("GET imagecache/getimage", this::getImage);
		mRoutes.put("GET imagecache/Getimage", this::getImage);
		mRoutes.put("GET groupon/Getcountries", this::getCountries);
		mRoutes.put("GET groupon/Getdivisions", this::getDivisions);
		mRoutes.put("GET groupon/Getdeals", this::getDeals);
		mRoutes.put("GET url/shorten", this::shorten);
		mRoutes.put("GET facebook2/Auth", this::fbAuth);
		mRoutes.put("GET facebook2/Getstream", this::fbStream);
		mRoutes.put("GET facebook2/Getusersinfo", this::fbUsersInfo);
		mRoutes.put("GET facebook2/Setstatus", this::fbSetStatus);
		mRoutes.put("GET facebook2/Linkpost", this::fbLinkPost);
		mRoutes.put("GET twitter2/Authenticate", this::twAuthenticate);
		mRoutes.put("GET twitter2/HomeTimeline", this::twHomeTimeline);
		mRoutes.put("GET twitter2/GetProfiles", this::twGetProfiles);
		mRoutes.put("GET twitter2/StatusUpdate", this::twStatusUpdate);

		mExecutor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::exchange);
	}

	/** Starts a server on 127.0.0.1 (port 0 picks a free one) with the data folder from -Dbackend.data. */
	public static BackendServer start(int port) throws IOException {
		BackendServer server = new BackendServer(port, Paths.get(System.getProperty("backend.data", "stubs/data")));
		server.mServer.start();
		return server;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The client3/Register requests received, each as its parameters. */
	public synchronized List<Map<String, String>> getRegistrations() {
		return new ArrayList<>(mRegistrations);
	}

	/** The data values of the client3/Analyticsupload requests received. */
	public synchronized List<String> getAnalyticsUploads() {
		return new ArrayList<>(mUploads);
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.mLog = true;
		System.out.println("Back-end serving " + server.getBaseUrl());
	}

	// HTTP

	private void exchange(HttpExchange ex) throws IOException {
		Reply reply;
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath().replaceFirst("^/", "");
		try {
			Map<String, String> p = new LinkedHashMap<>();
			form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
			if (method.equals("POST"))
				form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
						charsetOf(ex.getRequestHeaders().getFirst("Content-Type")), p);
			Route route = mRoutes.get(method + " " + path);
			if (route == null && method.equals("GET") && path.startsWith("u/"))
				route = q -> redirect(path.substring(2));
			if (route == null)
				throw new Refused(mRoutes.keySet().stream().anyMatch(k -> k.endsWith(" " + path)) ? 405 : 404,
						"no " + method + " " + path);
			synchronized (this) {
				reply = route.handle(p);
			}
		} catch (Refused r) {
			reply = error(r.status, r.getMessage());
		} catch (IllegalArgumentException e) {
			reply = error(400, String.valueOf(e.getMessage()));
		} catch (Exception e) {
			reply = error(500, e.toString());
		}
		if (mLog)
			System.out.println(method + " " + ex.getRequestURI() + " -> " + reply.status);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.location != null)
			ex.getResponseHeaders().set("Location", reply.location);
		ex.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply.body);
		}
	}

	private static void form(String text, Charset charset, Map<String, String> p) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty())
				continue;
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	private static Charset charsetOf(String contentType) {
		int at = contentType == null ? -1 : contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
		return at < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(contentType.substring(at + 8).trim());
	}

	private static Reply json(Object value) {
		return new Reply(200, JSON_TYPE, Json.write(value).getBytes(StandardCharsets.US_ASCII));
	}

	private static Reply error(int status, String message) {
		Reply reply = json(obj("error", message));
		return new Reply(status, reply.type, reply.body);
	}

	// client3

	private Reply register(Map<String, String> p) throws Refused {
		need(p, "OS");
		need(p, "RT");
		mRegistrations.add(new LinkedHashMap<>(p));
		return json(obj("registered", mRegistrations.size()));
	}

	private Reply analyticsUpload(Map<String, String> p) throws Refused {
		mUploads.add(need(p, "data"));
		return json(obj("utc", now(), "interval", mInterval));
	}

	// weatherbug

	private Reply getWeather(Map<String, String> p) throws Refused {
		if (!p.containsKey("citycode"))
			throw new Refused(400, "missing citycode");
		LocalDate today = Instant.ofEpochSecond(now()).atZone(ZoneId.systemDefault()).toLocalDate();
		Map<String, Object> out = new LinkedHashMap<>();
		for (String code : p.get("citycode").split(",")) {
			Map<String, Object> city = find(mCities, "cityCode", code);
			if (city == null)
				continue;
			List<Object> forecast = new ArrayList<>();
			for (Object day : (List<?>) city.get("forecast")) {
				List<?> d = (List<?>) day;
				String name = today.plusDays(forecast.size()).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
				forecast.add(obj("dayname", name, "high", d.get(0), "low", d.get(1), "icon", d.get(2)));
			}
			out.put(code, obj("current", city.get("current"), "forecast", forecast));
		}
		return json(out);
	}

	private Reply getCity(Map<String, String> p) throws Refused {
		return json(cityJson(nearest(mCities, dbl(p, "lat"), dbl(p, "lon"))));
	}

	private Reply getLocations(Map<String, String> p) throws Refused {
		if (!p.containsKey("search"))
			throw new Refused(400, "missing search");
		String search = p.get("search").trim().toLowerCase(Locale.ROOT);
		long n = num(p, "n", 50);
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map<String, Object> city : mCities) {
			String code = str(city, "cityCode");
			if (out.size() < n && (str(city, "city").toLowerCase(Locale.ROOT).contains(search)
					|| code.equalsIgnoreCase("Z" + search)))
				out.put(code, cityJson(city));
		}
		return json(out);
	}

	private static Map<String, Object> cityJson(Map<String, Object> city) {
		Map<String, Object> out = obj("city", city.get("city"));
		if (city.containsKey("state"))
			out.put("state", city.get("state"));
		out.put("country", city.get("country"));
		out.put("cityCode", city.get("cityCode"));
		return out;
	}

	// headlines

	private Reply getChannels(Map<String, String> p) throws Refused {
		if (!p.containsKey("mcc"))
			throw new Refused(400, "missing mcc");
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map<String, Object> ch : mChannels) {
			List<?> mccs = (List<?>) ch.get("mcc");
			if (mccs != null && !mccs.contains(p.get("mcc")))
				continue;
			Map<String, Object> o = new LinkedHashMap<>();
			for (String k : new String[] { "channel", "name", "index", "topBdr", "btmBdr", "hdrClr", "shdClr", "logo", "logoLg" })
				o.put(k, ch.get(k));
			out.put(str(ch, "channel"), o);
		}
		return json(out);
	}

	/** Per channel asked, its headlines dated after timestamp (ms), at most n, oldest first. */
	private Reply getNews(Map<String, String> p) throws Refused {
		long n = num(p, "n", -1), timestamp = num(p, "timestamp", -1);
		if (n < 0 || timestamp < 0)
			throw new Refused(400, "missing n or timestamp");
		Map<String, Object> out = new LinkedHashMap<>();
		for (String id : need(p, "channels").split(",")) {
			Map<String, Object> ch = find(mChannels, "channel", id);
			if (ch == null)
				continue;
			List<Map<String, Object>> news = new ArrayList<>();
			for (Map<String, Object> h : list(ch.get("headlines")))
				if (lng(h, "date") * 1000 > timestamp)
					news.add(h);
			news.sort(Comparator.comparingLong(h -> lng(h, "date")));
			news = news.subList((int) Math.max(0, news.size() - n), news.size());
			List<Object> items = new ArrayList<>();
			for (Map<String, Object> h : news)
				items.add(obj("id", h.get("id"), "title", h.get("title"), "summary", h.get("summary"),
						"fullstory", h.get("fullstory"), "url", h.get("url"), "date", String.valueOf(h.get("date")),
						"image", List.of(obj("url", h.get("image")))));
			if (!items.isEmpty())
				out.put(id, items);
		}
		return json(out);
	}

	// imagecache

	private Reply getImage(Map<String, String> p) throws Refused, IOException {
		String url = need(p, "url");
		long w = num(p, "w", -1), h = num(p, "h", -1);
		if (w < 1 || h < 1 || w > 1024 || h > 1024)
			throw new Refused(400, "w and h must be 1 to 1024");
		BufferedImage src = null;
		try {
			String[] path = new URI(url).getPath().split("/");
			src = path.length > 1 ? mImages.get(path[1]) : null;
		} catch (URISyntaxException | NullPointerException e) {
			// not a url of ours
		}
		if (src == null)
			throw new Refused(404, "no image at " + url);
		BufferedImage img = new BufferedImage((int) w, (int) h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, (int) w, (int) h, null);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return new Reply(200, "image/png", bos.toByteArray());
	}

	// groupon

	private Reply getCountries(Map<String, String> p) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> c : mCountries)
			out.add(obj("name", c.get("name"), "id", c.get("id")));
		return json(out);
	}

	private Reply getDivisions(Map<String, String> p) throws Refused {
		String cc = need(p, "id");
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> d : mDivisions)
			if (str(d, "cc").equalsIgnoreCase(cc))
				out.add(obj("name", d.get("name"), "id", d.get("id"), "cc", d.get("cc")));
		return json(out);
	}

	/** The deals of the division nearest lat/lng, or of division div in country cc, then the ads. */
	private Reply getDeals(Map<String, String> p) throws Refused {
		Map<String, Object> div;
		if (p.containsKey("lat") || p.containsKey("lng")) {
			div = nearest(mDivisions, dbl(p, "lat"), dbl(p, "lng"));
		} else {
			String cc = need(p, "cc"), id = need(p, "div");
			div = find(mDivisions, "id", id);
			if (div == null || !str(div, "cc").equalsIgnoreCase(cc))
				throw new Refused(404, "no division " + id + " in " + cc);
		}
		Map<String, Object> country = find(mCountries, "id", str(div, "cc"));
		String cur = country == null ? "" : str(country, "currency");
		// every deal starts at 00:00 UTC today and runs for its number of days
		long start = now() / 86400 * 86400;
		List<Object> deals = new ArrayList<>();
		for (Map<String, Object> d : list(div.get("deals"))) {
			double price = dbl(d, "price"), value = dbl(d, "value");
			long tip = lng(d, "tip"), sold = lng(d, "sold"), max = lng(d, "max");
			deals.add(obj("id", d.get("id"), "isAd", "0", "title", d.get("title"), "url", d.get("url"),
					"startAt", String.valueOf(start), "endAt", String.valueOf(start + 86400 * lng(d, "days")),
					"price", cur + money(price), "value", cur + money(value), "savings", cur + money(value - price),
					"discount", Math.round(100 * (value - price) / value) + "%", "imageUrl", d.get("imageUrl"),
					"finePrint", d.get("finePrint"), "details", d.get("details"), "redLoc", d.get("redLoc"),
					"about", d.get("about"),
					"status", obj("isTipped", sold >= tip ? "1" : "0", "tippingPoint", String.valueOf(tip),
							"soldQuantity", String.valueOf(sold), "isSoldOut", max > 0 && sold >= max ? "1" : "0")));
		}
		for (Map<String, Object> ad : mAds)
			deals.add(obj("id", ad.get("id"), "isAd", "1", "title", ad.get("title"), "url", ad.get("url"),
					"imageUrl", ad.get("imageUrl")));
		return json(obj("div_name", div.get("name"), "div_id", div.get("id"), "country", div.get("cc"), "deals", deals));
	}

	private static String money(double amount) {
		return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.format(Locale.US, "%.2f", amount);
	}

	// url

	private Reply shorten(Map<String, String> p) throws Refused {
		String url = need(p, "url");
		String code = mCodeByUrl.get(url);
		if (code == null) {
			code = Long.toString(mCodeByUrl.size() + 1, 36);
			mCodeByUrl.put(url, code);
			mUrlByCode.put(code, url);
		}
		return json(obj("result", getBaseUrl() + "u/" + code));
	}

	private Reply redirect(String code) throws Refused {
		String url = mUrlByCode.get(code);
		if (url == null)
			throw new Refused(404, "no short url " + code);
		Reply reply = json(obj("url", url));
		Reply moved = new Reply(301, reply.type, reply.body);
		moved.location = url;
		return moved;
	}

	// facebook2

	private Reply fbAuth(Map<String, String> p) throws Refused {
		String email = base64(p.getOrDefault("email", "")), password = base64(p.getOrDefault("password", ""));
		for (Map<String, Object> u : mFbUsers)
			if (str(u, "email").equalsIgnoreCase(email) && str(u, "password").equals(password))
				return json(obj("uid", u.get("uid"), "session_key", fbKey(u)));
		throw new Refused(401, "wrong email or password");
	}

	private Map<String, Object> fbUser(Map<String, String> p) throws Refused {
		for (Map<String, Object> u : mFbUsers)
			if (fbKey(u).equals(p.get("session_key")))
				return u;
		throw new Refused(401, "not signed in");
	}

	private static String fbKey(Map<String, Object> u) {
		return token("fb", str(u, "uid"), str(u, "password"));
	}

	/** Posts of the user and friends newer than since (seconds), newest first, at most limit. */
	private Reply fbStream(Map<String, String> p) throws Refused {
		Map<String, Object> me = fbUser(p);
		long since = num(p, "since", 0), limit = num(p, "limit", 20);
		Set<Object> who = new LinkedHashSet<>(strings(me.get("friends")));
		who.add(me.get("uid"));
		for (Map<String, Object> u : mFbUsers)
			if (strings(u.get("friends")).contains(me.get("uid")))
				who.add(u.get("uid"));
		List<Map<String, Object>> posts = new ArrayList<>();
		for (Map<String, Object> u : mFbUsers)
			if (who.contains(u.get("uid")))
				for (Map<String, Object> post : list(u.get("posts")))
					if (lng(post, "time") > since)
						posts.add(fbPostJson(u, post));
		posts.sort(Comparator.comparingLong((Map<String, Object> o) -> lng(o, "time")).reversed());
		return json(posts.subList(0, (int) Math.min(limit, posts.size())));
	}

	private static Map<String, Object> fbPostJson(Map<String, Object> u, Map<String, Object> post) {
		Map<String, Object> out = obj("source_id", u.get("uid"), "time", post.get("time"), "message", post.get("message"),
				"comment_count", post.getOrDefault("comments", 0L), "like_count", post.getOrDefault("likes", 0L));
		if (post.containsKey("link"))
			out.put("link", List.of(post.get("link")));
		return out;
	}

	private Reply fbUsersInfo(Map<String, String> p) throws Refused {
		fbUser(p);
		String[] fields = p.getOrDefault("fields", FB_DEFAULT_FIELDS).split(",");
		List<Object> out = new ArrayList<>();
		for (String uid : need(p, "uids").split(",")) {
			Map<String, Object> u = find(mFbUsers, "uid", uid);
			if (u == null)
				continue;
			Map<String, Object> o = new LinkedHashMap<>();
			for (String f : fields)
				if (FB_FIELDS.contains(f) && u.containsKey(f))
					o.put(f, u.get(f));
			out.add(o);
		}
		return json(out);
	}

	private Reply fbSetStatus(Map<String, String> p) throws Refused {
		Map<String, Object> me = fbUser(p);
		return json(fbPostJson(me, fbPost(me, need(p, "message"), null)));
	}

	private Reply fbLinkPost(Map<String, String> p) throws Refused {
		Map<String, Object> me = fbUser(p);
		String url = need(p, "url");
		String message = (p.getOrDefault("comment", "") + " " + url).trim();
		return json(fbPostJson(me, fbPost(me, message, obj("href", url, "text", url))));
	}

	/** Stores a new post; post times only go up, so it is newer than every post before it. */
	private Map<String, Object> fbPost(Map<String, Object> me, String message, Map<String, Object> link) {
		mLastPostTime = Math.max(now(), mLastPostTime + 1);
		Map<String, Object> post = obj("time", mLastPostTime, "message", message);
		if (link != null)
			post.put("link", link);
		posts(me).add(post);
		return post;
	}

	// twitter2

	private Reply twAuthenticate(Map<String, String> p) throws Refused {
		String login = base64(p.getOrDefault("twitter_login", "")).replaceFirst("^@", "");
		String password = base64(p.getOrDefault("twitter_password", ""));
		for (Map<String, Object> u : mTwUsers)
			if (str(u, "screen_name").equalsIgnoreCase(login) && str(u, "password").equals(password))
				return json(obj("id", u.get("id"), "token", twToken(u), "token_secret", twSecret(u),
						"screen_name", u.get("screen_name"), "name", u.get("name"),
						"profile_image_url", u.get("profile_image_url")));
		throw new Refused(401, "wrong login or password");
	}

	private Map<String, Object> twUser(Map<String, String> p) throws Refused {
		Map<String, Object> u = find(mTwUsers, "id", p.get("this_user"));
		if (u == null || !twToken(u).equals(p.get("token")) || !twSecret(u).equals(p.get("token_secret")))
			throw new Refused(401, "not signed in");
		return u;
	}

	private static String twToken(Map<String, Object> u) {
		return token("tw", str(u, "id"), str(u, "password"));
	}

	private static String twSecret(Map<String, Object> u) {
		return token("tw-secret", str(u, "id"), str(u, "password"));
	}

	/** Tweets of the user and those followed with an id above since_id, newest first, at most count. */
	private Reply twHomeTimeline(Map<String, String> p) throws Refused {
		Map<String, Object> me = twUser(p);
		long since = num(p, "since_id", 0), count = Math.min(num(p, "count", 20), 200);
		List<Object> who = new ArrayList<>(strings(me.get("following")));
		who.add(me.get("id"));
		List<Map<String, Object>> tweets = new ArrayList<>();
		for (Map<String, Object> u : mTwUsers)
			if (who.contains(u.get("id")))
				for (Map<String, Object> post : list(u.get("posts")))
					if (Long.parseLong(str(post, "id")) > since)
						tweets.add(tweetJson(u, post));
		tweets.sort(Comparator.comparingLong((Map<String, Object> o) -> Long.parseLong(str(o, "id"))).reversed());
		return json(tweets.subList(0, (int) Math.min(count, tweets.size())));
	}

	private static Map<String, Object> tweetJson(Map<String, Object> u, Map<String, Object> post) {
		return obj("id", post.get("id"), "user_id", u.get("id"), "screen_name", u.get("screen_name"),
				"text", post.get("text"), "created_at", post.get("created_at"), "source", post.get("source"));
	}

	private Reply twGetProfiles(Map<String, String> p) throws Refused {
		Map<String, Object> me = twUser(p);
		boolean extra = "1".equals(p.get("extra"));
		List<Object> out = new ArrayList<>();
		for (String id : need(p, "ids").split(",")) {
			Map<String, Object> u = find(mTwUsers, "id", id);
			if (u == null)
				continue;
			Map<String, Object> o = obj("id", u.get("id"), "screen_name", u.get("screen_name"), "name", u.get("name"),
					"profile_image_url", u.get("profile_image_url"));
			if (extra) {
				long followers = mTwUsers.stream().filter(f -> strings(f.get("following")).contains(id)).count();
				o.put("statuses_count", list(u.get("posts")).size());
				o.put("followers_count", followers);
				o.put("friends_count", strings(u.get("following")).size());
				for (String k : new String[] { "url", "location", "description" })
					if (u.containsKey(k))
						o.put(k, u.get(k));
				o.put("following", strings(me.get("following")).contains(id));
			}
			out.add(o);
		}
		return json(out);
	}

	private Reply twStatusUpdate(Map<String, String> p) throws Refused {
		Map<String, Object> me = twUser(p);
		String status = need(p, "status");
		if (status.length() > 140)
			throw new Refused(403, "status is over 140 characters");
		Map<String, Object> post = obj("id", String.valueOf(++mLastTweetId), "created_at", now(), "text", status,
				"source", "Spark");
		posts(me).add(post);
		return json(tweetJson(me, post));
	}

	// helpers

	/** Every time the server hands out comes from here, so it keeps the same clock as its caller. */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String need(Map<String, String> p, String key) throws Refused {
		String value = p.get(key);
		if (value == null || value.isEmpty())
			throw new Refused(400, "missing " + key);
		return value;
	}

	private static long num(Map<String, String> p, String key, long absent) {
		return p.containsKey(key) ? Long.parseLong(p.get(key).trim()) : absent;
	}

	private static double dbl(Map<String, ?> m, String key) throws Refused {
		Object v = m.get(key);
		if (v == null)
			throw new Refused(400, "missing " + key);
		return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
	}

	private static long lng(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v));
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : v.toString();
	}

	private static String base64(String value) {
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	private static String token(String... parts) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 12; i++)
				sb.append(String.format("%02x", hash[i]));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, Object> find(List<Map<String, Object>> items, String key, Object value) {
		for (Map<String, Object> item : items)
			if (item.get(key) != null && item.get(key).equals(value))
				return item;
		return null;
	}

	private static Map<String, Object> nearest(List<Map<String, Object>> items, double lat, double lon) throws Refused {
		Map<String, Object> best = null;
		double bestKm = Double.MAX_VALUE;
		for (Map<String, Object> item : items) {
			double la1 = Math.toRadians(lat), la2 = Math.toRadians(dbl(item, "lat"));
			double dLa = la2 - la1, dLo = Math.toRadians(dbl(item, "lon") - lon);
			double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
			double km = 12742 * Math.asin(Math.sqrt(a));
			if (km < bestKm) {
				bestKm = km;
				best = item;
			}
		}
		return best;
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object value) {
		return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> posts(Map<String, Object> user) {
		return (List<Object>) user.computeIfAbsent("posts", k -> new ArrayList<>());
	}

	private static List<?> strings(Object value) {
		return value == null ? List.of() : (List<?>) value;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> load(Path data, String name) throws IOException {
		return (Map<String, Object>) Json.parse(Files.readString(data.resolve(name)));
	}
}
