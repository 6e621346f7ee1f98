// Camera upload's settings: its state bits, whether its page was shown, the time marks of what
// was uploaded (all / new only). Kept in MC.db's settings table.
#include "core.h"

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
