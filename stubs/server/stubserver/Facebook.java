package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facebook: accounts linked to Facebook ids, the friends of a Facebook user and the invitations
 * sent to them. Facebook's own graph (users and friendships), which the service would read with
 * the user's token, is kept here and set up with POST /api/facebook/user.
 */
final class Facebook extends CloudServer.Area {
	/** A Facebook user of the graph; its index is the number the app sends back to invite it. */
	private record User(int index, String id, String name, String picture, Set<String> friends) {
	}

	private final CloudServer server;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<Integer, Set<String>> invited = new HashMap<>();	// account id -> Facebook ids

	Facebook(CloudServer server) {
		this.server = server;
		server.route("POST /api/facebook/user", this::user);
		server.route("POST /api/facebook/link", this::link);
		server.route("POST /api/facebook/friends", this::friends);
		server.route("POST /api/facebook/invite", this::invite);
	}

	@Override
	void reset() {
		users.clear();
		invited.clear();
	}

	private User graph(String id) {
		return users.computeIfAbsent(id, k -> new User(users.size() + 1, k, "", "", new HashSet<>()));
	}

	// The graph: adds or replaces a user, a friend of each of "friends" (both ways).
	private Object user(Call c) throws Fail {
		if (c.str("fbId").isEmpty())
			throw new Fail(CloudServer.BAD_REQUEST);
		User old = graph(c.str("fbId"));
		User u = new User(old.index(), old.id(), c.str("name"), c.str("picture"), old.friends());
		users.put(u.id(), u);
		if (c.body.get("friends") instanceof List<?> friends)
			for (Object f : friends) {
				u.friends().add(f.toString());
				graph(f.toString()).friends().add(u.id());
			}
		return Json.obj();
	}

	// The Facebook id moves to the signed-in account.
	private Object link(Call c) throws Fail {
		Accounts.Account a = c.account();
		if (c.str("fbId").isEmpty() || c.str("fbToken").isEmpty())
			throw new Fail(CloudServer.BAD_REQUEST);
		Accounts.Account old = server.accounts.byFacebookId(c.str("fbId"));
		if (old != null)
			old.facebookId = "";
		a.facebookId = c.str("fbId");
		return Json.obj();
	}

	// Friends of the account's Facebook user: type 1 uses the app (with its account id), type 2 is
	// a suggestion, invited or not by this account.
	private Object friends(Call c) throws Fail {
		Accounts.Account a = c.account();
		if (a.facebookId.isEmpty() || c.str("fbToken").isEmpty())
			throw new Fail(CloudServer.BAD_REQUEST);
		List<Object> rows = new ArrayList<>();
		for (String id : graph(a.facebookId).friends()) {
			User f = graph(id);
			Accounts.Account linked = server.accounts.byFacebookId(id);
			rows.add(Json.obj("fbId", id, "userId", linked == null ? "" : String.valueOf(linked.id), "name", f.name(),
					"picture", f.picture(), "type", linked == null ? 2 : 1,
					"invited", invited.getOrDefault(a.id, Set.of()).contains(id), "index", f.index()));
		}
		return Json.obj("friends", rows);
	}

	// Records that the account invited the users of the given indexes.
	private Object invite(Call c) throws Fail {
		Accounts.Account a = c.account();
		if (!(c.body.get("ids") instanceof List<?> ids))
			throw new Fail(CloudServer.BAD_REQUEST);
		for (Object index : ids) {
			User u = users.values().stream().filter(x -> String.valueOf(x.index()).equals(index.toString())).findFirst()
					.orElseThrow(() -> new Fail(CloudServer.BAD_REQUEST));
			invited.computeIfAbsent(a.id, k -> new HashSet<>()).add(u.id());
		}
		return Json.obj();
	}
}
