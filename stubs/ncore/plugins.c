/*
 * Stand-in for the native core library (libNCore): plugin managers, plugins and data files.
 * A plugin file is a file named *.nplugin in a directory of a manager's search path (directories
 * separated by ':', not searched below) that holds a module description in the module file form
 * (modules.c); the plugin is named after its module. A data file is a text file whose first line
 * is "NDataFile"; each further line is one record, its name and value as "name=value".
 */
#define _GNU_SOURCE
#include "ncore.h"
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <sys/stat.h>

int NModuleGetNameN(NcObj *h, char **r);

#define CHECK(h, type) do { NC_CHECK_NULL(h); if (!nc_is(h, type)) \
	return nc_error(N_E_ARGUMENT, #h, "%s is not an %s", #h, type); } while (0)
#define IO_ERROR(param, what, name) nc_error(errno == ENOENT || errno == ENOTDIR ? N_E_FILE_NOT_FOUND : N_E_IO, \
	param, "can't %s %s: %s", what, name, strerror(errno))

static int str_value(const char *s, NcObj **r)
{
	*r = s ? nc_value_str(s) : NULL;
	return N_OK;
}

/* Returns a list's objects as a malloc'd array, one reference each. */
static int out_objects(const NcList *l, NcObj ***rarhValues, int *rValueCount)
{
	NC_CHECK_NULL(rarhValues);
	NC_CHECK_NULL(rValueCount);
	*rarhValues = malloc(l->count * sizeof(NcObj *));
	for (int i = 0; i < l->count; i++)
		(*rarhValues)[i] = nc_ref(l->items[i]);
	*rValueCount = l->count;
	return N_OK;
}

/* Fires a one-item add or remove, or a reset (item NULL), of a collection. */
static int fire(const NcList *l, NcObj *h, int action, void *item, int index)
{
	void *items[1] = { item };
	if (!item)
		return nc_fire_collection_changed(l, h, NC_CC_RESET, NULL, -1, 0, NULL, -1, 0);
	return action == NC_CC_ADD ? nc_fire_collection_changed(l, h, action, items, index, 1, NULL, -1, 0)
			: nc_fire_collection_changed(l, h, action, NULL, -1, 0, items, index, 1);
}

/* Plugins and their managers. */

typedef struct NcPlugin {
	NcObj obj;
	char *name, *directory;
	NcObj *module;
	int plugged;
} NcPlugin;

typedef struct NcPluginManager {
	NcObj obj;
	const char *interfaceType;
	const int *versions; /* NVersionRange values */
	int versionCount, allowsUnplug, searched;
	char *searchPath;
	NcList plugins, disabled, pluginsChanged, disabledChanged;
} NcPluginManager;
#define PM(h) ((NcPluginManager *)(h))
#define PL(h) ((NcPlugin *)(h))

/* The stand-in's managers: interface type, versions (from << 16 | to, a version major << 8 | minor). */
static const int filterVersions[] = { 0x0100 << 16 | 0x0102, 0x0200 << 16 | 0x0200 }, deviceVersions[] = { 0x01000100 };
static NcObj *managers[2];
static int making; /* set while NPluginManagerGetInstances makes them */

static void plugin_destroy(NcObj *o)
{
	free(PL(o)->name);
	free(PL(o)->directory);
	nc_unref(PL(o)->module);
}

static int plugin_tostr(NcObj *o, const char *format, char **rValue)
{
	return nc_out_str(rValue, PL(o)->name);
}

static NcPlugin *find_plugin(NcPluginManager *pm, const char *name, int *index)
{
	for (int i = 0; i < pm->plugins.count; i++)
		if (!strcmp(PL(pm->plugins.items[i])->name, name)) {
			*index = i;
			return pm->plugins.items[i];
		}
	*index = -1;
	return NULL;
}

static int is_disabled(NcPluginManager *pm, const char *name)
{
	for (int i = 0; i < pm->disabled.count; i++)
		if (!strcmp(pm->disabled.items[i], name))
			return 1;
	return 0;
}

