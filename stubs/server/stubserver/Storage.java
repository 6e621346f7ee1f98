package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Folders and files on disk, by namespace: each account has its own namespace (its own id, its files under
 * Accounts.dir); a shared folder is a namespace of its own, mounted at a path of each member's view (Sharing). Every
 * file and folder gets an int id on first sight. Paths are the caller's view, "/" being its root. Also favourites,
 * shareable links and thumbnails.
 */
final class Storage extends CloudServer.Area {
	static final int NOT_FOUND = -15302, NOT_IMAGE = -15306, NAME_TAKEN = -15420, STORAGE_FULL = -15204;

	static {
		System.setProperty("java.awt.headless", "true");
	}

	static final class Namespace {
		final int id;
		final File dir;

		Namespace(int id, File dir) {
			this.id = id;
			this.dir = dir;
		}
	}

	/** A file or folder: its path in its namespace. */
	static final class Node {
		final int id;
		final Namespace ns;
		String path;

		Node(int id, Namespace ns, String path) {
			this.id = id;
			this.ns = ns;
			this.path = path;
		}

		File file() {
			return new File(ns.dir, path);
		}
	}

	static final class Link {
		final int fsid;
		final String hash = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		final Node node;
		final Accounts.Account owner;

		Link(int fsid, Node node, Accounts.Account owner) {
			this.fsid = fsid;
			this.node = node;
			this.owner = owner;
		}
	}

	private final CloudServer server;
	private final Map<Accounts.Account, Namespace> own = new HashMap<>();
	private final Map<Integer, Node> byId = new HashMap<>();
	private final Map<String, Node> byKey = new HashMap<>();	// "nsid:path"
	private final Map<Accounts.Account, Set<Integer>> favourites = new HashMap<>();
	private final List<Link> links = new ArrayList<>();
	private final Map<Accounts.Account, Map<String, Namespace>> mounts = new HashMap<>();	// view path -> namespace
	private int lastNs, lastId, lastFsid;

	Storage(CloudServer server) {
		this.server = server;
		server.route("POST /api/files/list", this::list);
		server.route("POST /api/files/search", this::search);
		server.route("POST /api/files/folder", this::folder);
		server.route("POST /api/files/upload", this::upload);
		server.route("GET /api/files/content", this::content);
		server.route("GET /api/files/thumb", this::thumb);
		server.route("POST /api/files/rename", this::rename);
		server.route("POST /api/files/delete", this::delete);
		server.route("POST /api/files/favourite", this::favourite);
		server.route("GET /api/files/favourites", this::favourites);
		server.route("POST /api/files/unfavourite", this::unfavourite);
		server.route("POST /api/links/get", this::link);
		server.route("GET /api/links", this::linkList);
		server.route("POST /api/links/delete", this::unlink);
		server.route("GET /link", this::open);
		server.route("GET /l", this::open);
	}

	@Override
	void reset() {
		own.clear();
		byId.clear();
		byKey.clear();
		favourites.clear();
		links.clear();
		mounts.clear();
		lastNs = lastId = lastFsid = 0;
	}

	Namespace namespace(Accounts.Account a) {
		return own.computeIfAbsent(a, k -> {
			File dir = server.accounts.dir(a);
			dir.mkdirs();
			return new Namespace(++lastNs, dir);
		});
	}

	Namespace newNamespace(File dir) {
		return new Namespace(++lastNs, dir);
	}

	/** The namespaces mounted in a's view, by path. */
	Map<String, Namespace> mounts(Accounts.Account a) {
		return mounts.computeIfAbsent(a, k -> new TreeMap<>());
	}

	/** n's path in a's view. */
	String view(Accounts.Account a, Node n) {
		for (Map.Entry<String, Namespace> m : mounts(a).entrySet())
			if (m.getValue() == n.ns)
				return m.getKey() + (n.path.equals("/") ? "" : n.path);
		return n.path;
	}

