package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** News to hand out: each text once to each device (by udid), with the poll interval the app is told. */
final class News extends CloudServer.Area {
	static final long DEFAULT_INTERVAL = 3600;	// seconds: news are rare
	private final List<String> texts = new ArrayList<>();
	private final Map<String, Integer> handed = new HashMap<>();
	private long interval = DEFAULT_INTERVAL;

	News(CloudServer server) {
		server.route("POST /api/news", this::poll);
		server.route("POST /api/news/add", this::add);
	}

	@Override
	void reset() {
		texts.clear();
		handed.clear();
		interval = DEFAULT_INTERVAL;
	}

	private Object poll(Call c) {
		int from = handed.getOrDefault(c.str("udid"), 0);
		handed.put(c.str("udid"), texts.size());
		return Json.obj("interval", interval, "news", new ArrayList<>(texts.subList(from, texts.size())));
	}

	/** The service's staff: adds a text and/or sets the poll interval. */
	private Object add(Call c) throws Fail {
		if (!c.str("text").isEmpty())
			texts.add(c.str("text"));
		if (!c.str("interval").isEmpty())
			interval = c.num("interval");
		return Json.obj();
	}
}