/* Adds a plugin for a plugin module; a search skips disabled and present names, else they fail. */
static int add_plugin(NcPluginManager *pm, NcObj *module, const char *directory, int search, NcObj **r)
{
	char *name = NULL;
	int i, res = nc_is(module, "NPluginModule") ? NModuleGetNameN(module, &name)
			: nc_error(N_E_ARGUMENT, "hModule", "the module is not a plugin module");
	if (res >= 0 && !name)
		res = nc_error(N_E_ARGUMENT, "hModule", "the module has no name");
	if (res < 0 || (search && (is_disabled(pm, name) || find_plugin(pm, name, &i)))) {
		free(name);
		return res;
	}
	if (find_plugin(pm, name, &i)) {
		res = nc_error(N_E_ARGUMENT, "hModule", "a plugin named %s is already added", name);
		free(name);
		return res;
	}
	NcPlugin *p = PL(nc_new(nc_type("NPlugin")));
	p->name = name;
	p->directory = nc_strdup(directory);
	p->module = nc_ref(module);
	p->obj.owner = &pm->obj;
	nc_list_add(&pm->plugins, p);
	if ((res = fire(&pm->pluginsChanged, &pm->obj, NC_CC_ADD, p, pm->plugins.count - 1)) >= 0 && r)
		*r = nc_ref(&p->obj);
	return res;
}

/* Adds the plugin of each *.nplugin file in the search path's directories, by file name. */
static int search(NcPluginManager *pm)
{
	char *path = nc_strdup(pm->searchPath), *save = NULL;
	int res = N_OK;
	pm->searched = 1;
	for (char *dir = path ? strtok_r(path, ":", &save) : NULL; dir; dir = strtok_r(NULL, ":", &save)) {
		struct dirent **e;
		int n = scandir(dir, &e, NULL, alphasort); /* a missing directory has no plugins */
		for (int i = 0; i < n; i++) {
			size_t len = strlen(e[i]->d_name);
			if (res >= 0 && len > 8 && !strcmp(e[i]->d_name + len - 8, ".nplugin")) {
				char *file = nc_strf("%s/%s", dir, e[i]->d_name);
				NcObj *m = NULL;
				if (nc_module_load(file, 1, &m) >= 0) /* a file that doesn't load is no plugin */
					res = add_plugin(pm, m, dir, 1, NULL);
				nc_unref(m);
				free(file);
			}
			free(e[i]);
		}
		if (n >= 0)
			free(e);
	}
	free(path);
	return res;
}

/* The two managers are made once, by NPluginManagerGetInstances. */
static int manager_init(NcObj *o)
{
	int i = managers[0] ? 1 : 0;
	if (!making)
		return nc_error(N_E_NOT_SUPPORTED, NULL, "plugin managers can't be created");
	PM(o)->interfaceType = i ? "NDevice" : "NFilter";
	PM(o)->versions = i ? deviceVersions : filterVersions;
	PM(o)->versionCount = i ? 1 : 2;
	PM(o)->allowsUnplug = !i;
	return N_OK;
}

NC_API int NPluginManagerGetInstances(NcObj ***rarhValues, int *rValueCount)
{
	making = 1;
	for (int i = 0; i < 2; i++)
		if (!managers[i])
			managers[i] = nc_new(nc_type("NPluginManager"));
	making = 0;
	NcList l = { 2, 2, (void **)managers };
	return out_objects(&l, rarhValues, rValueCount);
}

NC_API int NPluginManagerGetPluginSearchPathN(NcObj *h, char **rhValue)
{
	CHECK(h, "NPluginManager");
	return nc_out_str(rhValue, PM(h)->searchPath);
}

/* A new search path is searched by the next ensurePluginSearchPerformed. */
NC_API int NPluginManagerSetPluginSearchPathN(NcObj *h, const char *hValue)
{
	CHECK(h, "NPluginManager");
	if (hValue && PM(h)->searchPath && !strcmp(hValue, PM(h)->searchPath))
		return N_OK;
	free(PM(h)->searchPath);
	PM(h)->searchPath = nc_strdup(hValue);
	PM(h)->searched = 0;
	return nc_fire_property_changed(h, "PluginSearchPath");
}

NC_API int NPluginManagerGetInterfaceTypeN(NcObj *h, char **rhValue)
{
	CHECK(h, "NPluginManager");
	return nc_out_str(rhValue, PM(h)->interfaceType);
}

/* Without a buffer, the number of ranges; else the number written. */
NC_API int NPluginManagerGetInterfaceVersions(NcObj *h, int *values, int valuesLength)
{
	CHECK(h, "NPluginManager");
	int n = valuesLength < PM(h)->versionCount ? valuesLength : PM(h)->versionCount;
	if (!values)
		return PM(h)->versionCount;
	memcpy(values, PM(h)->versions, n * sizeof(int));
	return n;
}

