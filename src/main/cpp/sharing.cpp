// The Sharing tab's natives besides the lists (files.cpp): removing shareable links, and accepting or
// declining an invitation to a shared folder (the callers pass the folder's namespace id). After a change
// the list kept in MC.db, which the tab shows first, is fetched anew.
#include "core.h"

using namespace core;

static void change(JNIEnv* env, jobject responder, jobject param, int type, const char* path, const json& body,
		const char* list, const char* key) {
	task(env, responder, param, type, [path, body, list, key](JNIEnv*, jobject&) {
		json out, fresh;
		int rc = api(path, body, out);
		if (rc == kOk && api(list, nullptr, fresh) == kOk)
			setSetting(key, fresh.dump());
		return rc;
	});
}

// Task 25: by the link's id (fsid) or its hash.
CORE_JNI(void, DeleteShareableLink__Ljava_lang_Object_2Ljava_lang_Object_2J)(JNIEnv* env, jobject, jobject responder, jobject param, jlong fsid) {
	change(env, responder, param, 25, "/api/links/delete", {{"fsid", fsid}}, "/api/links", "links_list");
}

CORE_JNI(void, DeleteShareableLink__Ljava_lang_Object_2Ljava_lang_Object_2Ljava_lang_String_2)
		(JNIEnv* env, jobject, jobject responder, jobject param, jstring hash) {
	change(env, responder, param, 25, "/api/links/delete", {{"hash", str(env, hash)}}, "/api/links", "links_list");
}

// Tasks 27 and 28.
CORE_JNI(void, AcceptSharingFolder)(JNIEnv* env, jobject, jobject responder, jobject param, jlong nsid) {
	change(env, responder, param, 27, "/api/shares/accept", {{"nsid", nsid}}, "/api/shares", "shares_list");
}

CORE_JNI(void, DeclineSharingFolder)(JNIEnv* env, jobject, jobject responder, jobject param, jlong nsid) {
	change(env, responder, param, 28, "/api/shares/decline", {{"nsid", nsid}}, "/api/shares", "shares_list");
}