	private boolean visible(Accounts.Account a, Namespace ns) {
		return ns == namespace(a) || mounts(a).containsValue(ns);
	}

	Node node(Namespace ns, String path) {
		return byKey.computeIfAbsent(ns.id + ":" + path, k -> {
			Node n = new Node(++lastId, ns, path);
			byId.put(n.id, n);
			return n;
		});
	}

	/** The existing file or folder at path in a's view. */
	Node locate(Accounts.Account a, String path) throws Fail {
		if (!path.startsWith("/") || path.contains("//") || path.matches("(.*/)?\\.\\.?(/.*)?"))
			throw new Fail(CloudServer.BAD_REQUEST);
		String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		Node n = null;
		for (Map.Entry<String, Namespace> m : mounts(a).entrySet())
			if (p.equals(m.getKey()) || p.startsWith(m.getKey() + "/"))
				n = node(m.getValue(), p.length() == m.getKey().length() ? "/" : p.substring(m.getKey().length()));
		n = n != null ? n : node(namespace(a), p);
		if (!n.file().exists())
			throw new Fail(NOT_FOUND);
		return n;
	}

	Node byId(Call c) throws Fail {
		Node n = byId.get((int) c.num("id"));
		if (n == null || !visible(c.account(), n.ns) || !n.file().exists())
			throw new Fail(NOT_FOUND);
		return n;
	}

	/** A mounted folder's row is in the member's namespace, with the folder's own as mountedNsid. */
	Map<String, Object> item(Accounts.Account a, Node n) {
		File f = n.file();
		String path = view(a, n);
		boolean mount = n.path.equals("/") && n.ns != namespace(a);
		return Json.obj("id", n.id, "name", path.substring(path.lastIndexOf('/') + 1), "path", path, "size", f.isFile() ? f.length() : 0L,
				"mtime", f.lastModified(), "folder", f.isDirectory(), "nsid", mount ? namespace(a).id : n.ns.id, "mountedNsid", mount ? n.ns.id : 0,
				"fav", favourites.getOrDefault(a, Set.of()).contains(n.id));
	}

	/** Sort 0 by name, 1 most recent first. */
	private static List<Map<String, Object>> sorted(List<Map<String, Object>> items, long sort) {
		Comparator<Map<String, Object>> byName = Comparator.comparing(i -> (String) i.get("name"), String.CASE_INSENSITIVE_ORDER);
		items.sort(sort == 1 ? Comparator.comparing((Map<String, Object> i) -> (Long) i.get("mtime")).reversed() : byName);
		return items;
	}

	static String child(String folder, String name) throws Fail {
		if (name.isEmpty() || name.matches(".*[\\\\/:*?<>|\"].*") || name.equals(".") || name.equals(".."))
			throw new Fail(CloudServer.BAD_REQUEST);
		return (folder.equals("/") ? "" : folder) + "/" + name;
	}

	private Node folderOf(Call c) throws Fail {
		Node folder = locate(c.account(), c.str("path"));
		if (!folder.file().isDirectory())
			throw new Fail(NOT_FOUND);
		return folder;
	}

	private Object list(Call c) throws Fail {
		Accounts.Account a = c.account();
		Node folder = folderOf(c);
		List<Map<String, Object>> items = new ArrayList<>();
		for (String name : folder.file().list())
			items.add(item(a, node(folder.ns, child(folder.path, name))));
		if (folder.ns == namespace(a) && folder.path.equals("/"))
			for (Namespace m : mounts(a).values())
				items.add(item(a, node(m, "/")));
		return Json.obj("items", sorted(items, c.num("sort")));
	}