NC_API int NPluginManagerAllowsUnplug(NcObj *h, int *rValue)
{
	CHECK(h, "NPluginManager");
	NC_CHECK_NULL(rValue);
	*rValue = PM(h)->allowsUnplug;
	return N_OK;
}

NC_API int NPluginManagerEnsurePluginSearchPerformed(NcObj *h)
{
	CHECK(h, "NPluginManager");
	return PM(h)->searched ? N_OK : search(PM(h));
}

/* Sets every plugin's state; unplugging only where the manager allows it. */
static int plug(NcPluginManager *pm, int plugged)
{
	for (int i = 0; i < pm->plugins.count; i++) {
		if (!plugged && PL(pm->plugins.items[i])->plugged && !pm->allowsUnplug)
			return nc_error(N_E_INVALID_OPERATION, NULL, "the %s plugin manager doesn't allow unplugging",
					pm->interfaceType);
		PL(pm->plugins.items[i])->plugged = plugged;
	}
	return N_OK;
}

/* Forgets every plugin (unplugging them) and searches again. */
NC_API int NPluginManagerRefresh(NcObj *h)
{
	CHECK(h, "NPluginManager");
	NcPluginManager *pm = PM(h);
	int res = plug(pm, 0), had = pm->plugins.count;
	if (res < 0)
		return res;
	while (pm->plugins.count)
		nc_unref(nc_list_remove_at(&pm->plugins, pm->plugins.count - 1));
	if (had && (res = fire(&pm->pluginsChanged, h, NC_CC_RESET, NULL, -1)) < 0)
		return res;
	return search(pm);
}

NC_API int NPluginManagerPlugAll(NcObj *h)
{
	CHECK(h, "NPluginManager");
	return plug(PM(h), 1);
}

NC_API int NPluginManagerUnplugAll(NcObj *h)
{
	CHECK(h, "NPluginManager");
	return plug(PM(h), 0);
}

NC_API int NPluginManagerGetPluginCount(NcObj *h, int *rValue)
{
	CHECK(h, "NPluginManager");
	NC_CHECK_NULL(rValue);
	*rValue = PM(h)->plugins.count;
	return N_OK;
}

NC_API int NPluginManagerGetPlugin(NcObj *h, int index, NcObj **rhValue)
{
	CHECK(h, "NPluginManager");
	if (index < 0 || index >= PM(h)->plugins.count)
		return nc_error(N_E_INDEX_OUT_OF_RANGE, "index", "index %d is out of range", index);
	return nc_out_obj(rhValue, PM(h)->plugins.items[index]);
}

NC_API int NPluginManagerGetPlugins(NcObj *h, NcObj ***rarhValues, int *rValueCount)
{
	CHECK(h, "NPluginManager");
	return out_objects(&PM(h)->plugins, rarhValues, rValueCount);
}

/* A missing name gives NULL. */
NC_API int NPluginManagerGetPluginByNameN(NcObj *h, const char *hName, NcObj **rhValue)
{
	int i;
	CHECK(h, "NPluginManager");
	NC_CHECK_NULL(hName);
	return nc_out_obj(rhValue, (NcObj *)find_plugin(PM(h), hName, &i));
}

NC_API int NPluginManagerAddPluginN(NcObj *h, NcObj *hModule, const char *hDirectory, NcObj **rhPlugin)
{
	CHECK(h, "NPluginManager");
	NC_CHECK_NULL(hModule);
	NC_CHECK_NULL(rhPlugin);
	return add_plugin(PM(h), hModule, hDirectory, 0, rhPlugin);
}

/* Any module file, loaded as a plugin module; the plugin's directory is the file's. */
NC_API int NPluginManagerAddPluginFromFileN(NcObj *h, const char *hFileName, NcObj **rhPlugin)
{
	CHECK(h, "NPluginManager");
	NC_CHECK_NULL(rhPlugin);
	NcObj *m = NULL;
	int res = nc_module_load(hFileName, 1, &m);
	if (res >= 0) {
		char *dir = strdup(hFileName), *slash = strrchr(dir, '/');
		if (slash)
			*slash = 0;
		res = add_plugin(PM(h), m, slash ? dir : ".", 0, rhPlugin);
		free(dir);
	}
	nc_unref(m);
	return res;
}

