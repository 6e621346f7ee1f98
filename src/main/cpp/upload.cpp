// The upload queue: its thread and the listener it reports to (UploadCallBack.OnTaskStateChanged).
#include "core.h"

#include <chrono>

using namespace core;

static Worker& uploads = *new Worker("TmpCore uploads");	// runs the queued uploads, one at a time
static jobject listener;
static bool deleteFiles;	// remove the local file once uploaded

CORE_JNI(void, StartUploadTaskManager)(JNIEnv*, jobject) {
	uploads.start();
}

CORE_JNI(void, IsDeleteFiles)(JNIEnv*, jobject, jboolean isDelete) {
	deleteFiles = isDelete;
}

CORE_JNI(void, SetUploadTaskListener)(JNIEnv* env, jobject, jobject responder, jobject) {
	if (listener)
		env->DeleteGlobalRef(listener);
	listener = responder ? env->NewGlobalRef(responder) : nullptr;
}

// The upload queue: one record per file; state 1 error, 2 pending, 4 uploading, 8 done, 16 storage
// full; time is when the state last changed, in ms.
static Schema uploadTable("CREATE TABLE IF NOT EXISTS uploads(id INTEGER PRIMARY KEY, local_path TEXT NOT NULL, "
		"parent_path TEXT NOT NULL, name TEXT NOT NULL, nsid INTEGER NOT NULL, size INTEGER NOT NULL, state INTEGER NOT NULL, "
		"time INTEGER NOT NULL, file_id TEXT NOT NULL DEFAULT '', error TEXT NOT NULL DEFAULT '', retries INTEGER NOT NULL DEFAULT 0)");

// Uploads a previous run left going are pending again, and the queue's thread runs.
CORE_JNI(void, UploadResume)(JNIEnv*, jobject) {
	exec("UPDATE uploads SET state = 2 WHERE state = 4");
	uploads.start();
}

// Task 31: forgets the uploads done more than the callers' hours ago (all done ones with the flag).
CORE_JNI(void, RemoveRecentUploadFiles)(JNIEnv* env, jobject, jobject responder, jobject param, jint hours, jboolean all) {
	long long before = std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::system_clock::now().time_since_epoch()).count()
			- (all ? 0 : hours * 3600000LL);
	task(env, responder, param, 31, [before](JNIEnv*, jobject&) {
		return exec("DELETE FROM uploads WHERE state = 8 AND time <= ?", {std::to_string(before)});
	});
}
