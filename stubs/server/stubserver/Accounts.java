package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/** Accounts, sessions, space, the referral and payment pages. */
final class Accounts extends CloudServer.Area {
	static final int EMAIL_TAKEN = -15301, WRONG_LOGIN = -15303;
	static final long QUOTA_KB = 2L * 1024 * 1024;	// 2 GB each

	static final class Account {
		final int id;
		final String email, password, fullName, invitedBy;
		final String referralCode = UUID.randomUUID().toString().substring(0, 8);
		String facebookId = "";
		long quotaKB = QUOTA_KB;

		Account(int id, String email, String password, String fullName, String invitedBy) {
			this.id = id;
			this.email = email;
			this.password = password;
			this.fullName = fullName;
			this.invitedBy = invitedBy;
		}
	}

	private final CloudServer server;
	private final Map<String, Account> byEmail = new HashMap<>();
	private final Map<String, Account> bySession = new HashMap<>();
	private int lastId;

	Accounts(CloudServer server) {
		this.server = server;
		server.route("POST /api/account/signup", this::signUp);
		server.route("POST /api/account/login", this::login);
		server.route("GET /api/account/info", this::info);
		server.route("GET /payment", this::payment);
		server.route("GET /invite", this::invite);
		server.route("POST /api/staff/quota", this::quota);
	}

	@Override
	void reset() {
		byEmail.clear();
		bySession.clear();
		lastId = 0;
	}

	Account bySession(String session) {
		return bySession.get(session);
	}

	Account byEmail(String email) {
		return byEmail.get(email);
	}

	/** The account linked to the Facebook id, or null. */
	Account byFacebookId(String id) {
		return byEmail.values().stream().filter(a -> a.facebookId.equals(id)).findFirst().orElse(null);
	}

	/** Where the account's files are stored. */
	File dir(Account a) {
		return new File(server.dataDir, "users/" + a.id);
	}

	// type 1 is Facebook: the Facebook id (with a token) links or makes the account.
	private Object signUp(Call c) throws Fail {
		String email = c.str("email").trim().toLowerCase();
		Account a = byEmail.get(email);
		if (c.num("type") == 1) {
			if (c.str("fbId").isEmpty() || c.str("fbToken").isEmpty())
				throw new Fail(CloudServer.BAD_REQUEST);
			Account linked = byFacebookId(c.str("fbId"));
			if (linked != null)
				return signedIn(c, linked);
			if (email.isEmpty())
				throw new Fail(CloudServer.BAD_REQUEST);
			a = a != null ? a : create(c, email);
			a.facebookId = c.str("fbId");
			return signedIn(c, a);
		}
		if (email.isEmpty() || c.str("password").isEmpty())
			throw new Fail(CloudServer.BAD_REQUEST);
		if (a != null)
			throw new Fail(EMAIL_TAKEN);
		return signedIn(c, create(c, email));
	}

	private Account create(Call c, String email) {
		Account a = new Account(++lastId, email, c.str("password"), c.str("fullName"), c.str("invite"));
		byEmail.put(email, a);
		return a;
	}

	private Object login(Call c) throws Fail {
		Account a = byEmail.get(c.str("email").trim().toLowerCase());
		boolean ok = a != null && (c.str("password").isEmpty()
				? !a.facebookId.isEmpty() && a.facebookId.equals(c.str("fbId")) && !c.str("fbToken").isEmpty()
				: a.password.equals(c.str("password")));
		if (!ok)
			throw new Fail(WRONG_LOGIN);
		return signedIn(c, a);
	}

	private Map<String, Object> signedIn(Call c, Account a) {
		String session = UUID.randomUUID().toString();
		bySession.put(session, a);
		return Json.obj("session", session, "email", a.email, "fullName", a.fullName,
				"referralLink", c.baseUrl() + "/invite?code=" + a.referralCode);
	}

	private Object info(Call c) throws Fail {
		Account a = c.account();
		return Json.obj("email", a.email, "fullName", a.fullName, "sharedKB", 0L, "normalKB", (bytes(dir(a)) + 1023) / 1024,
				"totalKB", a.quotaKB);
	}

	// The staff set an account's quota (tests, tries).
	private Object quota(Call c) throws Fail {
		Account a = byEmail.get(c.str("email").toLowerCase());
		if (a == null || c.num("quotaKB") < 0)
			throw new Fail(CloudServer.BAD_REQUEST);
		a.quotaKB = c.num("quotaKB");
		return Json.obj();
	}

	static long bytes(File dir) {
		if (!dir.exists())
			return 0;
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private Object payment(Call c) {
		Account a = byEmail.get(c.str("email").toLowerCase());
		return CloudServer.page("Get more space", (a == null ? "This account" : a.email)
				+ " is unpaid: billing is not available on this service.");
	}

	private Object invite(Call c) {
		for (Account a : byEmail.values())
			if (a.referralCode.equals(c.str("code")))
				return CloudServer.page("Join GarriVex", (a.fullName.isEmpty() ? a.email : a.fullName)
						+ " invites you to GarriVex. Get the app and create an account.");
		return CloudServer.page("Join GarriVex", "Get the app and create an account.");
	}
}
