// Camera upload's settings: its state bits, whether its page was shown, the time marks of what
// was uploaded (all / new only), kept in MC.db's settings table; the service's id for this device
// and the upload of each camera file into its folder.
#include "core.h"

#include <climits>

using namespace core;

static jlong number(const char* key) {
	std::string v = setting(key);
	return v.empty() ? 0 : std::stoll(v);
}

CORE_JNI(jint, GetCameraUploadState)(JNIEnv*, jobject) { return (jint) number("camera_upload_state"); }
CORE_JNI(void, SetCameraUploadState)(JNIEnv*, jobject, jint state) { setSetting("camera_upload_state", std::to_string(state)); }
CORE_JNI(jboolean, HasCameraUploadPageShown)(JNIEnv*, jobject) { return number("camera_upload_page_shown") != 0; }
CORE_JNI(void, SetCameraUploadPageShown)(JNIEnv*, jobject, jboolean shown) { setSetting("camera_upload_page_shown", shown ? "1" : "0"); }
CORE_JNI(jlong, GetCameraUploadTimeForAll)(JNIEnv*, jobject) { return number("camera_upload_time_all"); }
CORE_JNI(void, SetCameraUploadTimeForAll)(JNIEnv*, jobject, jlong ms) { setSetting("camera_upload_time_all", std::to_string(ms)); }
CORE_JNI(jlong, GetCameraUploadTimeForNew)(JNIEnv*, jobject) { return number("camera_upload_time_new"); }
CORE_JNI(void, SetCameraUploadTimeForNew)(JNIEnv*, jobject, jlong ms) { setSetting("camera_upload_time_new", std::to_string(ms)); }

// Blocking: the service's id for the device string (serial or Android id; the app's UDID when it
// has neither); Long.MIN_VALUE when it can't be had, so the caller asks again.
CORE_JNI(jlong, GetServerDeviceID)(JNIEnv* env, jobject, jstring device) {
	std::string d = str(env, device);
	json out;
	if (api("/api/camera/device", {{"device", d.empty() ? prop("udid") : d}}, out) != kOk)
		return LLONG_MIN;
	return out.value("deviceId", 0LL);
}

// Task 20: the callers pass the local file, the cloud folder, the name to store it under, the
// service's device id and the media's time (s). The service keeps one copy per name and device;
// -15204 when the account's space is full.
CORE_JNI(void, NewCameraUploadFile)(JNIEnv* env, jobject, jobject responder, jobject param, jstring localPath, jstring folder,
		jstring name, jlong device, jlong seconds) {
	std::string file = str(env, localPath), path = "/api/camera/upload?path=" + escape(str(env, folder)) + "&name="
			+ escape(str(env, name)) + "&device=" + std::to_string(device) + "&mtime=" + std::to_string(seconds * 1000);
	task(env, responder, param, 20, [file, path](JNIEnv*, jobject&) {
		json out;
		int rc = upload(path, file, out);
		log(kInfo, "camera upload " + file + " rc " + std::to_string(rc));
		return rc;
	});
}