NC_API int NPluginManagerAddPluginsCollectionChanged(NcObj *h, NcCallback *hCallback)
{
	CHECK(h, "NPluginManager");
	return nc_cb_list_add(&PM(h)->pluginsChanged, hCallback);
}

NC_API int NPluginManagerRemovePluginsCollectionChanged(NcObj *h, NcCallback *hCallback)
{
	CHECK(h, "NPluginManager");
	return nc_cb_list_remove(&PM(h)->pluginsChanged, hCallback);
}

/* Disabled plugin names: a list of strings. */

NC_API int NPluginManagerGetDisabledPluginCount(NcObj *h, int *rValue)
{
	CHECK(h, "NPluginManager");
	NC_CHECK_NULL(rValue);
	*rValue = PM(h)->disabled.count;
	return N_OK;
}

NC_API int NPluginManagerGetDisabledPluginN(NcObj *h, int index, char **rhValue)
{
	CHECK(h, "NPluginManager");
	if (index < 0 || index >= PM(h)->disabled.count)
		return nc_error(N_E_INDEX_OUT_OF_RANGE, "index", "index %d is out of range", index);
	return nc_out_str(rhValue, PM(h)->disabled.items[index]);
}

NC_API int NPluginManagerGetDisabledPlugins(NcObj *h, char ***rarhValues, int *rValueCount)
{
	CHECK(h, "NPluginManager");
	NC_CHECK_NULL(rarhValues);
	NC_CHECK_NULL(rValueCount);
	*rarhValues = malloc(PM(h)->disabled.count * sizeof(char *));
	for (int i = 0; i < PM(h)->disabled.count; i++)
		(*rarhValues)[i] = strdup(PM(h)->disabled.items[i]);
	*rValueCount = PM(h)->disabled.count;
	return N_OK;
}

NC_API int NPluginManagerAddDisabledPluginN(NcObj *h, const char *hValue, int *rIndex)
{
	CHECK(h, "NPluginManager");
	NC_CHECK_NULL(hValue);
	NcList *l = &PM(h)->disabled;
	nc_list_add(l, strdup(hValue));
	if (rIndex)
		*rIndex = l->count - 1;
	return fire(&PM(h)->disabledChanged, h, NC_CC_ADD, l->items[l->count - 1], l->count - 1);
}

NC_API int NPluginManagerRemoveDisabledPluginAt(NcObj *h, int index)
{
	CHECK(h, "NPluginManager");
	if (index < 0 || index >= PM(h)->disabled.count)
		return nc_error(N_E_INDEX_OUT_OF_RANGE, "index", "index %d is out of range", index);
	char *name = nc_list_remove_at(&PM(h)->disabled, index);
	int res = fire(&PM(h)->disabledChanged, h, NC_CC_REMOVE, name, index);
	free(name);
	return res;
}

/* Removes the first equal name; rIndex gets its index, or -1 when there is none. */
NC_API int NPluginManagerRemoveDisabledPluginN(NcObj *h, const char *hValue, int *rIndex)
{
	CHECK(h, "NPluginManager");
	NC_CHECK_NULL(hValue);
	NC_CHECK_NULL(rIndex);
	*rIndex = -1;
	for (int i = 0; i < PM(h)->disabled.count; i++)
		if (!strcmp(PM(h)->disabled.items[i], hValue))
			return NPluginManagerRemoveDisabledPluginAt(h, *rIndex = i);
	return N_OK;
}

NC_API int NPluginManagerClearDisabledPlugins(NcObj *h)
{
	CHECK(h, "NPluginManager");
	NcList *l = &PM(h)->disabled;
	if (!l->count)
		return N_OK;
	while (l->count)
		free(nc_list_remove_at(l, l->count - 1));
	return fire(&PM(h)->disabledChanged, h, NC_CC_RESET, NULL, -1);
}

NC_API int NPluginManagerAddDisabledPluginsCollectionChanged(NcObj *h, NcCallback *hCallback)
{
	CHECK(h, "NPluginManager");
	return nc_cb_list_add(&PM(h)->disabledChanged, hCallback);
}

NC_API int NPluginManagerRemoveDisabledPluginsCollectionChanged(NcObj *h, NcCallback *hCallback)
{
	CHECK(h, "NPluginManager");
	return nc_cb_list_remove(&PM(h)->disabledChanged, hCallback);
}

/* Data records, builders, data files and their manager. */

typedef struct NcDataRecord {
	NcObj obj;
	char *s[2]; /* name, value */
} NcDataRecord;

