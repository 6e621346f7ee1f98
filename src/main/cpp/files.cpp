// The file browser's natives: folder listings (from the service, or from the listing cached in MC.db),
// new folders, rename, remove, search, favourites, shareable links and the lists that mark rows,
// thumbnails. Rows are FileListSource's 15 String cells.
#include "core.h"

#include <atomic>
#include <chrono>
#include <filesystem>
#include <memory>
#include <thread>

using namespace core;

enum : int { kNotFound = -15302, kNameTaken = -15420 };

// The rows of each folder listed (parent: the folder's path), and which folders were listed.
static Schema fileCache("CREATE TABLE IF NOT EXISTS file_cache(id INTEGER PRIMARY KEY, parent TEXT NOT NULL, path TEXT NOT NULL, "
		"name TEXT NOT NULL, size INTEGER NOT NULL, mtime INTEGER NOT NULL, folder INTEGER NOT NULL, nsid INTEGER NOT NULL, "
		"mounted_nsid INTEGER NOT NULL, fav INTEGER NOT NULL)");
static Schema listedFolders("CREATE TABLE IF NOT EXISTS listed_folders(path TEXT PRIMARY KEY)");

static const char* kFields = "name, path, size, mtime, folder, nsid, mounted_nsid, id, fav";

// A service item as the cells the cache keeps (kFields).
static Row fields(const json& it) {
	return {it.value("name", ""), it.value("path", ""), std::to_string(it.value("size", 0LL)), std::to_string(it.value("mtime", 0LL)),
			it.value("folder", false) ? "1" : "0", std::to_string(it.value("nsid", 0)), std::to_string(it.value("mountedNsid", 0)),
			std::to_string(it.value("id", 0)), it.value("fav", false) ? "1" : "0"};
}

static std::string parentOf(const std::string& path) {
	size_t slash = path.rfind('/');
	return slash == 0 || slash == std::string::npos ? "/" : path.substr(0, slash);
}

static bool exists(const std::string& file) {
	std::error_code ec;
	return std::filesystem::exists(file, ec);
}

// Thumbnails: the list's icon (DownloadIcon) and the gallery's grid picture.
static std::string thumbPath(const std::string& id, const char* kind) {
	return thumbDir() + id + "." + kind + ".png";
}

// FileListSource's cells: name, path, size, time, type, nsid, mounted nsid, cached path, id, favourite,
// folder listed, icon exists, icon path, grid exists, grid path.
static Row cells(const Row& f) {
	bool folder = f[4] == "1";
	std::string cached = folder ? "" : prop("downloadPath") + f[1].substr(1), icon = thumbPath(f[7], "icon"), grid = thumbPath(f[7], "grid");
	bool listed = folder && !query("SELECT 1 FROM listed_folders WHERE path = ?", {f[1]}).empty();
	return {f[0], f[1], f[2], f[3], folder ? "1" : "0", f[5], f[6], exists(cached) ? cached : "", f[7], f[8] == "1" ? "1" : "",
			listed ? "true" : "false", exists(icon) ? "true" : "false", icon, exists(grid) ? "true" : "false", grid};
}

static void setRows(JNIEnv* env, jobject src, const char* setter, const std::vector<Row>& rows) {
	jmethodID set = env->GetMethodID(env->GetObjectClass(src), setter, "([[Ljava/lang/String;)V");
	if (!check(env))
		env->CallVoidMethod(src, set, jrows(env, rows));
}

static void setLocalOnly(JNIEnv* env, jobject src, bool local) {
	jmethodID set = env->GetMethodID(env->GetObjectClass(src), "SetLocalOnly", "(Z)V");
	if (!check(env))
		env->CallVoidMethod(src, set, (jboolean) local);
}

// Drops path, and what it holds, from the cache.
static void forget(const std::string& path) {
	std::string under = path + "/";
	exec("DELETE FROM file_cache WHERE path = ? OR substr(path, 1, length(?)) = ?", {path, under, under});
	exec("DELETE FROM listed_folders WHERE path = ? OR substr(path, 1, length(?)) = ?", {path, under, under});
}

