// Opening and editing files: downloads into the download path (on their own thread, with progress in
// percent and StopTask), the cached copies, new files and edits sent from a local file, video status.
#include "core.h"

#include <filesystem>
#include <map>

using namespace core;

enum : int { kNotFound = -15302, kStopped = -14322 };

static Worker& downloads = *new Worker("TmpCore downloads");
static std::mutex lock;
static std::map<long, double> running;	// progress id -> percent; -1 once stopped
static long lastId;

// The cloud path of a file listed before; "" when none was.
static std::string pathOf(int id) {
	std::vector<Row> rows = query("SELECT path FROM file_cache WHERE id = ?", {std::to_string(id)});
	return rows.empty() ? "" : rows[0][0];
}

// Where a download keeps the file: <download path><cloud path>, as the listing's cached-path cell.
static std::string cacheFile(const std::string& path) {
	return prop("downloadPath") + path.substr(1);
}

// Task 0: TaskComplete's obj is the returned id as a String; StopTask ends it with kStopped.
CORE_JNI(jlong, DownloadFiles)(JNIEnv* env, jobject, jobject responder, jobject param, jint fileId) {
	long id;
	{
		std::lock_guard<std::mutex> g(lock);
		running[id = ++lastId] = 0;
	}
	task(env, responder, param, 0, [id, fileId](JNIEnv* env, jobject& obj) {
		auto go = [id](double percent) {
			std::lock_guard<std::mutex> g(lock);
			return running[id] < 0 ? false : (running[id] = percent, true);
		};
		std::string path = pathOf(fileId);
		int rc = path.empty() ? kNotFound : !go(0) ? kStopped : download("/api/files/content?id=" + std::to_string(fileId), cacheFile(path), go);
		{
			std::lock_guard<std::mutex> g(lock);
			rc = running[id] < 0 ? kStopped : rc;
			running.erase(id);
		}
		obj = jstr(env, std::to_string(id));
		return rc;
	}, downloads);
	return id;
}

CORE_JNI(jdouble, GetDownloadProgress)(JNIEnv*, jobject, jlong id) {
	std::lock_guard<std::mutex> g(lock);
	auto it = running.find(id);
	return it == running.end() || it->second < 0 ? 0 : it->second;
}

CORE_JNI(void, StopTask)(JNIEnv*, jobject, jlong id) {
	std::lock_guard<std::mutex> g(lock);
	auto it = running.find(id);
	if (it != running.end())
		it->second = -1;
}

// The callers pass a file id: its downloaded copy, or "".
CORE_JNI(jstring, GetCachedPath)(JNIEnv* env, jobject, jint fileId) {
	std::string path = pathOf(fileId), file = path.empty() ? "" : cacheFile(path);
	std::error_code ec;
	return jstr(env, !file.empty() && std::filesystem::exists(file, ec) ? file : "");
}

// Task 20: the callers pass (local file, cloud folder, name); -15420 when the name is taken.
CORE_JNI(void, NewFile)(JNIEnv* env, jobject, jobject responder, jobject param, jstring file, jstring folder, jstring name) {
	std::string local = str(env, file), path = "/api/files/upload?path=" + escape(str(env, folder)) + "&name=" + escape(str(env, name));
	task(env, responder, param, 20, [local, path](JNIEnv*, jobject&) {
		json out;
		return upload(path, local, out);
	});
}

// Task 21: the callers pass (local file, file id, list kind); the file's content is replaced, and
// so is its downloaded copy.
CORE_JNI(void, EditFile)(JNIEnv* env, jobject, jobject responder, jobject param, jstring file, jint fileId, jint) {
	std::string local = str(env, file);
	task(env, responder, param, 21, [local, fileId](JNIEnv*, jobject&) {
		json out;
		int rc = upload("/api/files/edit?id=" + std::to_string(fileId), local, out);
		if (rc != kOk)
			return rc;
		const json& item = out["item"];
		exec("UPDATE file_cache SET size = ?, mtime = ? WHERE id = ?",
				{std::to_string(item.value("size", 0LL)), std::to_string(item.value("mtime", 0LL)), std::to_string(fileId)});
		std::error_code ec;
		std::filesystem::copy_file(local, cacheFile(item.value("path", "/")), std::filesystem::copy_options::overwrite_existing, ec);
		return rc;
	});
}

// Task 40: fills StreamingVideoObj's status (0 playable, 3 no video) and stream address.
CORE_JNI(void, CheckVideoStatus)(JNIEnv* env, jobject, jobject responder, jobject param, jint fileId) {
	task(env, responder, param, 40, [fileId](JNIEnv* env, jobject& video) {
		json out;
		int rc = api("/api/files/video", {{"id", fileId}}, out);
		if (rc != kOk || !video)
			return rc;
		jclass cls = env->GetObjectClass(video);
		env->SetIntField(video, env->GetFieldID(cls, "status", "I"), out.value("status", 4));
		env->SetObjectField(video, env->GetFieldID(cls, "streamPath", "Ljava/lang/String;"), jstr(env, out.value("stream", "")));
		return rc;
	});
}
