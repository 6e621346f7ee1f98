#include "core.h"

#include <curl/curl.h>
#include <sqlite3.h>
#include <chrono>
#include <ctime>
#include <filesystem>
#include <fstream>
#include <map>
#include <thread>

namespace core {

static JavaVM* vm;
Worker& tasks = *new Worker("TmpCore tasks");

// ---- JNI

std::string str(JNIEnv* env, jstring s) {
	if (!s)
		return "";
	const char* chars = env->GetStringUTFChars(s, nullptr);
	std::string r = chars ? chars : "";
	if (chars)
		env->ReleaseStringUTFChars(s, chars);
	return r;
}

jstring jstr(JNIEnv* env, const std::string& s) {
	return env->NewStringUTF(s.c_str());
}

bool check(JNIEnv* env) {
	if (!env->ExceptionCheck())
		return false;
	env->ExceptionDescribe();
	env->ExceptionClear();
	log(kError, "Java exception in a core call");
	return true;
}

bool setLong(JNIEnv* env, jobject obj, const char* field, jlong value) {
	jfieldID id = env->GetFieldID(env->GetObjectClass(obj), field, "J");
	if (id)
		env->SetLongField(obj, id, value);
	return id != nullptr;
}

jobjectArray jrows(JNIEnv* env, const std::vector<std::vector<std::string>>& rows) {
	jobjectArray all = env->NewObjectArray(rows.size(), env->FindClass("[Ljava/lang/String;"), nullptr);
	for (size_t i = 0; i < rows.size(); i++) {
		jobjectArray row = env->NewObjectArray(rows[i].size(), env->FindClass("java/lang/String"), nullptr);
		for (size_t j = 0; j < rows[i].size(); j++) {
			jstring cell = jstr(env, rows[i][j]);
			env->SetObjectArrayElement(row, j, cell);
			env->DeleteLocalRef(cell);
		}
		env->SetObjectArrayElement(all, i, row);
		env->DeleteLocalRef(row);
	}
	return all;
}

json jints(JNIEnv* env, jintArray a) {
	json r = json::array();
	for (jsize i = 0; a && i < env->GetArrayLength(a); i++) {
		jint v;
		env->GetIntArrayRegion(a, i, 1, &v);
		r.push_back(v);
	}
	return r;
}

// ---- threads

void Worker::start() {
	std::lock_guard<std::mutex> g(lock);
	if (!started)
		std::thread([this] { run(); }).detach();
	started = true;
}

void Worker::post(std::function<void(JNIEnv*)> job) {
	start();
	{
		std::lock_guard<std::mutex> g(lock);
		jobs.push_back(std::move(job));
	}
	ready.notify_one();
}

void Worker::run() {
	JNIEnv* env;
	JavaVMAttachArgs args = {JNI_VERSION_1_6, const_cast<char*>(name), nullptr};
	vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&env), &args);
	for (;;) {
		std::function<void(JNIEnv*)> job;
		{
			std::unique_lock<std::mutex> g(lock);
			ready.wait(g, [this] { return !jobs.empty(); });
			job = std::move(jobs.front());
			jobs.pop_front();
		}
		env->PushLocalFrame(64);
		job(env);
		check(env);
		env->PopLocalFrame(nullptr);
	}
}

void task(JNIEnv* env, jobject responder, jobject param, int type, std::function<int(JNIEnv*, jobject&)> work, Worker& on) {
	jobject r = responder ? env->NewGlobalRef(responder) : nullptr;
	jobject p = param ? env->NewGlobalRef(param) : nullptr;
	on.post([=](JNIEnv* env) {
		jobject obj = p;
		int rc = work(env, obj);
		check(env);
		log(kDebug, "task " + std::to_string(type) + " rc " + std::to_string(rc));
		if (r) {
			jmethodID done = env->GetMethodID(env->GetObjectClass(r), "TaskComplete", "(IILjava/lang/Object;)V");
			if (!check(env))
				env->CallVoidMethod(r, done, rc, type, obj);
			check(env);
			env->DeleteGlobalRef(r);
		}
		if (p)
			env->DeleteGlobalRef(p);
	});
}

