// Shared machinery of TmpCore, the native core behind com.garrivex.android.core.CoreJni:
// JNI helpers, the core's task thread, MC.db, the cloud service's HTTP/JSON client and the logs.
// Area files (account.cpp, ...) define their natives with CORE_JNI and use what is declared here.
#pragma once

#include <jni.h>
#include <condition_variable>
#include <deque>
#include <functional>
#include <mutex>
#include <string>
#include <vector>
#include <nlohmann/json.hpp>

#define CORE_JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_garrivex_android_core_CoreJni_##name

namespace core {

using json = nlohmann::json;

enum : int {
	kOk = 0,
	kErrConnect = -14314,	// the service can't be reached (also when offline)
	kErrTimeout = -14316,
	kErrReply = -14318,		// the service answered something that is not its JSON
	kErrDb = -14320,
};

enum Level { kFatal = 1, kError = 3, kWarn = 4, kInfo = 6, kDebug = 7, kTrace = 8 };

// JNI
std::string str(JNIEnv* env, jstring s);	// null gives ""
jstring jstr(JNIEnv* env, const std::string& s);
bool check(JNIEnv* env);	// true (and logged, cleared) if a Java exception is pending
bool setLong(JNIEnv* env, jobject obj, const char* field, jlong value);	// false: obj has no such field
jobjectArray jrows(JNIEnv* env, const std::vector<std::vector<std::string>>& rows);	// a String[][]
json jints(JNIEnv* env, jintArray a);	// a Java int[] (null: empty) as a JSON array

// A FIFO of jobs run on one thread of its own, attached to the JVM. Jobs must not hold core locks
// while they call Java. Make Workers with new and never destroy them: their threads wait on them
// until the process ends.
class Worker {
public:
	explicit Worker(const char* name) : name(name) {}
	void start();
	void post(std::function<void(JNIEnv*)> job);	// starts the thread if needed
private:
	void run();
	const char* name;	// of the Java thread
	std::mutex lock;
	std::condition_variable ready;
	std::deque<std::function<void(JNIEnv*)>> jobs;
	bool started = false;
};
extern Worker& tasks;	// the core's task thread

// Runs work(env, param) on the task thread, then responder.TaskComplete(rc, type, param).
// The work returns rc and may fill param, or replace it (with a local ref) to hand another object
// to TaskComplete; a null responder gets no callback. Another Worker may run it instead.
void task(JNIEnv* env, jobject responder, jobject param, int type, std::function<int(JNIEnv*, jobject&)> work, Worker& on = tasks);

// Process-wide values the app hands in (device info, paths); "" when unset.
std::string prop(const std::string& key);
void setProp(const std::string& key, const std::string& value);
void setProp(JNIEnv* env, const std::string& key, jstring value);

// MC.db. Each area registers its tables with a static Schema; all run on open (IF NOT EXISTS).
struct Schema {
	explicit Schema(const char* sql);
};
using Row = std::vector<std::string>;
int openDb();	// (re)opens <dbPath>MC.db
std::vector<Row> query(const char* sql, const std::vector<std::string>& args = {});
int exec(const char* sql, const std::vector<std::string>& args = {});
std::string setting(const std::string& key);	// the settings table; "" when missing
int setSetting(const std::string& key, const std::string& value);

// The cloud service at setting "server_url": POST body (GET when body is null) with the session
// token. Returns the service's "rc" with its reply in out, or a kErr code.
int api(const std::string& path, const json& body, json& out);
std::string escape(const std::string& s);	// for URL query values
// GETs path from the service into file (made with its folders) when the reply is not JSON; else
// returns the reply's rc (kErrReply for 0), or a kErr code. progress, when given, gets the percent
// done and stops the transfer (kErrConnect) by returning false.
int download(const std::string& path, const std::string& file, std::function<bool(double)> progress = nullptr);
// POSTs the local file's bytes to the service's path (a stalled transfer times out, however long the file).
// Returns as api(), or kErrDb when the file can't be read. progress as download()'s.
int upload(const std::string& path, const std::string& file, json& out, std::function<bool(double)> progress = nullptr);

std::string trashDir();	// <docPath>trash/: files no longer needed, emptied by ClearTrash
std::string thumbDir();	// <docPath>thumbs/: the service's thumbnails (<id>.icon.png, <id>.grid.png)

// Logs. log() writes the core's own lines to <docPath>files/MC.log; javaLog() the Java logger's
// lines to the file given to InitLogger. Both keep lines with level <= the InitLogger threshold.
void log(int level, const std::string& msg);
void initJavaLog(const std::string& path, int level);
void javaLog(int level, const std::string& msg);

}
