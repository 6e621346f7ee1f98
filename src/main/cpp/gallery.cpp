// The image gallery's natives: the preload list (file ids the gallery shows, by position; each image
// downloaded to the download path, the listener told with task 0 and its cloud path) and the grid
// view's thumbnails (<docPath>thumbs/<id>.grid.png, about 600x400, made by the service).
#include "core.h"

#include <filesystem>

using namespace core;

enum : int { kNotFound = -15302, kCannotShow = -16404 };

static Worker& preloader = *new Worker("TmpCore preload");
static Worker& grids = *new Worker("TmpCore grid");

static std::mutex lock;	// guards the list, the listener and the generation
static std::vector<int> ids;
static jobject listener;	// a global ref
static int generation;	// each new current index stops the neighbours of the last one

static bool exists(const std::string& file) {
	std::error_code ec;
	return std::filesystem::exists(file, ec);
}

static std::string pathOf(int id) {
	std::vector<Row> rows = query("SELECT path FROM file_cache WHERE id = ?", {std::to_string(id)});
	return rows.empty() ? "" : rows[0][0];
}

static std::string cachedFile(const std::string& path) {
	return prop("downloadPath") + path.substr(1);
}

static std::string gridPath(int id) {
	return thumbDir() + std::to_string(id) + ".grid.png";
}

static void callBack(JNIEnv* env, jobject responder, int rc, int type, jobject obj) {
	jmethodID done = env->GetMethodID(env->GetObjectClass(responder), "TaskComplete", "(IILjava/lang/Object;)V");
	if (!check(env))
		env->CallVoidMethod(responder, done, rc, type, obj);
	check(env);
}

// Downloads the image unless it is there, then tells the listener: 0, -16404 (not on the service or
// not a listed file: no retry), or another code (the gallery retries).
static void preload(JNIEnv* env, int id) {
	std::string path = pathOf(id);
	int rc = path.empty() ? kCannotShow : exists(cachedFile(path)) ? kOk : download("/api/files/content?id=" + std::to_string(id), cachedFile(path));
	if (rc == kNotFound)
		rc = kCannotShow;
	jobject to;
	{
		std::lock_guard<std::mutex> g(lock);
		to = listener ? env->NewLocalRef(listener) : nullptr;
	}
	if (to)
		callBack(env, to, rc, 0, jstr(env, path));
}

// The ids at these positions that exist; the callers' indexes follow their list.
static std::vector<int> at(std::initializer_list<int> positions) {
	std::vector<int> r;
	for (int i : positions)
		if (i >= 0 && i < (int) ids.size())
			r.push_back(ids[i]);
	return r;
}

CORE_JNI(void, SetPreloadImageList)(JNIEnv* env, jobject, jintArray files, jint) {
	std::lock_guard<std::mutex> g(lock);
	ids.assign(files ? env->GetArrayLength(files) : 0, 0);
	if (!ids.empty())
		env->GetIntArrayRegion(files, 0, ids.size(), ids.data());
	generation++;
}

// TaskComplete's obj is the image's cloud path, not the param.
CORE_JNI(void, SetPreloadImageListener)(JNIEnv* env, jobject, jobject responder, jobject) {
	std::lock_guard<std::mutex> g(lock);
	if (listener)
		env->DeleteGlobalRef(listener);
	listener = responder ? env->NewGlobalRef(responder) : nullptr;
}

// The image at index first, then its neighbours while it stays the current one.
CORE_JNI(void, SetPreloadImageCurrentIndex)(JNIEnv*, jobject, jint index) {
	std::lock_guard<std::mutex> g(lock);
	int gen = ++generation;
	std::vector<int> order = at({index, index + 1, index - 1});
	preloader.post([order, gen](JNIEnv* env) {
		for (size_t i = 0; i < order.size(); i++) {
			{
				std::lock_guard<std::mutex> g(lock);
				if (i > 0 && gen != generation)
					return;
			}
			preload(env, order[i]);
		}
	});
}

CORE_JNI(void, RetryPreloadImageDownload)(JNIEnv*, jobject, jint index) {
	std::lock_guard<std::mutex> g(lock);
	for (int id : at({index}))
		preloader.post([id](JNIEnv* env) { preload(env, id); });
}

// The downloaded file of the image at index; null when it is not there.
CORE_JNI(jstring, GetPreloadImageCachedPath)(JNIEnv* env, jobject, jint index) {
	std::vector<int> id;
	{
		std::lock_guard<std::mutex> g(lock);
		id = at({index});
	}
	std::string path = id.empty() ? "" : pathOf(id[0]);
	return !path.empty() && exists(cachedFile(path)) ? jstr(env, cachedFile(path)) : nullptr;
}

// The callers pass the index of the image they removed.
CORE_JNI(void, DeletePreloadItems)(JNIEnv*, jobject, jint index) {
	std::lock_guard<std::mutex> g(lock);
	if (index >= 0 && index < (int) ids.size())
		ids.erase(ids.begin() + index);
}

// The callers pass (index, the file id now at that index).
CORE_JNI(void, UpdateImageListPaths)(JNIEnv*, jobject, jint index, jint id) {
	std::lock_guard<std::mutex> g(lock);
	if (index >= 0 && index < (int) ids.size())
		ids[index] = id;
}

// Task 0: the file's grid picture, made by the service from the stored image.
CORE_JNI(jlong, DownloadImageGrid)(JNIEnv* env, jobject, jobject responder, jobject param, jint fileId) {
	jobject r = responder ? env->NewGlobalRef(responder) : nullptr;
	jobject p = param ? env->NewGlobalRef(param) : nullptr;
	grids.post([r, p, fileId](JNIEnv* env) {
		std::string file = gridPath(fileId);
		int rc = exists(file) ? kOk : download("/api/files/thumb?size=600&id=" + std::to_string(fileId), file);
		if (r)
			callBack(env, r, rc, 0, p);
		for (jobject ref : {r, p})
			if (ref)
				env->DeleteGlobalRef(ref);
	});
	return kOk;
}

CORE_JNI(jstring, GetImageGridPath)(JNIEnv* env, jobject, jint fileId) {
	std::string file = gridPath(fileId);
	return jstr(env, exists(file) ? file : "");
}

// Leaving the grid: its pictures go.
CORE_JNI(void, CompactThumbnail)(JNIEnv*, jobject) {
	std::error_code ec;
	for (auto& f : std::filesystem::directory_iterator(thumbDir(), ec))
		if (f.path().stem().extension() == ".grid")
			std::filesystem::remove(f.path(), ec);
}
