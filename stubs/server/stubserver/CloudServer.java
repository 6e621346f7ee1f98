package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Stand-in for the GarriVex cloud service (which can't be had), on the JDK's HTTP server.
 * Every /api reply is a JSON object with "rc": 0 on success, else the service's error code.
 * Signed-in calls carry "Authorization: Bearer <session>". Endpoints:
 *   POST /api/account/signup {email, password, fullName, invite, type, fbId, fbToken}
 *                            -> {session, email, fullName, referralLink}; -15301 email registered
 *   POST /api/account/login  {email, password} or {email, fbId, fbToken} -> as signup; -15303 wrong login
 *   GET  /api/account/info   -> {email, fullName, sharedKB, normalKB, totalKB (the quota, 2 GB unless set)}
 *   POST /api/staff/quota    {email, quotaKB}: the staff set an account's quota (tests, tries)
 *   POST /api/device         {udid, regId, androidId, deviceName, manufacturer, mac, osVersion, appVersion}
 *   POST /api/pixel          {type}
 *   POST /api/news           {udid} -> {interval (s to the next poll), news: [texts not yet handed to this device]}
 *   POST /api/news/add       {text, interval}: the staff add a news text and/or set the interval (tests, tries)
 *   POST /api/facebook/link    {fbId, fbToken}: the Facebook id is linked to the account (and no other)
 *   POST /api/facebook/friends {fbToken} -> {friends: [{fbId, userId, name, picture, type (1 app user, 2 not),
 *                              invited, index}]}: the friends of the account's Facebook user
 *   POST /api/facebook/invite  {fbId, ids: [index]}: the account invited those friends
 *   POST /api/facebook/user    {fbId, name, picture, friends: [fbId]}: Facebook's own graph, which tests set
 *                              up here (Facebook itself is not reachable): the user, friend of each of friends
 *   GET  /payment?email=     billing page: the account is unpaid
 *   GET  /invite?code=       referral page
 * Files (Storage): paths are the account's view, "/" its root; ids are ints; item = {id, name, path, size,
 * mtime (ms), folder, nsid, mountedNsid, fav}; -15302 no such file or folder, -15420 name taken, -15306 not an image.
 *   POST /api/files/list     {path, sort (0 name, 1 most recent)} -> {items}
 *   POST /api/files/search   {query, sort} -> {items}: names holding the query, anywhere
 *   POST /api/files/folder   {path, name} -> {item}
 *   POST /api/files/upload?path=&name=[&mtime=]  body: the content (Content-Type application/octet-stream) -> {item};
 *                            -15204 when it would pass the account's quota
 *   GET  /api/files/content?id=  the file's bytes
 *   GET  /api/files/thumb?id=[&size=96]  a PNG of the image scaled to fit size px
 *   POST /api/files/rename   {id, name} -> {item, oldPath}
 *   POST /api/files/delete   {paths: [...]}: files and folders with their contents
 *   POST /api/files/favourite {ids: [...]} -> {marked}: how many files (folders are skipped) were not favourites before
 *   GET  /api/files/favourites?sort= -> {items}: the favourite files;  POST /api/files/unfavourite {ids: [...]}
 *   POST /api/links/get      {path} or {fsid} -> {fsid, link, shortLink, hash, path}: the link is made on first ask
 *   GET  /api/links          -> {links: [item + {fsid, link, shortLink, hash}]}
 *   POST /api/links/delete   {fsid} or {hash}: the caller's link is removed
 * Shared folders (Sharing): a shared folder is a namespace of its own, mounted in each member's view; its row there
 * has the member's nsid and the folder's as mountedNsid, the rows inside it the folder's nsid.
 *   POST /api/shares/invite  {path, email, message} -> {sharingId, nsid}: the caller shares its folder with the
 *                            account of email, which gets an invitation (nothing in the app sends it: tests, tries)
 *   GET  /api/shares         -> {shared: [{name, path, space (bytes), mtime, nsid, type (1 the caller's folder,
 *                            2 shared with the caller)}], invites: [{folder, inviter, message, sharingId, nsid, time}]}
 *   POST /api/shares/accept  {nsid} -> {path}: the invitation's folder is mounted at "/<name>" (" (2)"... if taken)
 *   POST /api/shares/decline {nsid}: the invitation is dropped
 *   GET  /link?h=, /l?h=     a link opened: the file's bytes, or a page naming the folder
 *   POST /api/files/edit?id=  body: the file's new content (application/octet-stream) -> {item}
 *   POST /api/files/video    {id} -> {status (0 plays, 3 no video), stream (its address, while status 0)}
 *   GET  /api/files/stream?t=  a video's bytes, by the token in its stream address (players send no session)
 * Camera upload (Camera): -15204 storage full.
 *   POST /api/camera/device  {device} -> {deviceId}: the service's id for a device (serial or Android id)
 *   POST /api/camera/upload?path=&name=&device=[&mtime=]  body: the content -> {item}: a file sent again
 *                            by the same device under its name is stored once; a name taken otherwise gets " (2)"
 *   GET  /api/staff/camera   -> {received}: how many camera uploads were sent since the reset (tests, tries)
 * Each area (Accounts, Devices, ...) adds its routes in its constructor and clears its state in reset().
 * Run: java stubserver.CloudServer [port (18765)] [data dir (target/stub-server-data)]
 */
