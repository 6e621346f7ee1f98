// Facebook at the service: the account's link to a Facebook user, that user's friends (app users
// and suggestions) and the invitations sent to them.
#include "core.h"

using namespace core;

// Task 37: links the signed-in account to the Facebook user.
CORE_JNI(void, FacebookLink)(JNIEnv* env, jobject, jobject responder, jobject param, jstring userId, jstring token) {
	json body = {{"fbId", str(env, userId)}, {"fbToken", str(env, token)}};
	task(env, responder, param, 37, [body](JNIEnv*, jobject) {
		json out;
		return api("/api/facebook/link", body, out);
	});
}

// Task 38: the friends as FbFriendListSource's rows: Facebook id, account id, name, picture URL,
// type ("1" app user, "2" suggestion), "IsInvited" or "", index. The list always comes from the
// service, so reload makes no difference.
CORE_JNI(void, FacebookGetFriendList)(JNIEnv* env, jobject, jobject responder, jobject param, jstring token, jboolean) {
	json body = {{"fbToken", str(env, token)}};
	task(env, responder, param, 38, [body](JNIEnv* env, jobject source) {
		json out;
		int rc = api("/api/facebook/friends", body, out);
		if (rc != kOk || !source)
			return rc;
		const json& friends = out["friends"];
		jclass string = env->FindClass("java/lang/String"), rowClass = env->FindClass("[Ljava/lang/String;");
		jobjectArray rows = env->NewObjectArray(friends.size(), rowClass, nullptr);
		for (size_t i = 0; i < friends.size(); i++) {
			const json& f = friends[i];
			std::string cells[] = {f.value("fbId", ""), f.value("userId", ""), f.value("name", ""), f.value("picture", ""),
					std::to_string(f.value("type", 2)), f.value("invited", false) ? "IsInvited" : "", std::to_string(f.value("index", 0))};
			jobjectArray row = env->NewObjectArray(7, string, nullptr);
			for (int c = 0; c < 7; c++) {
				jstring cell = jstr(env, cells[c]);
				env->SetObjectArrayElement(row, c, cell);
				env->DeleteLocalRef(cell);
			}
			env->SetObjectArrayElement(rows, i, row);
			env->DeleteLocalRef(row);
		}
		jmethodID set = env->GetMethodID(env->GetObjectClass(source), "SetFriendListInfo", "([[Ljava/lang/String;)V");
		if (!check(env))
			env->CallVoidMethod(source, set, rows);
		return check(env) ? (int) kErrReply : (int) kOk;
	});
}

// Task 39: the service records that the account invited the friends of these indexes (column 6).
CORE_JNI(void, FacebookInviteFriend)(JNIEnv* env, jobject, jobject responder, jobject param, jstring fbUserId, jintArray ids) {
	json body = {{"fbId", str(env, fbUserId)}, {"ids", jints(env, ids)}};
	task(env, responder, param, 39, [body](JNIEnv*, jobject) {
		json out;
		return api("/api/facebook/invite", body, out);
	});
}
