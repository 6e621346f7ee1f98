// News: GetNotification (task 35) asks the service for the news not yet handed to this device and
// answers NotificationNews with a String[]: the next poll interval in seconds, then the texts.
#include "core.h"

using namespace core;

CORE_JNI(void, GetNotification)(JNIEnv* env, jobject, jobject responder, jobject) {
	jobject r = env->NewGlobalRef(responder);
	tasks.post([r](JNIEnv* env) {
		json out;
		int rc = api("/api/news", {{"udid", prop("udid")}}, out);
		jobjectArray news = nullptr;
		if (rc == kOk) {
			json texts = out["news"].is_array() ? out["news"] : json::array();
			news = env->NewObjectArray(texts.size() + 1, env->FindClass("java/lang/String"), nullptr);
			for (size_t i = 0; i <= texts.size(); i++) {
				json v = i == 0 ? out["interval"] : texts[i - 1];
				jstring s = jstr(env, v.is_string() ? v.get<std::string>() : v.is_null() ? "0" : v.dump());
				env->SetObjectArrayElement(news, i, s);
				env->DeleteLocalRef(s);
			}
		}
		// Not task(): the answer is a new array, not the param handed in.
		jmethodID done = env->GetMethodID(env->GetObjectClass(r), "TaskComplete", "(IILjava/lang/Object;)V");
		if (!check(env))
			env->CallVoidMethod(r, done, rc, 35, news);
		check(env);
		env->DeleteGlobalRef(r);
	});
}