static void cache(const std::string& parent, const json& item) {
	Row f = fields(item);
	f.insert(f.begin(), parent);
	exec("INSERT OR REPLACE INTO file_cache(parent, name, path, size, mtime, folder, nsid, mounted_nsid, id, fav) "
			"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", f);
}

// The folder's listing from the service into the cache.
static int sync(const std::string& path, int sort) {
	json out;
	int rc = api("/api/files/list", {{"path", path}, {"sort", sort}}, out);
	if (rc != kOk)
		return rc;
	exec("DELETE FROM file_cache WHERE parent = ?", {path});
	for (const json& item : out["items"])
		cache(path, item);
	return exec("INSERT OR REPLACE INTO listed_folders(path) VALUES(?)", {path});
}

static std::vector<Row> cached(const std::string& path, int sort) {
	std::string sql = std::string("SELECT ") + kFields + " FROM file_cache WHERE parent = ? ORDER BY "
			+ (sort == 1 ? "mtime DESC" : "name COLLATE NOCASE");
	std::vector<Row> rows;
	for (const Row& f : query(sql.c_str(), {path}))
		rows.push_back(cells(f));
	return rows;
}

// Task 1: the callers pass (nsid, path, sort 0 by name / 1 most recent[, local only]). The nsid is
// not needed: paths are the account's view. A folder no longer there gives -15302 with the root's rows.
static jint fileList(JNIEnv* env, jobject responder, jobject param, const std::string& path, int sort, bool local) {
	task(env, responder, param, 1, [path, sort, local](JNIEnv* env, jobject& src) {
		std::string shown = path;
		int rc = local ? kOk : sync(path, sort);
		if (rc == kNotFound) {
			forget(path);
			sync(shown = "/", sort);
		} else if (rc != kOk)
			return rc;
		if (src) {
			setRows(env, src, "setInfo", cached(shown, sort));
			setLocalOnly(env, src, local);
		}
		return rc;
	});
	return kOk;
}

CORE_JNI(jint, GetFileList__Ljava_lang_Object_2Ljava_lang_Object_2ILjava_lang_String_2I)
		(JNIEnv* env, jobject, jobject responder, jobject param, jint, jstring path, jint sort) {
	return fileList(env, responder, param, str(env, path), sort, false);
}

CORE_JNI(jint, GetFileList__Ljava_lang_Object_2Ljava_lang_Object_2ILjava_lang_String_2IZ)
		(JNIEnv* env, jobject, jobject responder, jobject param, jint, jstring path, jint sort, jboolean local) {
	return fileList(env, responder, param, str(env, path), sort, local);
}

// GridViewActivity's form; its last flag adds nothing to a listing.
CORE_JNI(jint, GetFileList__Ljava_lang_Object_2Ljava_lang_Object_2ILjava_lang_String_2IZZ)
		(JNIEnv* env, jobject, jobject responder, jobject param, jint, jstring path, jint sort, jboolean local, jboolean) {
	return fileList(env, responder, param, str(env, path), sort, local);
}

// Task 11: the callers pass the query text; rows as GetFileList's, not cached.
CORE_JNI(void, Search)(JNIEnv* env, jobject, jobject responder, jobject param, jstring text, jint, jint sort, jboolean) {
	json body = {{"query", str(env, text)}, {"sort", sort}};
	task(env, responder, param, 11, [body](JNIEnv* env, jobject& src) {
		json out;
		int rc = api("/api/files/search", body, out);
		std::vector<Row> rows;
		if (rc == kOk && src) {
			for (const json& item : out["items"])
				rows.push_back(cells(fields(item)));
			setRows(env, src, "setInfo", rows);
		}
		return rc;
	});
}

// Task 12. The automatic folders (Mobile/Camera Uploads) pass 1 last: one that exists is fine.
static jint createFolder(JNIEnv* env, jobject responder, jobject param, jstring path, jstring name, bool existing) {
	json body = {{"path", str(env, path)}, {"name", str(env, name)}};
	task(env, responder, param, 12, [body, existing](JNIEnv*, jobject&) {
		json out;
		int rc = api("/api/files/folder", body, out);
		if (rc == kOk)
			cache(body["path"], out["item"]);
		return rc == kNameTaken && existing ? kOk : rc;
	});
	return kOk;
}