typedef struct NcObjList {
	NcObj obj;
	NcList items; /* builder: its records; manager: its data files; referenced */
} NcObjList;

typedef struct NcDataFile {
	NcObj obj;
	char *fileName;
	int recordCount;
} NcDataFile;
#define DR(h) ((NcDataRecord *)(h))
#define DF(h) ((NcDataFile *)(h))
#define ITEMS(h) (&((NcObjList *)(h))->items)
#define DATA_FILE_HEADER "NDataFile\n"

static NcObj *dataFileManager;

static void record_destroy(NcObj *o)
{
	free(DR(o)->s[0]);
	free(DR(o)->s[1]);
}

static void obj_list_destroy(NcObj *o)
{
	for (int i = 0; i < ITEMS(o)->count; i++)
		nc_unref(ITEMS(o)->items[i]);
	nc_list_free(ITEMS(o));
}

static void data_file_destroy(NcObj *o)
{
	free(DF(o)->fileName);
}

static int data_file_tostr(NcObj *o, const char *format, char **rValue)
{
	return nc_out_str(rValue, DF(o)->fileName);
}

/* A record's name can't hold '=' or a line break, nor its value a line break. */
static int record_set(NcObj *o, int i, NcObj *v)
{
	char *s = NULL;
	int res = nc_value_text(v, &s);
	if (res >= 0 && s && strpbrk(s, i ? "\r\n" : "=\r\n"))
		res = nc_error(N_E_ARGUMENT, "value", "a record %s can't hold \"%s\"", i ? "value" : "name", s);
	if (res < 0 || (s == DR(o)->s[i] || (s && DR(o)->s[i] && !strcmp(s, DR(o)->s[i])))) {
		free(s);
		return res;
	}
	free(DR(o)->s[i]);
	DR(o)->s[i] = s;
	return nc_fire_property_changed(o, i ? "Value" : "Name");
}

static int rg_name(NcObj *o, NcObj **r) { return str_value(DR(o)->s[0], r); }
static int rs_name(NcObj *o, NcObj *v) { return record_set(o, 0, v); }
static int rg_value(NcObj *o, NcObj **r) { return str_value(DR(o)->s[1], r); }
static int rs_value(NcObj *o, NcObj *v) { return record_set(o, 1, v); }

NC_API int NDataRecordCreate(NcObj **rhValue)
{
	NC_CHECK_NULL(rhValue);
	return (*rhValue = nc_new(nc_type("NDataRecord"))) ? N_OK : nc_last_error();
}

NC_API int NDataFileBuilderCreate(NcObj **rhValue)
{
	NC_CHECK_NULL(rhValue);
	return (*rhValue = nc_new(nc_type("NDataFileBuilder"))) ? N_OK : nc_last_error();
}

NC_API int NDataFileBuilderAppendRecord(NcObj *h, NcObj *hRecord)
{
	CHECK(h, "NDataFileBuilder");
	CHECK(hRecord, "NDataRecord");
	nc_list_add(ITEMS(h), nc_ref(hRecord));
	return N_OK;
}

/* Writes the header and each record as it is now. */
NC_API int NDataFileBuilderWriteToFileN(NcObj *h, const char *hValue)
{
	CHECK(h, "NDataFileBuilder");
	NC_CHECK_NULL(hValue);
	FILE *f = fopen(hValue, "w");
	if (!f)
		return IO_ERROR("hValue", "create", hValue);
	fputs(DATA_FILE_HEADER, f);
	for (int i = 0; i < ITEMS(h)->count; i++) {
		NcDataRecord *r = ITEMS(h)->items[i];
		fprintf(f, "%s=%s\n", r->s[0] ? r->s[0] : "", r->s[1] ? r->s[1] : "");
	}
	return fclose(f) ? IO_ERROR("hValue", "write", hValue) : N_OK;
}

/* Counts a data file's records: the missing-file code when it isn't there, the format code when it
 * isn't a data file. */
static int read_data_file(const char *fileName, int *count)
{
	FILE *f = fopen(fileName, "r");
	if (!f)
		return IO_ERROR("fileName", "open", fileName);
	char *line = NULL;
	size_t cap = 0;
	int res = getline(&line, &cap, f) >= 0 && !strcmp(line, DATA_FILE_HEADER) ? N_OK
			: nc_error(N_E_FORMAT, "fileName", "%s is not a data file", fileName);
	for (*count = 0; res >= 0 && getline(&line, &cap, f) >= 0; ++*count)
		if (!strchr(line, '='))
			res = nc_error(N_E_FORMAT, "fileName", "%s: record %d has no '='", fileName, *count + 1);
	free(line);
	fclose(f);
	return res;
}

