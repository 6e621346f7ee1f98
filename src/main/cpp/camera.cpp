// Camera upload's settings: its state bits, whether its page was shown, the time marks of what
// was uploaded (all / new only), kept in MC.db's settings table; the service's id for this device
// and the upload of each camera file into its folder.
#include "core.h"

#include <curl/curl.h>
#include <climits>
#include <cstdio>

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

static size_t collect(char* data, size_t size, size_t count, void* out) {
	static_cast<std::string*>(out)->append(data, size * count);
	return size * count;
}

// POSTs the file's bytes to the service's path; its rc, or a kErr code.
static int send(const std::string& path, const std::string& file) {
	if (prop("offline") == "1")
		return kErrConnect;
	FILE* in = std::fopen(file.c_str(), "rb");
	if (!in)
		return kErrDb;
	std::fseek(in, 0, SEEK_END);
	long size = std::ftell(in);
	std::rewind(in);
	std::string url = setting("server_url") + path, reply;
	curl_slist* headers = curl_slist_append(nullptr, "Content-Type: application/octet-stream");
	headers = curl_slist_append(headers, ("Authorization: Bearer " + setting("session")).c_str());
	CURL* curl = curl_easy_init();
	curl_easy_setopt(curl, CURLOPT_URL, url.c_str());
	curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
	curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
	curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 10L);
	curl_easy_setopt(curl, CURLOPT_LOW_SPEED_LIMIT, 1L);	// a stalled upload times out, however long the file
	curl_easy_setopt(curl, CURLOPT_LOW_SPEED_TIME, 60L);
	curl_easy_setopt(curl, CURLOPT_POST, 1L);
	curl_easy_setopt(curl, CURLOPT_READDATA, in);
	curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE_LARGE, (curl_off_t) size);
	curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, &reply);
	CURLcode res = curl_easy_perform(curl);
	curl_slist_free_all(headers);
	curl_easy_cleanup(curl);
	std::fclose(in);
	if (res != CURLE_OK)
		return res == CURLE_OPERATION_TIMEDOUT ? kErrTimeout : kErrConnect;
	json out = json::parse(reply, nullptr, false);
	return out.is_object() && out["rc"].is_number_integer() ? out["rc"].get<int>() : kErrReply;
}

// Task 20: the callers pass the local file, the cloud folder, the name to store it under, the
// service's device id and the media's time (s). The service keeps one copy per name and device;
// -15204 when the account's space is full.
CORE_JNI(void, NewCameraUploadFile)(JNIEnv* env, jobject, jobject responder, jobject param, jstring localPath, jstring folder,
		jstring name, jlong device, jlong seconds) {
	std::string file = str(env, localPath), path = "/api/camera/upload?path=" + escape(str(env, folder)) + "&name="
			+ escape(str(env, name)) + "&device=" + std::to_string(device) + "&mtime=" + std::to_string(seconds * 1000);
	task(env, responder, param, 20, [file, path](JNIEnv*, jobject&) {
		int rc = send(path, file);
		log(kInfo, "camera upload " + file + " rc " + std::to_string(rc));
		return rc;
	});
}
