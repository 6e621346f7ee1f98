// The upload queue: its thread and the listener it reports to (UploadCallBack.OnTaskStateChanged).
#include "core.h"

#include <atomic>
#include <chrono>
#include <filesystem>
#include <thread>

using namespace core;

// Upload states; the row's ParentId is not kept (""), its ParentNsid is the nsid.
enum : int { kFailed = 1, kPending = 2, kUploading = 4, kDone = 8, kFull = 16 };
enum : int { kNotFound = -15302, kNotLoggedIn = -15304, kNameTaken = -15420, kStorageFull = -15204, kNoFile = -14322 };

static Worker& uploads = *new Worker("TmpCore uploads");	// runs the queued uploads, one at a time
static std::mutex listenerLock;
static jobject listener;
static bool deleteFiles;	// remove the local file once uploaded
static std::atomic<int> active{0}, cancelled{0};	// the upload under way, and the one cancelled while under way
static std::atomic<double> progress{0};	// of the active upload, in percent

CORE_JNI(void, IsDeleteFiles)(JNIEnv*, jobject, jboolean isDelete) {
	deleteFiles = isDelete;
}

CORE_JNI(void, SetUploadTaskListener)(JNIEnv* env, jobject, jobject responder, jobject) {
	std::lock_guard<std::mutex> g(listenerLock);
	if (listener)
		env->DeleteGlobalRef(listener);
	listener = responder ? env->NewGlobalRef(responder) : nullptr;
}

// The upload queue: one record per file; state 1 error, 2 pending, 4 uploading, 8 done, 16 storage
// full; time is when the state last changed, in ms.
static Schema uploadTable("CREATE TABLE IF NOT EXISTS uploads(id INTEGER PRIMARY KEY, local_path TEXT NOT NULL, "
		"parent_path TEXT NOT NULL, name TEXT NOT NULL, nsid INTEGER NOT NULL, size INTEGER NOT NULL, state INTEGER NOT NULL, "
		"time INTEGER NOT NULL, file_id TEXT NOT NULL DEFAULT '', error TEXT NOT NULL DEFAULT '', retries INTEGER NOT NULL DEFAULT 0)");

// UploadObject's 13 cells: time (µs), id, name, size, file id, nsid, local path, state, parent id,
// parent nsid, parent path (ending in /), error, retries.
static const std::string kRow = "SELECT time * 1000, id, name, size, file_id, nsid, local_path, state, '', nsid, "
		"parent_path || CASE WHEN parent_path LIKE '%/' THEN '' ELSE '/' END, error, retries FROM uploads ";

static std::string now() {
	return std::to_string(std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::system_clock::now().time_since_epoch()).count());
}

// Tells the listener the upload's state with its row; false when the row is gone (cancelled).
static bool report(JNIEnv* env, int id) {
	std::vector<Row> rows = query((kRow + "WHERE id = ?").c_str(), {std::to_string(id)});
	jobject l;
	{
		std::lock_guard<std::mutex> g(listenerLock);
		l = listener ? env->NewLocalRef(listener) : nullptr;
	}
	if (!rows.empty() && l) {
		env->PushLocalFrame(16);
		jmethodID changed = env->GetMethodID(env->GetObjectClass(l), "OnTaskStateChanged", "(ILjava/lang/Object;)V");
		if (!check(env))
			env->CallVoidMethod(l, changed, std::stoi(rows[0][7]), env->GetObjectArrayElement(jrows(env, rows), 0));
		check(env);
		env->PopLocalFrame(nullptr);
	}
	if (l)
		env->DeleteLocalRef(l);
	return !rows.empty();
}

// POST /api/files/upload of the file's content; the service's rc, with its reply in out. Its progress
// goes to progress; a cancel of the active upload stops it.
static int send(const std::string& file, const std::string& folder, const std::string& name, json& out) {
	std::error_code ec;
	if (!std::filesystem::is_regular_file(file, ec))
		return kNoFile;
	return upload("/api/files/upload?path=" + escape(folder) + "&name=" + escape(name), file, out, [](double done) {
		progress = done;
		return !(cancelled != 0 && cancelled == active);
	});
}

// Makes the folder and those above it that are missing.
static int makeFolders(const std::string& path) {
	std::string parent = "/";
	for (const auto& part : std::filesystem::path(path)) {
		if (part == "/" || part.empty())
			continue;
		json out;
		int rc = api("/api/files/folder", {{"path", parent}, {"name", part.string()}}, out);
		if (rc != kOk && rc != kNameTaken)
			return rc;
		parent = (parent == "/" ? "" : parent) + "/" + part.string();
	}
	return kOk;
}