/* The path that names a data file in the manager: the canonical one when the file exists. */
static char *file_key(const char *fileName)
{
	char *p = realpath(fileName, NULL);
	return p ? p : strdup(fileName);
}

static int find_file(NcObj *h, const char *key)
{
	for (int i = 0; i < ITEMS(h)->count; i++)
		if (!strcmp(DF(ITEMS(h)->items[i])->fileName, key))
			return i;
	return -1;
}

static int add_file(NcObj *h, const char *fileName)
{
	int n = 0, res = read_data_file(fileName, &n);
	char *key = file_key(fileName);
	if (res >= 0 && find_file(h, key) < 0) {
		NcObj *o = nc_new(nc_type("NDataFile"));
		DF(o)->fileName = key;
		DF(o)->recordCount = n;
		o->owner = h;
		nc_list_add(ITEMS(h), o);
	} else
		free(key);
	return res;
}

/* Adds each data file of a directory (and of its subdirectories); other files are skipped. */
static int add_directory(NcObj *h, const char *dir, int sub)
{
	struct dirent **e;
	struct stat st;
	int n = scandir(dir, &e, NULL, alphasort);
	if (n < 0)
		return IO_ERROR("hDirectory", "read", dir);
	for (int i = 0; i < n; i++) {
		char *path = nc_strf("%s/%s", dir, e[i]->d_name);
		if (strcmp(e[i]->d_name, ".") && strcmp(e[i]->d_name, "..") && !stat(path, &st)) {
			if (S_ISDIR(st.st_mode) && sub)
				add_directory(h, path, 1);
			else if (S_ISREG(st.st_mode))
				add_file(h, path);
		}
		free(path);
		free(e[i]);
	}
	free(e);
	return N_OK;
}

NC_API int NDataFileManagerGetInstance(NcObj **rhValue)
{
	if (!dataFileManager && !(dataFileManager = nc_new(nc_type("NDataFileManager"))))
		return nc_last_error();
	return nc_out_obj(rhValue, dataFileManager);
}

NC_API int NDataFileManagerAddFileN(NcObj *h, const char *hValue)
{
	CHECK(h, "NDataFileManager");
	NC_CHECK_NULL(hValue);
	return add_file(h, hValue);
}

NC_API int NDataFileManagerAddFromDirectoryN(NcObj *h, const char *hDirectory, int searchSubDirectories)
{
	CHECK(h, "NDataFileManager");
	NC_CHECK_NULL(hDirectory);
	return add_directory(h, hDirectory, searchSubDirectories);
}

NC_API int NDataFileManagerRemoveFileN(NcObj *h, const char *hValue)
{
	CHECK(h, "NDataFileManager");
	NC_CHECK_NULL(hValue);
	char *key = file_key(hValue);
	int i = find_file(h, key);
	free(key);
	if (i < 0)
		return nc_error(N_E_ARGUMENT, "hValue", "%s is not a data file of the manager", hValue);
	nc_unref(nc_list_remove_at(ITEMS(h), i));
	return N_OK;
}

NC_API int NDataFileManagerClear(NcObj *h)
{
	CHECK(h, "NDataFileManager");
	while (ITEMS(h)->count)
		nc_unref(nc_list_remove_at(ITEMS(h), ITEMS(h)->count - 1));
	return N_OK;
}

NC_API int NDataFileManagerGetAllFiles(NcObj *h, NcObj ***rarhValues, int *rValueCount)
{
	CHECK(h, "NDataFileManager");
	return out_objects(ITEMS(h), rarhValues, rValueCount);
}

/* Member tables and types. */

static int pg_name(NcObj *o, NcObj **r) { return str_value(PL(o)->name, r); }
static int pg_directory(NcObj *o, NcObj **r) { return str_value(PL(o)->directory, r); }
static int pg_module(NcObj *o, NcObj **r) { *r = nc_value_obj(PL(o)->module); return N_OK; }
static int pg_plugged(NcObj *o, NcObj **r) { *r = nc_value_bool(PL(o)->plugged); return N_OK; }
static int mg_path(NcObj *o, NcObj **r) { return str_value(PM(o)->searchPath, r); }
static int mg_interface(NcObj *o, NcObj **r) { return str_value(PM(o)->interfaceType, r); }
static int mg_unplug(NcObj *o, NcObj **r) { *r = nc_value_bool(PM(o)->allowsUnplug); return N_OK; }
static int fg_name(NcObj *o, NcObj **r) { return str_value(DF(o)->fileName, r); }
static int fg_count(NcObj *o, NcObj **r) { *r = nc_value_int(DF(o)->recordCount); return N_OK; }
static int dg_count(NcObj *o, NcObj **r) { *r = nc_value_int(ITEMS(o)->count); return N_OK; }