	// Files and folders anywhere whose name holds the query, ignoring case.
	private Object search(Call c) throws Fail, IOException {
		Accounts.Account a = c.account();
		Namespace ns = namespace(a);
		String query = c.str("query").toLowerCase();
		try (Stream<Path> all = Files.walk(ns.dir.toPath())) {
			List<Map<String, Object>> items = all.filter(p -> !p.equals(ns.dir.toPath()))
					.filter(p -> p.getFileName().toString().toLowerCase().contains(query))
					.map(p -> item(a, node(ns, "/" + ns.dir.toPath().relativize(p).toString())))
					.collect(Collectors.toList());
			return Json.obj("items", sorted(items, c.num("sort")));
		}
	}

	private Object folder(Call c) throws Fail {
		Node parent = folderOf(c);
		Node n = node(parent.ns, child(parent.path, c.str("name")));
		if (n.file().exists())
			throw new Fail(NAME_TAKEN);
		n.file().mkdir();
		return Json.obj("item", item(c.account(), n));
	}

	// The body is the new file's content; mtime (ms) is its time, now when missing.
	private Object upload(Call c) throws Fail, IOException {
		Node parent = folderOf(c);
		Node n = node(parent.ns, child(parent.path, c.str("name")));
		if (n.file().exists())
			throw new Fail(NAME_TAKEN);
		if (Accounts.bytes(parent.ns.dir) + c.content.length > c.account().quotaKB * 1024)
			throw new Fail(STORAGE_FULL);
		Files.write(n.file().toPath(), c.content);
		if (c.num("mtime") > 0)
			n.file().setLastModified(c.num("mtime"));
		return Json.obj("item", item(c.account(), n));
	}

	private Object content(Call c) throws Fail, IOException {
		Node n = byId(c);
		if (!n.file().isFile())
			throw new Fail(NOT_FOUND);
		return Files.readAllBytes(n.file().toPath());
	}

	// A PNG of the image scaled to fit size (96 when missing) px.
	private Object thumb(Call c) throws Fail, IOException {
		Node n = byId(c);
		BufferedImage image = n.file().isFile() ? ImageIO.read(n.file()) : null;
		if (image == null)
			throw new Fail(NOT_IMAGE);
		long size = c.num("size") > 0 ? c.num("size") : 96;
		double k = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
		int w = (int) Math.max(1, Math.round(image.getWidth() * k)), h = (int) Math.max(1, Math.round(image.getHeight() * k));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", out);
		return out.toByteArray();
	}

	private Object rename(Call c) throws Fail {
		Node n = byId(c);
		String old = n.path, oldView = view(c.account(), n);
		if (old.equals("/"))
			throw new Fail(CloudServer.BAD_REQUEST);
		String parent = old.substring(0, old.lastIndexOf('/')), path = child(parent.isEmpty() ? "/" : parent, c.str("name"));
		File to = new File(n.ns.dir, path);
		if (!path.equals(old) && to.exists())
			throw new Fail(NAME_TAKEN);
		if (!n.file().renameTo(to))
			throw new Fail(CloudServer.SERVICE_ERROR);
		for (Node m : new ArrayList<>(byKey.values()))
			if (m.ns == n.ns && (m.path.equals(old) || m.path.startsWith(old + "/"))) {
				byKey.remove(m.ns.id + ":" + m.path);
				m.path = path + m.path.substring(old.length());
				byKey.put(m.ns.id + ":" + m.path, m);
			}
		return Json.obj("item", item(c.account(), n), "oldPath", oldView);
	}

