// The upload queue: its thread and the listener it reports to (UploadCallBack.OnTaskStateChanged).
#include "core.h"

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
