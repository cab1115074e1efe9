/*
 * Stand-in for the native core library (libNCore), which can't be had here. This header is the
 * stand-in's shared object model: handles, reference counts, the type table, errors, strings,
 * callbacks and the helpers that the areas (values, property bags, members, files, modules,
 * plugins) share. Every exported function returns a result code: 0 or more is success, a
 * negative code is an error that is also stored as the calling thread's last error.
 */
#ifndef NCORE_H
#define NCORE_H

#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define NC_API __attribute__((visibility("default")))

/* Result codes, as lang/RuntimeErrorCreator.java and lang/NResult.java map them. */
enum {
	N_OK = 0,
	N_E_ARGUMENT_NULL = -3,
	N_E_OUT_OF_MEMORY = -4,
	N_E_NOT_SUPPORTED = -6,
	N_E_INVALID_OPERATION = -7,
	N_E_OVERFLOW = -8,
	N_E_INDEX_OUT_OF_RANGE = -9,
	N_E_ARGUMENT = -10,
	N_E_FORMAT = -13,
	N_E_INVALID_CAST = -18,
	N_E_IO = -19,
	N_E_FILE_NOT_FOUND = -20
};

/* Type codes (lang/NTypeCode.java uses the same numbers). */
enum {
	NC_OBJECT = 1, NC_VALUE, NC_ARRAY, NC_BYTE, NC_SBYTE, NC_UINT_16, NC_INT_16, NC_UINT_32, NC_INT_32,
	NC_UINT_64, NC_INT_64, NC_SINGLE, NC_DOUBLE, NC_BOOLEAN, NC_SIZE_TYPE, NC_SSIZE_TYPE, NC_POINTER,
	NC_RESULT, NC_ACHAR, NC_WCHAR, NC_STRING, NC_TIME_SPAN, NC_DATE_TIME, NC_GUID, NC_URATIONAL,
	NC_RATIONAL, NC_COMPLEX
};

/* Attribute bits (lang/NAttribute.java uses the same bits). */
enum { NC_A_PROMOTE_VALUE = 0x1, NC_A_SIGN_NEUTRAL = 0x2, NC_A_NULLABLE = 0x4, NC_A_ARRAY = 0x8 };

/* Traits of a type, one bit per NTypeIs... predicate. */
enum {
	NC_TR_BASIC = 0x1, NC_TR_PRIMITIVE = 0x2, NC_TR_ENUM = 0x4, NC_TR_STRUCT = 0x8,
	NC_TR_CALLBACK = 0x10, NC_TR_HANDLE = 0x20, NC_TR_OBJECT = 0x40, NC_TR_DISPOSABLE = 0x80,
	NC_TR_PUBLIC = 0x100, NC_TR_STATIC = 0x200, NC_TR_SEALED = 0x400, NC_TR_ABSTRACT = 0x800,
	NC_TR_DEPRECATED = 0x1000, NC_TR_EQUATABLE = 0x2000, NC_TR_COMPARABLE = 0x4000,
	NC_TR_PARSABLE = 0x8000, NC_TR_SIGN_NEUTRAL = 0x10000, NC_TR_FLAGS_ENUM = 0x20000,
	NC_TR_CLONEABLE = 0x40000, NC_TR_SERIALIZABLE = 0x80000, NC_TR_MEMORY_SERIALIZABLE = 0x100000
};

typedef struct NcType NcType;
typedef struct NcObj NcObj;
typedef struct NcMember NcMember;

/* A growable vector of pointers. */
typedef struct NcList {
	int count, cap;
	void **items;
} NcList;

void nc_list_add(NcList *l, void *item);
void nc_list_insert(NcList *l, int index, void *item);
void *nc_list_remove_at(NcList *l, int index);
void nc_list_free(NcList *l); /* frees the item table only */

/* A growable byte buffer (saving, files, formatting). */
typedef struct NcBytes {
	unsigned char *data;
	size_t len, cap;
} NcBytes;

void nc_bytes_add(NcBytes *b, const void *data, size_t size);
void nc_bytes_free(NcBytes *b);

/* A native callback (HNCallback): a function pointer and the parameter it is called with. */
typedef struct NcCallback {
	int refs;
	void *fn;
	void *param;
	int (*freeParam)(void *ptr, void *param); /* called with (param, NULL) when the last reference goes */
} NcCallback;