// ---- values handed in

static std::mutex propLock;
static std::map<std::string, std::string> props;

std::string prop(const std::string& key) {
	std::lock_guard<std::mutex> g(propLock);
	auto it = props.find(key);
	return it == props.end() ? "" : it->second;
}

void setProp(const std::string& key, const std::string& value) {
	std::lock_guard<std::mutex> g(propLock);
	props[key] = value;
}

void setProp(JNIEnv* env, const std::string& key, jstring value) {
	setProp(key, str(env, value));
}

std::string trashDir() {
	return prop("docPath") + "trash/";
}

std::string thumbDir() {
	return prop("docPath") + "thumbs/";
}

// ---- MC.db

static std::mutex dbLock;
static sqlite3* db;

static std::vector<const char*>& schemas() {
	static std::vector<const char*> all;
	return all;
}

Schema::Schema(const char* sql) {
	schemas().push_back(sql);
}

static Schema settingsTable("CREATE TABLE IF NOT EXISTS settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)");

int openDb() {
	std::lock_guard<std::mutex> g(dbLock);
	sqlite3_close(db);
	db = nullptr;
	std::string dir = prop("dbPath");
	std::error_code ec;
	std::filesystem::create_directories(dir, ec);
	if (sqlite3_open_v2((dir + "MC.db").c_str(), &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, nullptr) != SQLITE_OK) {
		log(kFatal, "can't open " + dir + "MC.db: " + sqlite3_errmsg(db));
		sqlite3_close(db);
		db = nullptr;
		return kErrDb;
	}
	for (const char* sql : schemas())
		if (sqlite3_exec(db, sql, nullptr, nullptr, nullptr) != SQLITE_OK) {
			log(kFatal, std::string("schema: ") + sqlite3_errmsg(db));
			return kErrDb;
		}
	return kOk;
}

static sqlite3_stmt* prepare(const char* sql, const std::vector<std::string>& args) {
	sqlite3_stmt* st = nullptr;
	if (!db)
		return nullptr;
	if (sqlite3_prepare_v2(db, sql, -1, &st, nullptr) != SQLITE_OK) {
		log(kError, std::string(sql) + ": " + sqlite3_errmsg(db));
		return nullptr;
	}
	for (size_t i = 0; i < args.size(); i++)
		sqlite3_bind_text(st, i + 1, args[i].c_str(), -1, SQLITE_TRANSIENT);
	return st;
}

std::vector<Row> query(const char* sql, const std::vector<std::string>& args) {
	std::lock_guard<std::mutex> g(dbLock);
	std::vector<Row> rows;
	sqlite3_stmt* st = prepare(sql, args);
	while (st && sqlite3_step(st) == SQLITE_ROW) {
		Row row;
		for (int i = 0; i < sqlite3_column_count(st); i++) {
			const unsigned char* text = sqlite3_column_text(st, i);
			row.push_back(text ? reinterpret_cast<const char*>(text) : "");
		}
		rows.push_back(row);
	}
	sqlite3_finalize(st);
	return rows;
}

int exec(const char* sql, const std::vector<std::string>& args) {
	std::lock_guard<std::mutex> g(dbLock);
	sqlite3_stmt* st = prepare(sql, args);
	int rc = st && sqlite3_step(st) == SQLITE_DONE ? kOk : kErrDb;
	sqlite3_finalize(st);
	return rc;
}

std::string setting(const std::string& key) {
	std::vector<Row> rows = query("SELECT value FROM settings WHERE key = ?", {key});
	return rows.empty() ? "" : rows[0][0];
}

int setSetting(const std::string& key, const std::string& value) {
	return exec("INSERT OR REPLACE INTO settings(key, value) VALUES(?, ?)", {key, value});
}

// ---- the cloud service