public final class CloudServer {
	public static final int DEFAULT_PORT = 18765;
	static final int SERVICE_ERROR = -15300, NOT_LOGGED_IN = -15304, BAD_REQUEST = -15305;
	private static CloudServer running;

	interface Route {
		/** A Map becomes the JSON reply, a String an HTML page, a byte[] the bytes as they are. */
		Object serve(Call call) throws Fail, IOException;
	}

	abstract static class Area {
		abstract void reset();
	}

	final File dataDir;
	final Accounts accounts;
	private final List<Area> areas;
	private final Map<String, Route> routes = new HashMap<>();
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private CloudServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		accounts = new Accounts(this);
		Storage storage = new Storage(this);
		areas = List.of(accounts, new Devices(this), new News(this), new Facebook(this), storage, new Media(this, storage),
				new Sharing(this, storage), new Camera(this, storage));
	}

	/** Starts the server, or returns the one already running. */
	public static synchronized CloudServer start(int port, File dataDir) throws IOException {
		if (running == null) {
			running = new CloudServer(port, dataDir);
			dataDir.mkdirs();
			running.http.start();
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running.executor.shutdownNow();
			running = null;
		}
	}

	/** Forgets every account, session and device, and empties the data dir. */
	public static synchronized void reset() {
		if (running != null)
			running.clear();
	}

	private synchronized void clear() {
		for (Area area : areas)
			area.reset();
		delete(dataDir);
		dataDir.mkdirs();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dir = new File(args.length > 1 ? args[1] : "target/stub-server-data");
		start(port, dir);
		System.out.println("Cloud service stand-in on port " + port + ", data in " + dir);
	}

	void route(String methodAndPath, Route route) {
		routes.put(methodAndPath, route);
	}

	static String page(String title, String text) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
	}

	private void handle(HttpExchange exchange) throws IOException {
		Route route = routes.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
		int status = 200;
		Object reply;
		try {
			if (route == null) {
				status = 404;
				reply = Json.obj("rc", BAD_REQUEST);
			} else {
				synchronized (this) {	// requests are read and served one at a time
					reply = route.serve(new Call(this, exchange));
				}
			}
		} catch (Fail f) {
			reply = Json.obj("rc", f.rc);
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			status = 500;
			reply = Json.obj("rc", SERVICE_ERROR);
		}
		String text = reply instanceof String ? (String) reply : reply instanceof byte[] ? "" : Json.write(withRc(reply));
		byte[] bytes = reply instanceof byte[] ? (byte[]) reply : text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream"
				: (reply instanceof String ? "text/html" : "application/json") + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object withRc(Object reply) {
		((Map<String, Object>) reply).putIfAbsent("rc", 0);
		return reply;
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		f.delete();
	}
}