NcCallback *nc_cb_ref(NcCallback *cb);
void nc_cb_unref(NcCallback *cb);
int nc_cb_equals(const NcCallback *a, const NcCallback *b); /* same function and same parameter */
/* Adds to or removes from a listener list (NcCallback*), holding one reference per entry. */
int nc_cb_list_add(NcList *l, NcCallback *cb);
int nc_cb_list_remove(NcList *l, NcCallback *cb); /* N_E_ARGUMENT when not registered */

/* Signatures the stand-in calls its callbacks with; a nonzero result is returned as the error. */
typedef int (*NcObjectCallbackFn)(NcObj *hObject, void *pParam);
typedef int (*NcPropertyChangedFn)(NcObj *hObject, char *hPropertyName, void *pParam);
typedef int (*NcCollectionChangedFn)(NcObj *hObject, int action, void *arNewItems, int newIndex, int newCount,
		void *arOldItems, int oldIndex, int oldCount, void *pParam);
typedef int (*NcPointerFreeFn)(void *ptr, void *pParam);
typedef int (*NcPointerGetHashCodeFn)(void *ptr, int *rValue, void *pParam);
typedef int (*NcPointerEqualsFn)(void *ptr, void *other, int *rResult, void *pParam);

/* Collection change actions passed to NcCollectionChangedFn. */
enum { NC_CC_ADD = 0, NC_CC_REMOVE = 1, NC_CC_REPLACE = 2, NC_CC_RESET = 3 };
/* Calls each callback of the list in registration order; stops at the first error. */
int nc_fire_collection_changed(const NcList *l, NcObj *hObject, int action, void *arNewItems, int newIndex,
		int newCount, void *arOldItems, int oldIndex, int oldCount);

/* Members of a type (reflection, and get/set/invoke by name). A property with neither get nor set
 * lives in the object's generic property store. */
enum { NC_M_PROPERTY = 1, NC_M_METHOD, NC_M_CONSTRUCTOR, NC_M_EVENT, NC_M_CONSTANT, NC_M_ENUM_CONSTANT,
	NC_M_FIELD, NC_M_PART };
typedef int (*NcGetFn)(NcObj *o, NcObj **rValue);   /* a referenced value object */
typedef int (*NcSetFn)(NcObj *o, NcObj *value);
typedef int (*NcInvokeFn)(NcObj *o, NcObj **args, int argc, NcObj **rResult); /* args: value objects */
struct NcMember {
	int kind;
	const char *name;
	const char *type;          /* value type name: property, field or constant type; method return type or NULL */
	NcGetFn get;
	NcSetFn set;
	const char *defaultValue;  /* text parsed to type by reset; NULL: no default */
	NcInvokeFn invoke;
	const char *params;        /* methods and constructors: "name:Type,name:Type" */
	long long value;           /* constants and enum constants */
	const char *partType;      /* parts: the part's info type name */
};

/* Behaviour of a type's instances. A NULL entry is inherited from the base type. */
typedef struct NcOps {
	int (*init)(NcObj *o);                               /* after allocation (zeroed) */
	void (*destroy)(NcObj *o);                           /* frees the contents, not the object */
	int (*clone)(NcObj *o, NcObj **rClone);
	int (*equals)(NcObj *a, NcObj *b, int *rResult);
	int (*compare)(NcObj *a, NcObj *b, int *rResult);
	int (*hash)(NcObj *o, int *rValue);
	int (*tostr)(NcObj *o, const char *format, char **rValue); /* malloc'd UTF-8 */
	int (*reset)(NcObj *o);
	int (*save)(NcObj *o, NcBytes *out);                 /* appends the object's own state */
} NcOps;

/* Every native object (every handle) starts with this header. */
struct NcObj {
	const NcType *type;
	int refs;          /* < 0 for static objects (types), which are never freed */
	int flags;         /* NObjectGetFlags / NObjectSetFlags */
	NcObj *owner;      /* borrowed */
	NcList props;      /* NcProp*: the generic property store */
	NcList changed;    /* NcCallback*: property-changed listeners */
	NcList handlers;   /* NcHandler*: named-event handlers */
};

