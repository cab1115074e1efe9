/*
 * Stand-in for the native core library (libNCore): modules. The stand-in's own module "NCore"
 * defines every registered type. A module file (and a saved module) is UTF-8 text, one `key=value`
 * a line: Name, Title, Product, Company, Copyright, Id, NativeId, Version (1 to 4 parts as
 * major.minor.build.revision), Options (the NModuleOptions bits) and Dependences (names of loaded
 * modules separated by commas); empty lines and lines starting with # are skipped, Name is
 * required. Options with the Plugin bit make an NPluginModule.
 */
#define _GNU_SOURCE
#include "ncore.h"
#include <dlfcn.h>
#include <errno.h>
#include <stdio.h>

int NTypeCreateInstance(NcObj *hType, int attributes, NcObj **rhValue);

int nc_value_text(NcObj *v, char **r)
{
	*r = NULL;
	return v ? nc_value_convert(v, nc_type("String"), 0, NULL, r, sizeof(*r)) : N_OK;
}

/* Property names and file keys: the strings, then the numbers. */
static const char *const props[] = { "Name", "Title", "Product", "Company", "Copyright", "Id", "NativeId",
	"VersionMajor", "VersionMinor", "VersionBuild", "VersionRevision", "Options" };
enum { F_NAME, F_NATIVE_ID = 6, F_FILE, N_VERSION = 0, N_OPTIONS = 4 };
#define OPTION_BITS 0x7

typedef struct NcModule {
	NcObj obj;
	char *s[F_FILE + 1];
	int n[N_OPTIONS + 1];
	int loaded; /* loaded modules can't be changed */
	NcList deps;
} NcModule;
#define M(h) ((NcModule *)(h))
#define CHECK_MODULE(h) do { NC_CHECK_NULL(h); if (!nc_is(h, "NModule")) \
	return nc_error(N_E_ARGUMENT, #h, "%s is not a module", #h); } while (0)

static NcList loadedModules; /* NcModule*, referenced; the first is the core module */

static NcObj *core_module(void)
{
	if (!loadedModules.count) {
		NcModule *m = M(nc_new(nc_type("NModule")));
		Dl_info di;
		const char *s[] = { "NCore", "NCore stand-in", "pelnenor", "pelnenor", "", "NCore", "libNCore" };
		for (int i = 0; i <= F_NATIVE_ID; i++)
			m->s[i] = strdup(s[i]);
		if (dladdr((void *)core_module, &di))
			m->s[F_FILE] = nc_strdup(di.dli_fname);
		m->n[N_VERSION] = 1;
		m->n[N_OPTIONS] = 0x2; /* Unicode */
		m->loaded = 1;
		nc_list_add(&loadedModules, m);
	}
	return loadedModules.items[0];
}

static NcObj *find_loaded(int field, const char *s)
{
	core_module();
	for (int i = 0; s && i < loadedModules.count; i++)
		if (M(loadedModules.items[i])->s[field] && !strcmp(M(loadedModules.items[i])->s[field], s))
			return loadedModules.items[i];
	return NULL;
}

static void module_destroy(NcObj *o)
{
	for (int i = 0; i <= F_FILE; i++)
		free(M(o)->s[i]);
	for (int i = 0; i < M(o)->deps.count; i++)
		nc_unref(M(o)->deps.items[i]);
	nc_list_free(&M(o)->deps);
}

static void put(NcBytes *out, char *s)
{
	nc_bytes_add(out, s, strlen(s));
	free(s);
}

/* Saving writes the module file form. */
static int module_save(NcObj *o, NcBytes *out)
{
	NcModule *m = M(o);
	for (int i = 0; i < F_FILE; i++)
		if (m->s[i])
			put(out, nc_strf("%s=%s\n", props[i], m->s[i]));
	put(out, nc_strf("Version=%d.%d.%d.%d\nOptions=%d\n", m->n[0], m->n[1], m->n[2], m->n[3], m->n[4]));
	for (int i = 0; i < m->deps.count; i++)
		put(out, nc_strf("%s%s%s", i ? "," : "Dependences=", M(m->deps.items[i])->s[F_NAME],
				i == m->deps.count - 1 ? "\n" : ""));
	return N_OK;
}

static int defined(NcObj *m, const NcType *t)
{
	return m == core_module(); /* every type is the stand-in's own */
}

int nc_module_of(const NcType *t, NcObj **r)
{
	return nc_out_obj(r, core_module());
}

/* Accessors, shared by the exported functions and the member table. */

static int set_str(NcObj *h, int f, const char *v)
{
	CHECK_MODULE(h);
	if (M(h)->loaded)
		return nc_error(N_E_INVALID_OPERATION, NULL, "module %s is loaded and can't be changed", M(h)->s[F_NAME]);
	if (v == M(h)->s[f] || (v && M(h)->s[f] && !strcmp(v, M(h)->s[f])))
		return N_OK;
	free(M(h)->s[f]);
	M(h)->s[f] = nc_strdup(v);
	return nc_fire_property_changed(h, props[f]);
}

static int set_int(NcObj *h, int i, int v)
{
	CHECK_MODULE(h);
	if (M(h)->loaded)
		return nc_error(N_E_INVALID_OPERATION, NULL, "module %s is loaded and can't be changed", M(h)->s[F_NAME]);
	if (i == N_OPTIONS && (v & ~OPTION_BITS))
		return nc_error(N_E_ARGUMENT, "value", "unknown module options 0x%x", v);
	if (M(h)->n[i] == v)
		return N_OK;
	M(h)->n[i] = v;
	return nc_fire_property_changed(h, props[F_FILE + i]);
}

static int get_str(NcObj *h, int f, char **r)
{
	CHECK_MODULE(h);
	return nc_out_str(r, M(h)->s[f]);
}

static int get_int(NcObj *h, int i, int *r)
{
	CHECK_MODULE(h);
	NC_CHECK_NULL(r);
	*r = M(h)->n[i];
	return N_OK;
}

#define STR(Get, Set, f) NC_API int Get(NcObj *h, char **r) { return get_str(h, f, r); } \
	NC_API int Set(NcObj *h, const char *v) { return set_str(h, f, v); } \
	static int mg_##f(NcObj *o, NcObj **r) { *r = M(o)->s[f] ? nc_value_str(M(o)->s[f]) : NULL; return N_OK; } \
	static int ms_##f(NcObj *o, NcObj *v) { char *s = NULL; int e = nc_value_text(v, &s); \
		e = e < 0 ? e : set_str(o, f, s); free(s); return e; }