	// Removes the files and folders at paths, with what folders hold.
	private Object delete(Call c) throws Fail, IOException {
		Accounts.Account a = c.account();
		List<Node> gone = new ArrayList<>();
		for (Object p : (List<?>) c.body.getOrDefault("paths", List.of()))
			gone.add(locate(a, p.toString()));
		for (Node n : gone) {
			if (n.path.equals("/"))
				throw new Fail(CloudServer.BAD_REQUEST);
			if (n.file().exists())
				try (Stream<Path> s = Files.walk(n.file().toPath())) {
					s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			for (Node m : new ArrayList<>(byKey.values()))
				if (m.ns == n.ns && (m.path.equals(n.path) || m.path.startsWith(n.path + "/"))) {
					byKey.remove(m.ns.id + ":" + m.path);
					byId.remove(m.id);
					favourites.values().forEach(f -> f.remove(m.id));
					links.removeIf(l -> l.node == m);
				}
		}
		return Json.obj();
	}

	// Marks ids as favourites of the caller, folders skipped; "marked" counts those not marked before.
	private Object favourite(Call c) throws Fail {
		Accounts.Account a = c.account();
		Set<Integer> ids = new HashSet<>();
		for (Object id : (List<?>) c.body.getOrDefault("ids", List.of())) {
			Node n = byId.get(((Number) id).intValue());
			if (n == null || !visible(a, n.ns) || !n.file().exists())
				throw new Fail(NOT_FOUND);
			if (n.file().isFile())
				ids.add(n.id);
		}
		Set<Integer> fav = favourites.computeIfAbsent(a, k -> new HashSet<>());
		int before = fav.size();
		fav.addAll(ids);
		return Json.obj("marked", fav.size() - before);
	}

	// The caller's favourite files (folders are skipped), sorted as list's.
	private Object favourites(Call c) throws Fail {
		Accounts.Account a = c.account();
		List<Map<String, Object>> items = new ArrayList<>();
		for (int id : favourites.getOrDefault(a, Set.of()))
			if (byId.get(id) != null && byId.get(id).file().isFile())
				items.add(item(a, byId.get(id)));
		return Json.obj("items", sorted(items, c.num("sort")));
	}

	private Object unfavourite(Call c) throws Fail {
		Set<Integer> fav = favourites.getOrDefault(c.account(), new HashSet<>());
		for (Object id : (List<?>) c.body.getOrDefault("ids", List.of()))
			fav.remove(((Number) id).intValue());
		return Json.obj();
	}

	private Map<String, Object> link(Call c, Link l) {
		return Json.obj("fsid", l.fsid, "link", c.baseUrl() + "/link?h=" + l.hash, "shortLink", c.baseUrl() + "/l?h=" + l.hash,
				"hash", l.hash, "path", view(l.owner, l.node));
	}

	// The caller's link to {path} (made on first ask), or its link {fsid}.
	private Object link(Call c) throws Fail {
		Accounts.Account a = c.account();
		if (c.str("path").isEmpty()) {
			for (Link l : links)
				if (l.owner == a && l.fsid == c.num("fsid"))
					return link(c, l);
			throw new Fail(NOT_FOUND);
		}
		Node n = locate(a, c.str("path"));
		for (Link l : links)
			if (l.owner == a && l.node == n)
				return link(c, l);
		Link l = new Link(++lastFsid, n, a);
		links.add(l);
		return link(c, l);
	}

	private Object linkList(Call c) throws Fail {
		Accounts.Account a = c.account();
		List<Map<String, Object>> items = new ArrayList<>();
		for (Link l : links)
			if (l.owner == a) {
				Map<String, Object> item = item(a, l.node);
				item.putAll(link(c, l));
				items.add(item);
			}
		return Json.obj("links", items);
	}

	// Removes the caller's link {fsid} or {hash}.
	private Object unlink(Call c) throws Fail {
		Accounts.Account a = c.account();
		long fsid = c.num("fsid");
		if (!links.removeIf(l -> l.owner == a && (l.fsid == fsid || l.hash.equals(c.str("hash")))))
			throw new Fail(NOT_FOUND);
		return Json.obj();
	}

	// A link opened: the file's content, or a page naming the folder.
	private Object open(Call c) throws Fail, IOException {
		for (Link l : links)
			if (l.hash.equals(c.str("h")) && l.node.file().exists())
				return l.node.file().isFile() ? Files.readAllBytes(l.node.file().toPath())
						: CloudServer.page(l.node.file().getName(), "A folder shared through GarriVex.");
		throw new Fail(NOT_FOUND);
	}
}