CORE_JNI(jint, CreateFolder__Ljava_lang_Object_2Ljava_lang_Object_2ILjava_lang_String_2Ljava_lang_String_2)
		(JNIEnv* env, jobject, jobject responder, jobject param, jint, jstring path, jstring name) {
	return createFolder(env, responder, param, path, name, false);
}

CORE_JNI(jint, CreateFolder__Ljava_lang_Object_2Ljava_lang_Object_2ILjava_lang_String_2Ljava_lang_String_2I)
		(JNIEnv* env, jobject, jobject responder, jobject param, jint, jstring path, jstring name, jint automatic) {
	return createFolder(env, responder, param, path, name, automatic == 1);
}

// Task 23.
CORE_JNI(void, Rename)(JNIEnv* env, jobject, jobject responder, jobject param, jint id, jstring name) {
	json body = {{"id", id}, {"name", str(env, name)}};
	task(env, responder, param, 23, [body](JNIEnv*, jobject&) {
		json out;
		int rc = api("/api/files/rename", body, out);
		if (rc == kOk) {
			forget(out.value("oldPath", ""));
			cache(parentOf(out["item"].value("path", "")), out["item"]);
		}
		return rc;
	});
}

// Task 3: the callers pass cloud paths.
CORE_JNI(jint, DeleteItems)(JNIEnv* env, jobject, jobject responder, jobject param, jobjectArray paths) {
	json body = {{"paths", json::array()}};
	for (jsize i = 0; paths && i < env->GetArrayLength(paths); i++)
		body["paths"].push_back(str(env, (jstring) env->GetObjectArrayElement(paths, i)));
	task(env, responder, param, 3, [body](JNIEnv*, jobject&) {
		json out;
		int rc = api("/api/files/delete", body, out);
		if (rc == kOk)
			for (const json& path : body["paths"])
				forget(path);
		return rc;
	});
	return kOk;
}

// Task 4: TaskComplete's obj is how many were marked, as a String.
CORE_JNI(void, MarkFavourite)(JNIEnv* env, jobject, jobject responder, jobject param, jintArray ids) {
	json body = {{"ids", jints(env, ids)}};
	task(env, responder, param, 4, [body](JNIEnv* env, jobject& obj) {
		json out;
		int rc = api("/api/files/favourite", body, out);
		if (rc == kOk)
			for (const json& id : body["ids"])
				exec("UPDATE file_cache SET fav = 1 WHERE id = ?", {std::to_string(id.get<int>())});
		obj = jstr(env, std::to_string(rc == kOk ? out.value("marked", 0) : 0));
		return rc;
	});
}

static void setString(JNIEnv* env, jobject obj, const char* field, const std::string& value) {
	jfieldID id = env->GetFieldID(env->GetObjectClass(obj), field, "Ljava/lang/String;");
	if (!check(env))
		env->SetObjectField(obj, id, jstr(env, value));
}

// Task 24: fills GetShareableLinkObj from the service's link of a path or a link id (fsid).
static void shareableLink(JNIEnv* env, jobject responder, jobject param, const json& body) {
	task(env, responder, param, 24, [body](JNIEnv* env, jobject& link) {
		json out;
		int rc = api("/api/links/get", body, out);
		if (rc != kOk || !link)
			return rc;
		setString(env, link, "shareable_link", out.value("link", ""));
		setString(env, link, "shorten_link", out.value("shortLink", ""));
		setString(env, link, "hash", out.value("hash", ""));
		setString(env, link, "fullpath", out.value("path", ""));
		jfieldID fsId = env->GetFieldID(env->GetObjectClass(link), "fsId", "I");
		if (!check(env))
			env->SetIntField(link, fsId, out.value("fsid", 0));
		return rc;
	});
}

