package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Editing a file's content, and videos: whether a stored file plays, and its stream (by a token, for players). */
final class Media extends CloudServer.Area {
	static final int PLAYABLE = 0, NO_VIDEO = 3;
	private final Storage storage;
	private final Map<String, Storage.Node> streams = new HashMap<>();	// token -> video

	Media(CloudServer server, Storage storage) {
		this.storage = storage;
		server.route("POST /api/files/edit", this::edit);
		server.route("POST /api/files/video", this::video);
		server.route("GET /api/files/stream", this::stream);
	}

	@Override
	void reset() {
		streams.clear();
	}

	private Object edit(Call c) throws Fail, IOException {
		Storage.Node n = storage.byId(c);
		if (!n.file().isFile())
			throw new Fail(Storage.NOT_FOUND);
		Files.write(n.file().toPath(), c.content);
		return Json.obj("item", storage.item(c.account(), n));
	}

	// A file plays when it starts as MP4/3GP/MOV (ftyp), Matroska/WebM or AVI do.
	private Object video(Call c) throws Fail, IOException {
		Storage.Node n = storage.byId(c);
		byte[] head = new byte[12];
		int got = 0;
		if (n.file().isFile())
			try (InputStream in = new FileInputStream(n.file())) {
				got = in.readNBytes(head, 0, head.length);
			}
		String h = new String(head, 0, got, StandardCharsets.ISO_8859_1);
		if (!(h.startsWith("ftyp", 4) || h.startsWith("\u001aE\u00df\u00a3") || h.startsWith("RIFF") && h.startsWith("AVI ", 8)))
			return Json.obj("status", NO_VIDEO);
		String token = UUID.randomUUID().toString();
		streams.put(token, n);
		return Json.obj("status", PLAYABLE, "stream", c.baseUrl() + "/api/files/stream?t=" + token);
	}

	private Object stream(Call c) throws Fail, IOException {
		Storage.Node n = streams.get(c.str("t"));
		if (n == null || !n.file().isFile())
			throw new Fail(Storage.NOT_FOUND);
		return Files.readAllBytes(n.file().toPath());
	}
}