#define INT(Get, Set, i) NC_API int Get(NcObj *h, int *r) { return get_int(h, i, r); } \
	NC_API int Set(NcObj *h, int v) { return set_int(h, i, v); } \
	static int mgi_##i(NcObj *o, NcObj **r) { *r = i == N_OPTIONS ? nc_value_new(nc_type("NModuleOptions"), \
		&M(o)->n[i], 4, 0) : nc_value_int(M(o)->n[i]); return N_OK; } \
	static int msi_##i(NcObj *o, NcObj *v) { int n = 0, e = v ? nc_value_convert(v, nc_type("Int32"), 0, NULL, \
		&n, 4) : N_OK; return e < 0 ? e : set_int(o, i, n); } /* null (reset) is 0 */

STR(NModuleGetNameN, NModuleSetNameN, 0)
STR(NModuleGetTitleN, NModuleSetTitleN, 1)
STR(NModuleGetProductN, NModuleSetProductN, 2)
STR(NModuleGetCompanyN, NModuleSetCompanyN, 3)
STR(NModuleGetCopyrightN, NModuleSetCopyrightN, 4)
STR(NModuleGetId, NModuleSetIdN, 5)
STR(NModuleGetNativeId, NModuleSetNativeIdN, 6)
INT(NModuleGetVersionMajor, NModuleSetVersionMajor, 0)
INT(NModuleGetVersionMinor, NModuleSetVersionMinor, 1)
INT(NModuleGetVersionBuild, NModuleSetVersionBuild, 2)
INT(NModuleGetVersionRevision, NModuleSetVersionRevision, 3)
INT(NModuleGetOptions, NModuleSetOptions, 4)

NC_API int NModuleGetFileName(NcObj *h, char **r)
{
	return get_str(h, F_FILE, r);
}

static int mg_file(NcObj *o, NcObj **r)
{
	*r = M(o)->s[F_FILE] ? nc_value_str(M(o)->s[F_FILE]) : NULL;
	return N_OK;
}

/* Nothing is ever activated. */
NC_API int NModuleGetActivatedN(NcObj *h, char **r)
{
	CHECK_MODULE(h);
	return nc_out_str(r, "");
}

static int mg_activated(NcObj *o, NcObj **r)
{
	*r = nc_value_str("");
	return N_OK;
}

#define P(n, t, f) { .kind = NC_M_PROPERTY, .name = n, .type = t, .get = mg_##f, .set = ms_##f }
#define PI(n, t, i) { .kind = NC_M_PROPERTY, .name = n, .type = t, .get = mgi_##i, .set = msi_##i }
#define RO(n, t, g) { .kind = NC_M_PROPERTY, .name = n, .type = t, .get = g }
static const NcMember moduleMembers[] = {
	P("Name", "String", 0), P("Title", "String", 1), P("Product", "String", 2), P("Company", "String", 3),
	P("Copyright", "String", 4), P("Id", "String", 5), P("NativeId", "String", 6),
	PI("VersionMajor", "Int32", 0), PI("VersionMinor", "Int32", 1), PI("VersionBuild", "Int32", 2),
	PI("VersionRevision", "Int32", 3), PI("Options", "NModuleOptions", 4),
	RO("FileName", "String", mg_file), RO("Activated", "String", mg_activated),
};
/* Each module is itself only (not equal to another with the same description). */
static const NcOps moduleOps = { .destroy = module_destroy, .save = module_save, .equals = nc_same };

