// The account: sign-in and sign-up, the stored credentials and session, space, passcode, links.
// It lives in MC.db's settings table; unlinking also forgets what the other areas keep of the account.
#include "core.h"

#include <filesystem>

using namespace core;

// Keeps the account the service signed in (login or sign-up) as the linked one.
static int signedIn(int rc, const json& sent, const json& out) {
	if (rc != kOk)
		return rc;
	setSetting("user_name", out.value("email", ""));
	setSetting("password", sent.value("password", ""));
	setSetting("fb_id", sent.value("fbId", ""));
	setSetting("fb_token", sent.value("fbToken", ""));
	setSetting("session", out.value("session", ""));
	setSetting("full_name", out.value("fullName", ""));
	setSetting("referral_link", out.value("referralLink", ""));
	return kOk;
}

// Task 6. An account made through Facebook may have no password: it signs in with the stored
// Facebook id and token.
CORE_JNI(jint, Login)(JNIEnv* env, jobject, jobject responder, jobject param, jstring email, jstring password) {
	json body = {{"email", str(env, email)}, {"password", str(env, password)}};
	task(env, responder, param, 6, [body](JNIEnv*, jobject) mutable {
		if (body["password"] == "") {
			body["fbId"] = setting("fb_id");
			body["fbToken"] = setting("fb_token");
		}
		json out;
		return signedIn(api("/api/account/login", body, out), body, out);
	});
	return kOk;
}

// Task 14; type 1 is Facebook, with fbId and fbToken: the service links or makes that account.
static jint signUp(JNIEnv* env, jobject responder, jobject param, jstring email, jstring password, jstring fullName,
		jstring invite, jint type, jstring fbId, jstring fbToken) {
	json body = {{"email", str(env, email)}, {"password", str(env, password)}, {"fullName", str(env, fullName)},
			{"invite", str(env, invite)}, {"type", type}, {"fbId", str(env, fbId)}, {"fbToken", str(env, fbToken)}};
	task(env, responder, param, 14, [body](JNIEnv*, jobject) {
		json out;
		return signedIn(api("/api/account/signup", body, out), body, out);
	});
	return kOk;
}

CORE_JNI(jint, SignUp__Ljava_lang_Object_2Ljava_lang_Object_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)
		(JNIEnv* env, jobject, jobject responder, jobject param, jstring email, jstring password, jstring fullName, jstring invite) {
	return signUp(env, responder, param, email, password, fullName, invite, 0, nullptr, nullptr);
}

CORE_JNI(jint, SignUp__Ljava_lang_Object_2Ljava_lang_Object_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2ILjava_lang_String_2Ljava_lang_String_2)
		(JNIEnv* env, jobject, jobject responder, jobject param, jstring email, jstring password, jstring fullName, jstring invite,
		jint type, jstring fbId, jstring fbToken) {
	return signUp(env, responder, param, email, password, fullName, invite, type, fbId, fbToken);
}

// Forgets the account: its login, and what the core keeps of it (listings, upload records, the links and
// shares lists, thumbnails, and the copies of its files, at <downloadPath><cloud path> under the root's items).
CORE_JNI(jint, Unlink)(JNIEnv*, jobject) {
	std::error_code ec;
	if (!prop("downloadPath").empty())
		for (const Row& item : query("SELECT name FROM file_cache WHERE parent = '/' AND name <> ''"))
			std::filesystem::remove_all(prop("downloadPath") + item[0], ec);
	if (!prop("docPath").empty())
		std::filesystem::remove_all(thumbDir(), ec);
	exec("DELETE FROM file_cache");
	exec("DELETE FROM listed_folders");
	exec("DELETE FROM uploads");
	return exec("DELETE FROM settings WHERE key IN ('user_name', 'password', 'fb_id', 'fb_token', 'session', 'full_name', "
			"'referral_link', 'passcode', 'links_list', 'shares_list')");
}

CORE_JNI(void, SetIsKeepLogin)(JNIEnv*, jobject, jboolean keep) {
	setSetting("keep_login", keep ? "1" : "0");
}

// 0 means keep login is on, which is the default.
CORE_JNI(jint, IsKeepLogin)(JNIEnv*, jobject) {
	return setting("keep_login") == "0";
}

CORE_JNI(jstring, GetUserName)(JNIEnv* env, jobject) { return jstr(env, setting("user_name")); }
CORE_JNI(jstring, GetPassword)(JNIEnv* env, jobject) { return jstr(env, setting("password")); }
CORE_JNI(jstring, GetFullName)(JNIEnv* env, jobject) { return jstr(env, setting("full_name")); }
CORE_JNI(jstring, GetReferralLink)(JNIEnv* env, jobject) { return jstr(env, setting("referral_link")); }

CORE_JNI(jstring, GetPaymentURL)(JNIEnv* env, jobject) {
	return jstr(env, setting("server_url") + "/payment?email=" + escape(setting("user_name")));
}

// Task 10: fills the param's lSharedSpace, lNormalSpace and lTotalSpace, in KB.
CORE_JNI(jint, UpdateAccInfo)(JNIEnv* env, jobject, jobject responder, jobject param) {
	task(env, responder, param, 10, [](JNIEnv* env, jobject space) {
		json out;
		int rc = api("/api/account/info", nullptr, out);
		if (rc == kOk && space)
			for (auto [field, key] : {std::pair{"lSharedSpace", "sharedKB"}, {"lNormalSpace", "normalKB"}, {"lTotalSpace", "totalKB"}})
				if (!setLong(env, space, field, out.value(key, 0LL)))
					break;
		return rc;
	});
	return kOk;
}

// Task 19: a usage counter at the service.
CORE_JNI(void, SendPixel)(JNIEnv* env, jobject, jobject responder, jobject param, jint type) {
	task(env, responder, param, 19, [type](JNIEnv*, jobject) {
		json out;
		return api("/api/pixel", {{"type", type}}, out);
	});
}

CORE_JNI(jboolean, HasPasscode)(JNIEnv*, jobject) {
	return !setting("passcode").empty();
}

CORE_JNI(jboolean, CheckPasscode)(JNIEnv* env, jobject, jstring passcode) {
	std::string stored = setting("passcode");
	return !stored.empty() && stored == str(env, passcode);
}

CORE_JNI(void, SetPasscode)(JNIEnv* env, jobject, jstring passcode) {
	setSetting("passcode", str(env, passcode));
}

CORE_JNI(void, RemovePasscode)(JNIEnv*, jobject) {
	exec("DELETE FROM settings WHERE key = 'passcode'");
}
