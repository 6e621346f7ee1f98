package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Camera upload: the service's ids for devices, and the files a device's camera upload sends, each stored once. */
final class Camera extends CloudServer.Area {
	static final int STORAGE_FULL = -15204;

	private final CloudServer server;
	private final Storage storage;
	private final Map<String, Long> devices = new HashMap<>();
	private final Map<Storage.Node, Long> sentBy = new HashMap<>();	// files camera upload stored -> device id
	private int received;	// uploads sent since the reset, stored or not

	Camera(CloudServer server, Storage storage) {
		this.server = server;
		this.storage = storage;
		server.route("POST /api/camera/device", this::device);
		server.route("POST /api/camera/upload", this::upload);
		server.route("GET /api/staff/camera", c -> Json.obj("received", received));
	}

	@Override
	void reset() {
		devices.clear();
		sentBy.clear();
		received = 0;
	}

	private Object device(Call c) throws Fail {
		c.account();
		if (c.str("device").isEmpty())
			throw new Fail(CloudServer.BAD_REQUEST);
		return Json.obj("deviceId", devices.computeIfAbsent(c.str("device"), k -> devices.size() + 1L));
	}

	// The same file sent again under its name by the same device is already there; a name taken otherwise gets a number.
	private Object upload(Call c) throws Fail, IOException {
		Accounts.Account a = c.account();
		received++;
		Storage.Node folder = storage.locate(a, c.str("path"));
		if (!folder.file().isDirectory())
			throw new Fail(Storage.NOT_FOUND);
		String name = c.str("name");
		Storage.Node n = storage.node(folder.ns, Storage.child(folder.path, name));
		for (int i = 2; n.file().exists(); i++) {
			if (sentBy.getOrDefault(n, 0L) == c.num("device") && Arrays.equals(Files.readAllBytes(n.file().toPath()), c.content))
				return Json.obj("item", storage.item(a, n));
			int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
			n = storage.node(folder.ns, Storage.child(folder.path, name.substring(0, dot) + " (" + i + ")" + name.substring(dot)));
		}
		if (Accounts.bytes(server.accounts.dir(a)) + c.content.length > a.quotaKB * 1024)
			throw new Fail(STORAGE_FULL);
		Files.write(n.file().toPath(), c.content);
		if (c.num("mtime") > 0)
			n.file().setLastModified(c.num("mtime"));
		sentBy.put(n, c.num("device"));
		return Json.obj("item", storage.item(a, n));
	}
}