#define OBJ(n, b, size, ...) { .name = n, .code = NC_OBJECT, .base = b, .objSize = size, .module = "NCore", \
	.traits = NC_TR_PUBLIC | NC_TR_OBJECT | NC_TR_HANDLE | NC_TR_DISPOSABLE | NC_TR_EQUATABLE | NC_TR_COMPARABLE, \
	__VA_ARGS__ }
static NcType moduleTypes[] = {
	OBJ("NModule", "NObject", sizeof(NcModule), .ops = &moduleOps, .members = moduleMembers,
			.memberCount = sizeof(moduleMembers) / sizeof(moduleMembers[0])),
	OBJ("NPluginModule", "NModule", sizeof(NcModule)),
};

__attribute__((constructor)) static void register_module_types(void)
{
	nc_register_types(moduleTypes, sizeof(moduleTypes) / sizeof(moduleTypes[0]));
}

NC_TYPE_OF(NModuleTypeOf, "NModule")
NC_TYPE_OF(NPluginModuleTypeOf, "NPluginModule")

NC_API int NModuleCreate(NcObj **rhModule)
{
	NC_CHECK_NULL(rhModule);
	return (*rhModule = nc_new(nc_type("NModule"))) ? N_OK : nc_last_error();
}

NC_API int NModuleGetLoadedModules(NcObj ***rarhValues, int *rValueCount)
{
	NC_CHECK_NULL(rarhValues);
	NC_CHECK_NULL(rValueCount);
	core_module();
	*rarhValues = malloc(loadedModules.count * sizeof(NcObj *));
	for (int i = 0; i < loadedModules.count; i++)
		(*rarhValues)[i] = nc_ref(loadedModules.items[i]);
	*rValueCount = loadedModules.count;
	return N_OK;
}

/* Reads a version "major[.minor[.build[.revision]]]". */
static int parse_version(const char *p, int *n)
{
	for (int i = 0; i < 4; i++) {
		char *e;
		n[i] = (int)strtol(p, &e, 10);
		if (e == p || (*e && *e != '.') || (*e == '.' && i == 3))
			return -1;
		if (!*e)
			return 0;
		p = e + 1;
	}
	return -1;
}

/* Parses one line into m; a negative code on a malformed line. */
static int parse_line(NcModule *m, char *line, const char *fileName, int lineNo)
{
	char *v = strchr(line, '='), *e;
	if (!*line || *line == '#')
		return N_OK;
	if (v)
		*v++ = 0;
	for (int i = 0; v && i <= F_NATIVE_ID; i++)
		if (!strcmp(line, props[i])) {
			free(m->s[i]);
			m->s[i] = strdup(v);
			return N_OK;
		}
	if (v && !strcmp(line, "Version") && !parse_version(v, m->n))
		return N_OK;
	if (v && !strcmp(line, "Options") && (m->n[N_OPTIONS] = (int)strtol(v, &e, 0), e != v && !*e
			&& !(m->n[N_OPTIONS] & ~OPTION_BITS)))
		return N_OK;
	if (v && !strcmp(line, "Dependences")) {
		for (char *name = strtok(v, ","); name; name = strtok(NULL, ",")) {
			NcObj *d = find_loaded(F_NAME, name);
			if (!d)
				return nc_error(N_E_INVALID_OPERATION, NULL, "%s: dependence %s is not loaded", fileName, name);
			nc_list_add(&m->deps, nc_ref(d));
		}
		return N_OK;
	}
	return nc_error(N_E_FORMAT, "fileName", "%s:%d: malformed module line \"%s%s%s\"", fileName, lineNo, line,
			v ? "=" : "", v ? v : "");
}