typedef struct NcProp {
	char *name;
	NcObj *value; /* a value object (NValue), referenced; NULL for a null value */
} NcProp;

typedef struct NcHandler {
	char *event;
	NcObj *handler; /* a callback value (NValueCreateFromCallback), referenced */
} NcHandler;

/* One entry of the type table. A type is an object too: its handle is &type->obj. */
struct NcType {
	NcObj obj;
	const char *name;
	int code;                  /* NC_OBJECT ... NC_COMPLEX; a derived value type has its underlying code */
	const char *base;          /* name of the base type, NULL for the root "NObject" and the basic types */
	size_t valueSize;          /* size of one value of this type, 0 for objects */
	unsigned traits;           /* NC_TR_* */
	int attributes;            /* NTypeGetAttributes */
	const char *ownerType, *enumAlternative, *useInstead; /* names or NULL */
	size_t objSize;            /* instance size for creation; 0 = can't be created */
	const NcOps *ops;
	const NcMember *members;   /* reflection: properties, methods, events, constants, parts... */
	int memberCount;
	const char *module;        /* name of the module that defines the type */
};

/* Registers a table of types; each area calls it from a constructor function. */
void nc_register_types(NcType *types, int count);
NcType *nc_type(const char *name);          /* NULL if unknown */
NcType *nc_type_code(int code);              /* the basic type of a code, NULL if none */
const NcType *nc_base(const NcType *t);      /* NULL for a root */
int nc_is_subclass(const NcType *t, const NcType *base); /* t == base or derives from it */
int nc_type_count(void);
NcType *nc_type_at(int index);
const void *nc_op(const NcType *t, size_t offset); /* NC_OP(t, save) finds the inherited op */
#define NC_OP(t, f) ((__typeof__(((NcOps *)0)->f))nc_op((t), offsetof(NcOps, f)))
/* Writes a type handle to rhValue (types are static, so no reference is counted). */
int nc_type_of(const char *name, NcObj **rhValue);
#define NC_TYPE_OF(fn, typeName) NC_API int fn(NcObj **rhValue) { return nc_type_of(typeName, rhValue); }

/* Objects. */
/* refs = 1, runs init ops root first; NULL and last error on failure (then the destroy ops run on
 * the partly set up object, so they must accept zeroed contents). */
NcObj *nc_new(const NcType *t);
NcObj *nc_ref(NcObj *o);        /* NULL-safe */
void nc_unref(NcObj *o);        /* NULL-safe; frees on the last reference */
int nc_is(const NcObj *o, const char *typeName); /* o is an instance of the type or a subtype */
/* Sets *r to o with one reference for the caller (a NULL o gives NULL). */
int nc_out_obj(NcObj **r, NcObj *o);
int nc_equals(NcObj *a, NcObj *b, int *rResult); /* NULL-safe: a's equals op */
int nc_same(NcObj *a, NcObj *b, int *rResult); /* an equals op: equal only to itself */

/* Errors: stores the calling thread's last error and returns code. */
int nc_error(int code, const char *param, const char *format, ...) __attribute__((format(printf, 3, 4)));
int nc_last_error(void); /* the calling thread's last error code (0 if none) */
#define NC_CHECK_NULL(p) do { if (!(p)) return nc_error(N_E_ARGUMENT_NULL, #p, "%s is null", #p); } while (0)

/* Strings (HNString): NUL-terminated UTF-8, malloc'd, freed by NFree. */
char *nc_strdup(const char *s); /* NULL-safe */
int nc_out_str(char **r, const char *s); /* copies s (NULL gives NULL) */
char *nc_strf(const char *format, ...) __attribute__((format(printf, 1, 2)));

/* Generic property store and events of any object. */
NcProp *nc_prop_find(NcObj *o, const char *name);
int nc_prop_set(NcObj *o, const char *name, NcObj *value); /* references value, fires property-changed if it differs */
int nc_fire_property_changed(NcObj *o, const char *name);
int nc_fire_event(NcObj *o, const char *event); /* calls the handlers of a named event */

