// Start-up: device info and paths, logs, the data patch, device registration at the service.
#include "core.h"

#include <filesystem>

using namespace core;

CORE_JNI(jint, Init)(JNIEnv*, jobject) {
	int rc = openDb();
	log(kInfo, "Init " + prop("userAgent") + " rc " + std::to_string(rc));
	return rc;
}

CORE_JNI(jint, Test)(JNIEnv*, jobject) {
	log(kTrace, "Test");
	return kOk;
}

CORE_JNI(void, InitLogger)(JNIEnv* env, jobject, jstring path, jint level) {
	initJavaLog(str(env, path), level);
}

CORE_JNI(void, Log)(JNIEnv* env, jobject, jint level, jstring msg) {
	javaLog(level, str(env, msg));
}

CORE_JNI(void, SetUDID)(JNIEnv* env, jobject, jstring s) { setProp(env, "udid", s); }
CORE_JNI(void, SetAppVersion)(JNIEnv* env, jobject, jstring s) { setProp(env, "appVersion", s); }
CORE_JNI(void, SetDeviceName)(JNIEnv* env, jobject, jstring s) { setProp(env, "deviceName", s); }
CORE_JNI(void, SetDeviceAndroidId)(JNIEnv* env, jobject, jstring s) { setProp(env, "androidId", s); }
CORE_JNI(void, SetDeviceMacAddr)(JNIEnv* env, jobject, jstring s) { setProp(env, "mac", s); }
CORE_JNI(void, SetDeviceManufacturer)(JNIEnv* env, jobject, jstring s) { setProp(env, "manufacturer", s); }
CORE_JNI(void, SetOSVersion)(JNIEnv* env, jobject, jstring s) { setProp(env, "osVersion", s); }
CORE_JNI(void, SetUserAgent)(JNIEnv* env, jobject, jstring s) { setProp(env, "userAgent", s); }
CORE_JNI(void, SetDBPath)(JNIEnv* env, jobject, jstring s) { setProp(env, "dbPath", s); }
CORE_JNI(void, SetDocPath)(JNIEnv* env, jobject, jstring s) { setProp(env, "docPath", s); }
CORE_JNI(void, SetDownloadPath)(JNIEnv* env, jobject, jstring s) { setProp(env, "downloadPath", s); }

// The app passes whether it is online; offline, calls to the service fail at once with kErrConnect.
CORE_JNI(jint, SetConnectivity)(JNIEnv*, jobject, jboolean online) {
	setProp("offline", online ? "" : "1");
	return kOk;
}

CORE_JNI(jstring, GetGAID)(JNIEnv* env, jobject) { return jstr(env, setting("ga_id")); }
CORE_JNI(jstring, GetGCMSenderId)(JNIEnv* env, jobject) { return jstr(env, setting("gcm_sender_id")); }

// The device's record at the service (with the account when logged in).
static int sendDevice() {
	json device = {{"regId", setting("reg_id")}};
	for (const char* key : {"udid", "androidId", "deviceName", "manufacturer", "mac", "osVersion", "appVersion"})
		device[key] = prop(key);
	json out;
	return api("/api/device", device, out);
}

CORE_JNI(void, SetRegID)(JNIEnv* env, jobject, jstring regId) {
	setSetting("reg_id", str(env, regId));
	task(env, nullptr, nullptr, 0, [](JNIEnv*, jobject) { return sendDevice(); });
}

CORE_JNI(void, SendOpenUdid)(JNIEnv* env, jobject, jobject responder, jobject param) {
	task(env, responder, param, 41, [](JNIEnv*, jobject) { return sendDevice(); });
}

// Task 32: MC.db is brought to this app version (tables are made on open); the version is recorded.
CORE_JNI(void, ProccessDataPatch)(JNIEnv* env, jobject, jobject responder, jobject param, jstring appVersion) {
	std::string version = str(env, appVersion);
	task(env, responder, param, 32, [version](JNIEnv*, jobject) { return setSetting("data_version", version); });
}

CORE_JNI(jint, ClearTrash)(JNIEnv*, jobject) {
	if (prop("docPath").empty())
		return 0;
	std::error_code ec;
	return std::filesystem::remove_all(trashDir(), ec);
}