static size_t collect(char* data, size_t size, size_t count, void* out) {
	static_cast<std::string*>(out)->append(data, size * count);
	return size * count;
}

// Runs the request to path, then frees curl and headers: the service's "rc" with its reply in out,
// or a kErr code.
static int perform(CURL* curl, curl_slist* headers, const std::string& path, json& out) {
	std::string reply;
	curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, &reply);
	CURLcode res = curl_easy_perform(curl);
	curl_slist_free_all(headers);
	curl_easy_cleanup(curl);
	if (res != CURLE_OK) {
		log(kWarn, path + ": " + curl_easy_strerror(res));
		return res == CURLE_OPERATION_TIMEDOUT ? kErrTimeout : kErrConnect;
	}
	out = json::parse(reply, nullptr, false);
	int rc = out.is_object() && out["rc"].is_number_integer() ? out["rc"].get<int>() : kErrReply;
	log(kDebug, path + " rc " + std::to_string(rc));
	return rc;
}

int api(const std::string& path, const json& body, json& out) {
	if (prop("offline") == "1")
		return kErrConnect;
	std::string url = setting("server_url") + path, sent = body.is_null() ? "" : body.dump();
	std::string session = setting("session"), agent = prop("userAgent");
	curl_slist* headers = curl_slist_append(nullptr, "Content-Type: application/json");
	if (!session.empty())
		headers = curl_slist_append(headers, ("Authorization: Bearer " + session).c_str());
	CURL* curl = curl_easy_init();
	curl_easy_setopt(curl, CURLOPT_URL, url.c_str());
	curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
	curl_easy_setopt(curl, CURLOPT_USERAGENT, agent.c_str());
	curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
	curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 10L);
	curl_easy_setopt(curl, CURLOPT_TIMEOUT, 60L);
	if (!body.is_null())
		curl_easy_setopt(curl, CURLOPT_POSTFIELDS, sent.c_str());
	return perform(curl, headers, path, out);
}

std::string escape(const std::string& s) {
	char* e = curl_easy_escape(nullptr, s.c_str(), s.size());
	std::string r = e ? e : "";
	curl_free(e);
	return r;
}

static int onProgress(void* f, curl_off_t total, curl_off_t now, curl_off_t, curl_off_t) {
	return (*static_cast<std::function<bool(double)>*>(f))(total > 0 ? now * 100.0 / total : 0) ? 0 : 1;
}

int download(const std::string& path, const std::string& file, std::function<bool(double)> progress) {
	if (prop("offline") == "1")
		return kErrConnect;
	std::error_code ec;
	std::filesystem::create_directories(std::filesystem::path(file).parent_path(), ec);
	std::string part = file + ".part", url = setting("server_url") + path, session = setting("session");
	FILE* out = std::fopen(part.c_str(), "wb");
	if (!out)
		return kErrDb;
	curl_slist* headers = session.empty() ? nullptr : curl_slist_append(nullptr, ("Authorization: Bearer " + session).c_str());
	CURL* curl = curl_easy_init();
	curl_easy_setopt(curl, CURLOPT_URL, url.c_str());
	curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
	curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
	curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 10L);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, out);
	if (progress) {
		curl_easy_setopt(curl, CURLOPT_XFERINFOFUNCTION, onProgress);
		curl_easy_setopt(curl, CURLOPT_XFERINFODATA, &progress);
		curl_easy_setopt(curl, CURLOPT_NOPROGRESS, 0L);
	}
	CURLcode res = curl_easy_perform(curl);
	char* type = nullptr;
	curl_easy_getinfo(curl, CURLINFO_CONTENT_TYPE, &type);
	bool isJson = type && std::string(type).find("json") != std::string::npos;
	curl_slist_free_all(headers);
	curl_easy_cleanup(curl);
	std::fclose(out);
	int rc = kOk;
	if (res != CURLE_OK)
		rc = res == CURLE_OPERATION_TIMEDOUT ? kErrTimeout : kErrConnect;
	else if (isJson) {
		std::ifstream in(part);
		json reply = json::parse(in, nullptr, false);
		rc = reply.is_object() && reply["rc"].is_number_integer() && reply["rc"] != 0 ? reply["rc"].get<int>() : kErrReply;
	} else
		std::filesystem::rename(part, file, ec);
	std::filesystem::remove(part, ec);
	log(kDebug, path + " download rc " + std::to_string(rc));
	return rc;
}

