package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Shared folders between accounts: the owner invites another account by its email; accepting mounts the folder's own
 * namespace at "/<name>" of the invitee's view (Storage.locate resolves it), declining drops the invitation.
 */
final class Sharing extends CloudServer.Area {
	static final class Share {
		final int id;
		final Storage.Namespace ns;
		final Accounts.Account owner;
		final String path;

		Share(int id, Storage.Namespace ns, Accounts.Account owner, String path) {
			this.id = id;
			this.ns = ns;
			this.owner = owner;
			this.path = path;
		}
	}

	static final class Invite {
		final Share share;
		final Accounts.Account to;
		final String message;
		final long time = System.currentTimeMillis();

		Invite(Share share, Accounts.Account to, String message) {
			this.share = share;
			this.to = to;
			this.message = message;
		}
	}

	private final CloudServer server;
	private final Storage storage;
	private final List<Share> shares = new ArrayList<>();
	private final List<Invite> invites = new ArrayList<>();

	Sharing(CloudServer server, Storage storage) {
		this.server = server;
		this.storage = storage;
		server.route("POST /api/shares/invite", this::invite);
		server.route("GET /api/shares", this::list);
		server.route("POST /api/shares/accept", this::accept);
		server.route("POST /api/shares/decline", this::decline);
	}

	@Override
	void reset() {
		shares.clear();
		invites.clear();
	}

	// The caller shares its folder {path} with the account of {email}, which gets an invitation.
	private Object invite(Call c) throws Fail {
		Accounts.Account a = c.account(), to = server.accounts.byEmail(c.str("email").trim().toLowerCase());
		Storage.Node folder = storage.locate(a, c.str("path"));
		if (to == null)
			throw new Fail(Storage.NOT_FOUND);
		if (to == a || folder.ns != storage.namespace(a) || folder.path.equals("/") || !folder.file().isDirectory())
			throw new Fail(CloudServer.BAD_REQUEST);
		Share share = shares.stream().filter(s -> s.owner == a && s.path.equals(folder.path)).findFirst().orElse(null);
		if (share == null)
			shares.add(share = new Share(shares.size() + 1, storage.newNamespace(folder.file()), a, folder.path));
		if (!storage.mounts(to).containsValue(share.ns) && invite(to, share.ns.id) == null)
			invites.add(new Invite(share, to, c.str("message")));
		return Json.obj("sharingId", share.id, "nsid", share.ns.id);
	}

	private Invite invite(Accounts.Account to, long nsid) {
		return invites.stream().filter(i -> i.to == to && i.share.ns.id == nsid).findFirst().orElse(null);
	}

	private Object list(Call c) throws Fail, IOException {
		Accounts.Account a = c.account();
		List<Map<String, Object>> shared = new ArrayList<>(), invited = new ArrayList<>();
		for (Share s : shares)
			if (s.owner == a)
				shared.add(folder(s.path, s.ns, 1));
		for (Map.Entry<String, Storage.Namespace> m : storage.mounts(a).entrySet())
			shared.add(folder(m.getKey(), m.getValue(), 2));
		for (Invite i : invites)
			if (i.to == a)
				invited.add(Json.obj("folder", i.share.ns.dir.getName(), "inviter", i.share.owner.fullName.isEmpty()
						? i.share.owner.email : i.share.owner.fullName, "message", i.message, "sharingId", i.share.id,
						"nsid", i.share.ns.id, "time", i.time));
		return Json.obj("shared", shared, "invites", invited);
	}

	// type 1: the caller's folder, shared; 2: a folder shared with the caller. space in bytes.
	private static Map<String, Object> folder(String path, Storage.Namespace ns, int type) throws IOException {
		try (Stream<Path> all = Files.walk(ns.dir.toPath())) {
			return Json.obj("name", path.substring(path.lastIndexOf('/') + 1), "path", path,
					"space", all.map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum(),
					"mtime", ns.dir.lastModified(), "nsid", ns.id, "type", type);
		}
	}

	// The caller accepts its invitation to namespace {nsid}: mounted at "/<name>", or "/<name> (2)" ... when taken.
	private Object accept(Call c) throws Fail {
		Accounts.Account a = c.account();
		Invite i = taken(a, c.num("nsid"));
		String name = i.share.ns.dir.getName(), path = "/" + name;
		for (int n = 2; new File(storage.namespace(a).dir, path).exists() || storage.mounts(a).containsKey(path); n++)
			path = "/" + name + " (" + n + ")";
		storage.mounts(a).put(path, i.share.ns);
		return Json.obj("path", path);
	}

	private Object decline(Call c) throws Fail {
		taken(c.account(), c.num("nsid"));
		return Json.obj();
	}

	// The caller's invitation to nsid, no longer pending.
	private Invite taken(Accounts.Account a, long nsid) throws Fail {
		Invite i = invite(a, nsid);
		if (i == null)
			throw new Fail(Storage.NOT_FOUND);
		invites.remove(i);
		return i;
	}
}