/* Loads a module file (once: a loaded file gives its module again); plugin makes it a plugin module. */
int nc_module_load(const char *fileName, int plugin, NcObj **r)
{
	NC_CHECK_NULL(fileName);
	NC_CHECK_NULL(r);
	NcObj *o = find_loaded(F_FILE, fileName);
	if (o && plugin && !nc_is(o, "NPluginModule"))
		return nc_error(N_E_FORMAT, "fileName", "%s is loaded as a module that is not a plugin", fileName);
	if (o)
		return nc_out_obj(r, o);
	FILE *f = fopen(fileName, "r");
	if (!f)
		return nc_error(errno == ENOENT || errno == ENOTDIR ? N_E_FILE_NOT_FOUND : N_E_IO, "fileName",
				"can't open %s: %s", fileName, strerror(errno));
	NcModule m = { .s = { NULL } };
	char *line = NULL;
	size_t cap = 0;
	ssize_t len;
	int res = N_OK;
	for (int lineNo = 1; res >= 0 && (len = getline(&line, &cap, f)) >= 0; lineNo++) {
		while (len && (line[len - 1] == '\n' || line[len - 1] == '\r'))
			line[--len] = 0;
		res = parse_line(&m, line, fileName, lineNo);
	}
	free(line);
	fclose(f);
	if (res >= 0 && !m.s[F_NAME])
		res = nc_error(N_E_FORMAT, "fileName", "%s names no module", fileName);
	if (plugin)
		m.n[N_OPTIONS] |= 0x4;
	if (res >= 0 && !(o = nc_new(nc_type(m.n[N_OPTIONS] & 0x4 ? "NPluginModule" : "NModule"))))
		res = nc_last_error();
	if (res < 0) {
		module_destroy(&m.obj);
		return res;
	}
	m.obj = *o;
	*M(o) = m;
	M(o)->s[F_FILE] = strdup(fileName);
	M(o)->loaded = 1;
	nc_list_add(&loadedModules, o);
	return nc_out_obj(r, o);
}

NC_API int NModuleLoadFromFileN(const char *fileName, NcObj **rhModule)
{
	return nc_module_load(fileName, 0, rhModule);
}

/* A module is ready when it has a name; unless lazy, its dependences must be ready too. */
NC_API int NModuleCheckInit(NcObj *h, int lazy)
{
	CHECK_MODULE(h);
	if (!M(h)->s[F_NAME])
		return nc_error(N_E_INVALID_OPERATION, NULL, "the module has no name");
	for (int i = 0, r; !lazy && i < M(h)->deps.count; i++)
		if ((r = NModuleCheckInit(M(h)->deps.items[i], 0)) < 0)
			return r;
	return N_OK;
}

/* Without a buffer, the number of dependences; else the number written, one reference each. */
NC_API int NModuleGetDependences(NcObj *h, NcObj **values, int valuesLength)
{
	CHECK_MODULE(h);
	if (!values)
		return M(h)->deps.count;
	int n = valuesLength < M(h)->deps.count ? valuesLength : M(h)->deps.count;
	for (int i = 0; i < n; i++)
		values[i] = nc_ref(M(h)->deps.items[i]);
	return n;
}

NC_API int NModuleGetDefinedTypeCount(NcObj *h, int *rValue)
{
	CHECK_MODULE(h);
	NC_CHECK_NULL(rValue);
	*rValue = 0;
	for (int i = 0; i < nc_type_count(); i++)
		*rValue += defined(h, nc_type_at(i));
	return N_OK;
}

NC_API int NModuleGetDefinedType(NcObj *h, int index, NcObj **rhValue)
{
	CHECK_MODULE(h);
	NC_CHECK_NULL(rhValue);
	for (int i = 0, k = 0; i < nc_type_count(); i++)
		if (defined(h, nc_type_at(i)) && k++ == index)
			return nc_out_obj(rhValue, &nc_type_at(i)->obj);
	return nc_error(N_E_INDEX_OUT_OF_RANGE, "index", "index %d is out of range", index);
}

NC_API int NModuleGetDefinedTypes(NcObj *h, NcObj ***rarhValues, int *rValueCount)
{
	int r = NModuleGetDefinedTypeCount(h, rValueCount);
	NC_CHECK_NULL(rarhValues);
	if (r < 0)
		return r;
	*rarhValues = malloc(*rValueCount * sizeof(NcObj *));
	for (int i = 0; i < *rValueCount; i++)
		NModuleGetDefinedType(h, i, *rarhValues + i);
	return N_OK;
}

static NcType *defined_type(NcObj *h, const char *name)
{
	NcType *t = nc_type(name);
	return t && defined(h, t) ? t : NULL;
}

NC_API int NModuleGetTypeWithNameN(NcObj *h, const char *name, int mustExist, NcObj **rhValue)
{
	CHECK_MODULE(h);
	NC_CHECK_NULL(name);
	NC_CHECK_NULL(rhValue);
	NcType *t = defined_type(h, name);
	if (!t && mustExist)
		return nc_error(N_E_ARGUMENT, "name", "module %s defines no type %s", M(h)->s[F_NAME], name);
	return nc_out_obj(rhValue, t ? &t->obj : NULL);
}

NC_API int NModuleCreateInstanceN(NcObj *h, const char *name, int attributes, NcObj **rhValue)
{
	CHECK_MODULE(h);
	NC_CHECK_NULL(name);
	NcType *t = defined_type(h, name);
	if (!t)
		return nc_error(N_E_ARGUMENT, "name", "module %s defines no type %s", M(h)->s[F_NAME], name);
	return NTypeCreateInstance(&t->obj, attributes, rhValue);
}