// Uploads what is pending, oldest first, while signed in; offline, it waits for the network.
static void pump(JNIEnv* env) {
	while (!setting("session").empty()) {
		std::vector<Row> next = query("SELECT id, local_path, parent_path, name FROM uploads WHERE state = 2 ORDER BY id LIMIT 1");
		if (next.empty())
			return;
		if (prop("offline") == "1") {
			std::this_thread::sleep_for(std::chrono::seconds(1));
			continue;
		}
		int id = std::stoi(next[0][0]);
		progress = 0;
		active = id;
		exec("UPDATE uploads SET state = 4, time = ? WHERE id = ?", {now(), next[0][0]});
		if (!report(env, id)) {
			active = 0;
			continue;
		}
		json out;
		int rc = send(next[0][1], next[0][2], next[0][3], out);
		if (rc == kNotFound && makeFolders(next[0][2]) == kOk)
			rc = send(next[0][1], next[0][2], next[0][3], out);
		cancelled = 0;
		if (rc == kOk) {
			progress = 100;
			exec("UPDATE uploads SET state = 8, time = ?, file_id = ?, error = '' WHERE id = ? AND state = 4",
					{now(), std::to_string(out["item"].value("id", 0)), next[0][0]});
			std::error_code ec;
			if (deleteFiles)
				std::filesystem::remove(next[0][1], ec);
		} else
			exec("UPDATE uploads SET state = ?, time = ?, error = ? WHERE id = ? AND state = 4",
					{rc == kStorageFull ? "16" : "1", now(), std::to_string(rc), next[0][0]});
		report(env, id);
		active = 0;	// once told
	}
}

static void kick() {
	uploads.post(pump);
}

// Uploads a previous run left going are pending again, and the queue goes on.
static void resume() {
	exec("UPDATE uploads SET state = 2 WHERE state = 4 AND id != ?", {std::to_string(active)});
	kick();
}

CORE_JNI(void, StartUploadTaskManager)(JNIEnv*, jobject) {
	resume();
}

CORE_JNI(void, UploadResume)(JNIEnv*, jobject) {
	resume();
}

// The callers pass the local files, the cloud folder and its nsid. Missing files are left out.
CORE_JNI(void, AddUploadFiles)(JNIEnv* env, jobject, jobjectArray files, jstring folder, jint nsid) {
	std::string dir = str(env, folder);
	for (jsize i = 0; files && i < env->GetArrayLength(files); i++) {
		jstring path = (jstring) env->GetObjectArrayElement(files, i);
		std::string file = str(env, path);
		env->DeleteLocalRef(path);
		std::error_code ec;
		if (file.empty() || !std::filesystem::is_regular_file(file, ec))
			continue;
		exec("INSERT INTO uploads(local_path, parent_path, name, nsid, size, state, time) VALUES(?, ?, ?, ?, ?, 2, ?)",
				{file, dir.empty() ? "/" : dir, std::filesystem::path(file).filename().string(), std::to_string(nsid),
				std::to_string(std::filesystem::file_size(file, ec)), now()});
	}
	kick();
}

// The rows in the states of the mask, into the FileListSource before returning: done ones newest
// first, the others in queue order.
CORE_JNI(void, RetrieveUploadFiles)(JNIEnv* env, jobject, jobject src, jint mask) {
	std::string sql = kRow + "WHERE (state & CAST(? AS INTEGER)) != 0 ORDER BY " + (mask == kDone ? "time DESC, id DESC" : "id");
	std::vector<Row> rows = query(sql.c_str(), {std::to_string(mask)});
	jmethodID set = env->GetMethodID(env->GetObjectClass(src), "setInfo", "([[Ljava/lang/String;)V");
	if (!check(env))
		env->CallVoidMethod(src, set, jrows(env, rows));
}

CORE_JNI(jdouble, UploadGetProgress)(JNIEnv*, jobject) {
	return active ? progress.load() : 0.0;
}

// The callers pass the upload id: a failed one is pending again.
CORE_JNI(void, RetryUpload)(JNIEnv*, jobject, jint id) {
	exec("UPDATE uploads SET state = 2, time = ?, error = '', retries = retries + 1 WHERE id = ? AND state IN (1, 16)",
			{now(), std::to_string(id)});
	kick();
}

// The callers pass (upload id, nsid): the upload leaves the queue; one under way is stopped.
CORE_JNI(void, CancelUpload)(JNIEnv*, jobject, jint id, jint) {
	exec("DELETE FROM uploads WHERE id = ? AND state IN (2, 4)", {std::to_string(id)});
	if (active == id)
		cancelled = id;
}

// Task 31: forgets the uploads done more than the callers' hours ago (all done ones with the flag).
CORE_JNI(void, RemoveRecentUploadFiles)(JNIEnv* env, jobject, jobject responder, jobject param, jint hours, jboolean all) {
	long long before = std::stoll(now()) - (all ? 0 : hours * 3600000LL);
	task(env, responder, param, 31, [before](JNIEnv*, jobject&) {
		return exec("DELETE FROM uploads WHERE state = 8 AND time <= ?", {std::to_string(before)});
	});
}