/* Values (values.c). A value object holds a typed copy of its data. */
NcObj *nc_value_new(const NcType *t, const void *data, size_t size, int attributes);
NcObj *nc_value_int(int v);
NcObj *nc_value_long(long long v);
NcObj *nc_value_bool(int v);
NcObj *nc_value_str(const char *s);
NcObj *nc_value_obj(NcObj *o); /* a value holding an object reference */
const NcType *nc_value_type(const NcObj *v);
/* Converts a value to type t into dst (size bytes; for NC_STRING, dst is a char ** that receives a
 * malloc'd string; for objects an NcObj ** with a reference). */
int nc_value_convert(NcObj *v, const NcType *t, int attributes, const char *format, void *dst, size_t size);
int nc_value_to_string(NcObj *v, const char *format, char **r);
int nc_value_parse(const NcType *t, const char *text, NcObj **r); /* N_E_FORMAT when text doesn't parse */
NcCallback *nc_value_callback(NcObj *v); /* the callback of a callback value (NValueCreateFromCallback), else NULL */

/* Values block (values.c, arrays.c): an NValue holds one element of its value type, an NArray count
 * elements. Strings, objects and callbacks (also inside pair structures) are held as owned pointers. */
typedef struct NcValue {
	NcObj obj;
	const NcType *vt;      /* value (element) type */
	int attrs, count;
	size_t esize;          /* bytes an element */
	unsigned char *data;
	NcCallback *procs[3];  /* free, hash and equals of wrapped pointers (custom values) */
} NcValue;
NcValue *nc_value_alloc(const NcType *vt, int count, int attributes, int array); /* zeroed elements */
int nc_value_check(NcObj *h, int array, NcValue **r); /* h is a value (array: an array) */
size_t nc_elem_size(const NcType *t);
void nc_elem_dup(const NcType *t, void *dst, const void *src); /* copies one element with its content */
/* Converts one element of type st to type dt into dst (dt's element layout; the content is the caller's). */
int nc_elem_convert(const NcType *st, const void *src, const NcType *dt, int attributes, const char *format, void *dst);

/* Modules (modules.c): the module object that defines type t, with a reference. */
int nc_module_of(const NcType *t, NcObj **r);
/* Loads a module file once (a loaded file gives its module again); plugin loads it as an NPluginModule. */
int nc_module_load(const char *fileName, int plugin, NcObj **r);
int nc_value_text(NcObj *v, char **r); /* a value as a malloc'd string; a NULL value gives NULL */

/* Members (members.c): get/set/reset/invoke by name, shared by direct, by-name and reflection calls. */
int nc_get_property(NcObj *o, const char *name, NcObj **rValue);
int nc_set_property(NcObj *o, const char *name, NcObj *value);
int nc_reset_property(NcObj *o, const char *name);
int nc_invoke(NcObj *o, const char *name, NcObj **args, int argc, NcObj **rResult);
/* Members of t or its bases (own first); argc < 0 matches any parameter count. */
const NcMember *nc_member_find(const NcType *t, int kind, const char *name, int argc);
/* Invokes method m on o with arguments, a property bag of named arguments or their text form;
 * each argument is converted to its parameter type. */
int nc_invoke_member(NcObj *o, const NcMember *m, NcObj **args, int argc, NcObj **rResult);
int nc_invoke_bag(NcObj *o, const NcMember *m, NcObj *bag, NcObj **rResult);
int nc_invoke_str(NcObj *o, const NcMember *m, const char *params, NcObj **rResult);

/* Property bags (propertybag.c): pairs are borrowed; text form "name=value;name=value". */
int nc_bag_count(NcObj *bag);
NcProp *nc_bag_find(NcObj *bag, const char *name);
int nc_bag_set(NcObj *bag, const char *name, NcObj *value); /* adds or replaces */
int nc_bag_parse(const char *text, const char *format, NcObj **rhValue); /* values are strings */

/* Saving (save.c). */
int nc_save(NcObj *o, NcBytes *out);
NcObj *nc_buffer_new(const void *data, size_t size); /* an NBuffer holding a copy of data */
int nc_buffer_data(NcObj *buffer, unsigned char **data, size_t *size);

/* Files and streams (io.c). Writes to a stream (an NFileStream), through its buffer. */
int nc_stream_write(NcObj *stream, const void *data, size_t size);

#endif