static int onSendProgress(void* f, curl_off_t, curl_off_t, curl_off_t total, curl_off_t now) {
	return (*static_cast<std::function<bool(double)>*>(f))(total > 0 ? now * 100.0 / total : 0) ? 0 : 1;
}

int upload(const std::string& path, const std::string& file, json& out, std::function<bool(double)> progress) {
	if (prop("offline") == "1")
		return kErrConnect;
	std::error_code ec;
	curl_off_t size = std::filesystem::file_size(file, ec);
	FILE* in = ec ? nullptr : std::fopen(file.c_str(), "rb");
	if (!in)
		return kErrDb;
	std::string url = setting("server_url") + path;
	curl_slist* headers = curl_slist_append(nullptr, "Content-Type: application/octet-stream");
	headers = curl_slist_append(headers, "Expect:");
	headers = curl_slist_append(headers, ("Authorization: Bearer " + setting("session")).c_str());
	CURL* curl = curl_easy_init();
	curl_easy_setopt(curl, CURLOPT_URL, url.c_str());
	curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
	curl_easy_setopt(curl, CURLOPT_USERAGENT, prop("userAgent").c_str());
	curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
	curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 10L);
	curl_easy_setopt(curl, CURLOPT_LOW_SPEED_LIMIT, 1L);
	curl_easy_setopt(curl, CURLOPT_LOW_SPEED_TIME, 60L);
	curl_easy_setopt(curl, CURLOPT_POST, 1L);
	curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE_LARGE, size);
	curl_easy_setopt(curl, CURLOPT_READDATA, in);
	if (progress) {
		curl_easy_setopt(curl, CURLOPT_XFERINFOFUNCTION, onSendProgress);
		curl_easy_setopt(curl, CURLOPT_XFERINFODATA, &progress);
		curl_easy_setopt(curl, CURLOPT_NOPROGRESS, 0L);
	}
	int rc = perform(curl, headers, path, out);
	std::fclose(in);
	return rc;
}

// ---- logs

static std::mutex logLock;
static std::string javaLogPath;
static int threshold = kInfo;

static void append(const std::string& path, int level, const std::string& msg) {
	std::lock_guard<std::mutex> g(logLock);
	if (level > threshold)
		return;
	std::error_code ec;
	std::filesystem::create_directories(std::filesystem::path(path).parent_path(), ec);
	auto now = std::chrono::system_clock::now();
	std::time_t t = std::chrono::system_clock::to_time_t(now);
	int ms = std::chrono::duration_cast<std::chrono::milliseconds>(now.time_since_epoch()).count() % 1000;
	std::tm tm;
	localtime_r(&t, &tm);
	char stamp[40];
	size_t n = std::strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tm);
	std::snprintf(stamp + n, sizeof stamp - n, ".%03d", ms);
	std::ofstream(path, std::ios::app) << stamp << '\t' << level << '\t' << msg << '\n';
}

void log(int level, const std::string& msg) {
	std::string doc = prop("docPath");
	if (!doc.empty())
		append(doc + "files/MC.log", level, msg);
}

void initJavaLog(const std::string& path, int level) {
	std::lock_guard<std::mutex> g(logLock);
	javaLogPath = path;
	threshold = level;
}

void javaLog(int level, const std::string& msg) {
	std::string path;
	{
		std::lock_guard<std::mutex> g(logLock);
		path = javaLogPath;
	}
	if (!path.empty())
		append(path, level, msg);
}

}

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
	core::vm = vm;
	curl_global_init(CURL_GLOBAL_DEFAULT);
	return JNI_VERSION_1_6;
}