CORE_JNI(void, GetShareableLink__Ljava_lang_Object_2Ljava_lang_Object_2J)(JNIEnv* env, jobject, jobject responder, jobject param, jlong fsid) {
	shareableLink(env, responder, param, {{"fsid", fsid}});
}

CORE_JNI(void, GetShareableLink__Ljava_lang_Object_2Ljava_lang_Object_2Ljava_lang_String_2)
		(JNIEnv* env, jobject, jobject responder, jobject param, jstring path) {
	shareableLink(env, responder, param, {{"path", str(env, path)}});
}

// The service's reply at path; with local, the one last kept in the settings under key.
static int listReply(const char* path, const std::string& key, bool local, json& out) {
	if (local) {
		out = json::parse(setting(key), nullptr, false);
		return kOk;
	}
	int rc = api(path, nullptr, out);
	if (rc == kOk)
		setSetting(key, out.dump());
	return rc;
}

// Task 29: the links, as GetFileList's first 10 cells then the link id (fsid) and the short link.
// The callers' flag means local only. The lists are set (empty) on failure too.
CORE_JNI(void, GetShareableList)(JNIEnv* env, jobject, jobject responder, jobject param, jboolean local) {
	task(env, responder, param, 29, [local](JNIEnv* env, jobject& src) {
		json out;
		int rc = listReply("/api/links", "links_list", local, out);
		std::vector<Row> rows;
		for (const json& item : out.is_object() ? out["links"] : json::array()) {
			Row row = cells(fields(item));
			row.resize(10);
			row.push_back(std::to_string(item.value("fsid", 0)));
			row.push_back(item.value("shortLink", ""));
			rows.push_back(row);
		}
		if (src) {
			setRows(env, src, "setInfo", rows);
			setLocalOnly(env, src, local);
		}
		return rc;
	});
}

// Task 26: shared folders (name, path, space, time, nsid, type) and invitations (folder, inviter,
// message, sharing id, nsid, time). The callers' flag means local only.
CORE_JNI(void, GetSharingList)(JNIEnv* env, jobject, jobject responder, jobject param, jboolean local) {
	task(env, responder, param, 26, [local](JNIEnv* env, jobject& src) {
		json out;
		int rc = listReply("/api/shares", "shares_list", local, out);
		auto rows = [&](const char* list, std::vector<const char*> keys) {
			std::vector<Row> rows;
			for (const json& item : out.is_object() ? out[list] : json::array()) {
				Row row;
				for (const char* key : keys) {
					json v = item.contains(key) ? item[key] : json(0);
					row.push_back(v.is_string() ? v.get<std::string>() : v.dump());
				}
				rows.push_back(row);
			}
			return rows;
		};
		if (src) {
			setRows(env, src, "SetSharedInfo", rows("shared", {"name", "path", "space", "mtime", "nsid", "type"}));
			setRows(env, src, "SetInviteInfo", rows("invites", {"folder", "inviter", "message", "sharingId", "nsid", "time"}));
			setLocalOnly(env, src, local);
		}
		return rc;
	});
}

static std::atomic<long> lastTaskId{0};

// Task 0: the file's thumbnail into the cache; TaskComplete's obj is the returned id as a String, and
// comes only once DownloadIcon has returned it.
CORE_JNI(jlong, DownloadIcon)(JNIEnv* env, jobject, jobject responder, jobject param, jint fileId) {
	long id = ++lastTaskId;
	auto returned = std::make_shared<std::atomic<bool>>(false);
	task(env, responder, param, 0, [id, fileId, returned](JNIEnv* env, jobject& obj) {
		std::string file = thumbPath(std::to_string(fileId), "icon");
		int rc = exists(file) ? kOk : download("/api/files/thumb?size=96&id=" + std::to_string(fileId), file);
		while (!*returned)
			std::this_thread::sleep_for(std::chrono::milliseconds(1));
		obj = jstr(env, std::to_string(id));
		return rc;
	});
	*returned = true;
	return id;
}

CORE_JNI(jstring, GetIconPath)(JNIEnv* env, jobject, jint fileId) {
	std::string file = thumbPath(std::to_string(fileId), "icon");
	return jstr(env, exists(file) ? file : "");
}
