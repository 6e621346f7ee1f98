// The Favourites tab's natives: the account's favourite files from the service, each kept downloaded
// where the Files tab keeps its copies (<downloadPath><cloud path>), and unmarking.
#include "core.h"

#include <fcntl.h>
#include <sys/stat.h>

using namespace core;

enum : int { kStatusError = 1, kStatusSynced = 8 };	// FavoriteListItem's FAV_STATUS_*

static bool isFile(const std::string& file, struct stat& st) {
	return stat(file.c_str(), &st) == 0 && S_ISREG(st.st_mode);
}

// A copy is current when it has the service's size and time (ms), which a download gives it.
static bool current(const std::string& file, long long size, long long mtime) {
	struct stat st;
	return isFile(file, st) && st.st_size == size && st.st_mtim.tv_sec * 1000LL + st.st_mtim.tv_nsec / 1000000 == mtime;
}

static void fetch(const std::string& id, const std::string& file, long long mtime) {
	if (download("/api/files/content?id=" + id, file) == kOk) {
		timespec times[2] = {{mtime / 1000, (mtime % 1000) * 1000000}, {mtime / 1000, (mtime % 1000) * 1000000}};
		utimensat(AT_FDCWD, file.c_str(), times, 0);
	}
}

// Task 9: sort 0 by name, 1 most recent (the order flag adds nothing). Rows: name, path, size, time,
// nsid, the copy's path ("" when there is none), id, status.
CORE_JNI(void, SyncFavouriteList)(JNIEnv* env, jobject, jobject responder, jobject param, jint sort, jboolean) {
	task(env, responder, param, 9, [sort](JNIEnv* env, jobject& src) {
		json out;
		int rc = api("/api/files/favourites?sort=" + std::to_string(sort), nullptr, out);
		if (rc != kOk || !src)
			return rc;
		std::vector<Row> rows;
		for (const json& it : out["items"]) {
			std::string path = it.value("path", ""), id = std::to_string(it.value("id", 0)), file = prop("downloadPath") + path.substr(1);
			long long size = it.value("size", 0LL), mtime = it.value("mtime", 0LL);
			if (!current(file, size, mtime))
				fetch(id, file, mtime);
			struct stat st;
			rows.push_back({it.value("name", ""), path, std::to_string(size), std::to_string(mtime), std::to_string(it.value("nsid", 0)),
					isFile(file, st) ? file : "", id, std::to_string(current(file, size, mtime) ? kStatusSynced : kStatusError)});
		}
		jmethodID set = env->GetMethodID(env->GetObjectClass(src), "setInfo", "([[Ljava/lang/String;)V");
		if (!check(env))
			env->CallVoidMethod(src, set, jrows(env, rows));
		return rc;
	});
}

// Task 13. The copies stay, as the Files tab's.
CORE_JNI(void, UnmarkFavourite)(JNIEnv* env, jobject, jobject responder, jobject param, jintArray ids) {
	json body = {{"ids", jints(env, ids)}};
	task(env, responder, param, 13, [body](JNIEnv*, jobject&) {
		json out;
		int rc = api("/api/files/unfavourite", body, out);
		if (rc == kOk)
			for (const json& id : body["ids"])
				exec("UPDATE file_cache SET fav = 0 WHERE id = ?", {std::to_string(id.get<int>())});
		return rc;
	});
}
