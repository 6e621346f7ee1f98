package stubserver;

import java.util.HashMap;
import java.util.Map;

/** Devices by open udid (with their GCM reg id and account) and usage pixels. */
final class Devices extends CloudServer.Area {
	private final Map<String, Map<String, Object>> byUdid = new HashMap<>();
	private final Map<Long, Integer> pixels = new HashMap<>();

	Devices(CloudServer server) {
		server.route("POST /api/device", this::register);
		server.route("POST /api/pixel", this::pixel);
	}

	@Override
	void reset() {
		byUdid.clear();
		pixels.clear();
	}

	private Object register(Call c) throws Fail {
		if (c.str("udid").isEmpty())
			throw new Fail(CloudServer.BAD_REQUEST);
		Map<String, Object> device = byUdid.computeIfAbsent(c.str("udid"), k -> new HashMap<>());
		device.putAll(c.body);
		Accounts.Account a = c.accountOrNull();
		if (a != null)
			device.put("account", a.email);
		return Json.obj();
	}

	private Object pixel(Call c) throws Fail {
		pixels.merge(c.num("type"), 1, Integer::sum);
		return Json.obj();
	}
}