static int ms_path(NcObj *o, NcObj *v)
{
	char *s = NULL;
	int res = nc_value_text(v, &s);
	res = res < 0 ? res : NPluginManagerSetPluginSearchPathN(o, s);
	free(s);
	return res;
}

#define P(n, t, g, s) { .kind = NC_M_PROPERTY, .name = n, .type = t, .get = g, .set = s }
#define MEMBERS(m) .members = m, .memberCount = sizeof(m) / sizeof(m[0])
static const NcMember pluginMembers[] = { P("Name", "String", pg_name, NULL),
	P("Directory", "String", pg_directory, NULL), P("Module", "NPluginModule", pg_module, NULL),
	P("Plugged", "Boolean", pg_plugged, NULL) };
static const NcMember managerMembers[] = { P("PluginSearchPath", "String", mg_path, ms_path),
	P("InterfaceType", "String", mg_interface, NULL), P("AllowsUnplug", "Boolean", mg_unplug, NULL) };
static const NcMember recordMembers[] = { P("Name", "String", rg_name, rs_name),
	P("Value", "String", rg_value, rs_value) };
static const NcMember dataFileMembers[] = { P("FileName", "String", fg_name, NULL),
	P("RecordCount", "Int32", fg_count, NULL) };
static const NcMember dataFileManagerMembers[] = { P("FileCount", "Int32", dg_count, NULL) };

/* Plugins, managers, records and data files are each only equal to themselves. */
static const NcOps pluginOps = { .destroy = plugin_destroy, .tostr = plugin_tostr, .equals = nc_same };
static const NcOps managerOps = { .init = manager_init, .equals = nc_same };
static const NcOps recordOps = { .destroy = record_destroy, .equals = nc_same };
static const NcOps objListOps = { .destroy = obj_list_destroy, .equals = nc_same };
static const NcOps dataFileOps = { .destroy = data_file_destroy, .tostr = data_file_tostr, .equals = nc_same };

#define OBJ(n, size, ...) { .name = n, .code = NC_OBJECT, .base = "NObject", .objSize = size, .module = "NCore", \
	.traits = NC_TR_PUBLIC | NC_TR_OBJECT | NC_TR_HANDLE | NC_TR_DISPOSABLE | NC_TR_EQUATABLE | NC_TR_COMPARABLE \
	| NC_TR_SEALED, __VA_ARGS__ }
static NcType pluginTypes[] = {
	OBJ("NPluginManager", sizeof(NcPluginManager), .ops = &managerOps, MEMBERS(managerMembers)),
	OBJ("NPlugin", sizeof(NcPlugin), .ops = &pluginOps, MEMBERS(pluginMembers)),
	OBJ("NDataRecord", sizeof(NcDataRecord), .ops = &recordOps, MEMBERS(recordMembers)),
	OBJ("NDataFileBuilder", sizeof(NcObjList), .ops = &objListOps),
	OBJ("NDataFile", sizeof(NcDataFile), .ops = &dataFileOps, MEMBERS(dataFileMembers)),
	OBJ("NDataFileManager", sizeof(NcObjList), .ops = &objListOps, MEMBERS(dataFileManagerMembers)),
};

__attribute__((constructor)) static void register_plugin_types(void)
{
	nc_register_types(pluginTypes, sizeof(pluginTypes) / sizeof(pluginTypes[0]));
}

NC_TYPE_OF(NPluginManagerTypeOf, "NPluginManager")
NC_TYPE_OF(NPluginTypeOf, "NPlugin")
NC_TYPE_OF(NDataRecordTypeOf, "NDataRecord")
NC_TYPE_OF(NDataFileBuilderTypeOf, "NDataFileBuilder")
NC_TYPE_OF(NDataFileTypeOf, "NDataFile")
NC_TYPE_OF(NDataFileManagerTypeOf, "NDataFileManager")
