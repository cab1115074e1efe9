/*
 * Stand-in for the native core library (libNCore): the exported object model (NObject...) and the
 * type functions that describe a type (NType...).
 */
#include "ncore.h"
#include <ctype.h>

#define CHECK_OBJ(h) NC_CHECK_NULL(h)
#define CHECK_OUT(h, r) do { NC_CHECK_NULL(h); NC_CHECK_NULL(r); } while (0)

NC_API int NObjectRef(NcObj *pObject)
{
	NC_CHECK_NULL(pObject);
	nc_ref(pObject);
	return N_OK;
}

NC_API int NObjectUnref(NcObj *pObject)
{
	nc_unref(pObject);
	return N_OK;
}

NC_API int NObjectUnrefElements(NcObj **arhObjects, int objectCount)
{
	for (int i = 0; arhObjects && i < objectCount; i++)
		nc_unref(arhObjects[i]);
	return N_OK;
}

NC_API int NObjectUnrefArray(NcObj **arhObjects, int objectCount)
{
	NObjectUnrefElements(arhObjects, objectCount);
	free(arhObjects);
	return N_OK;
}

/* Types are static: the reference that the handle carries is not counted. */
NC_API int NObjectGetType(NcObj *hObject, NcObj **rhType)
{
	CHECK_OUT(hObject, rhType);
	*rhType = (NcObj *)hObject->type;
	return N_OK;
}

NC_API int NObjectGetOwnerEx(NcObj *hObject, NcObj **rhValue)
{
	CHECK_OBJ(hObject);
	return nc_out_obj(rhValue, hObject->owner);
}

NC_API int NObjectGetFlags(NcObj *hObject, int *rValue)
{
	CHECK_OUT(hObject, rValue);
	*rValue = hObject->flags;
	return N_OK;
}

NC_API int NObjectSetFlags(NcObj *hObject, int flags)
{
	CHECK_OBJ(hObject);
	hObject->flags = flags;
	return N_OK;
}

NC_API int NObjectEquals(NcObj *hObject, NcObj *hOther, int *rResult)
{
	CHECK_OUT(hObject, rResult);
	return nc_equals(hObject, hOther, rResult);
}

NC_API int NObjectCompareTo(NcObj *hObject, NcObj *hOther, int *rResult)
{
	CHECK_OUT(hObject, rResult);
	NC_CHECK_NULL(hOther);
	return NC_OP(hObject->type, compare)(hObject, hOther, rResult);
}

NC_API int NObjectGetHashCode(NcObj *hObject, int *rValue)
{
	CHECK_OUT(hObject, rValue);
	return NC_OP(hObject->type, hash)(hObject, rValue);
}

NC_API int NObjectToStringN(NcObj *hObject, const char *hFormat, char **rhValue)
{
	CHECK_OUT(hObject, rhValue);
	return NC_OP(hObject->type, tostr)(hObject, hFormat, rhValue);
}

NC_API int NObjectClone(NcObj *hObject, NcObj **rhObject)
{
	CHECK_OUT(hObject, rhObject);
	if (!(hObject->type->traits & NC_TR_CLONEABLE))
		return nc_error(N_E_NOT_SUPPORTED, "hObject", "a %s can't be cloned", hObject->type->name);
	return NC_OP(hObject->type, clone)(hObject, rhObject);
}

NC_API int NObjectReset(NcObj *hObject)
{
	CHECK_OBJ(hObject);
	return NC_OP(hObject->type, reset)(hObject);
}

/* Types. */

static int as_type(NcObj *h, NcType **t)
{
	NC_CHECK_NULL(h);
	if (!nc_is(h, "NType"))
		return nc_error(N_E_ARGUMENT, "hType", "the object is a %s, not a type", h->type->name);
	*t = (NcType *)h;
	return N_OK;
}

/* Writes the handle of a type or NULL. */
static int out_type(NcObj **r, const NcType *t)
{
	NC_CHECK_NULL(r);
	*r = t ? (NcObj *)&t->obj : NULL;
	return N_OK;
}

static const NcType *root_of(const NcType *t)
{
	for (const NcType *b; (b = nc_base(t)); t = b)
		;
	return t;
}

#define TYPE_GET(fn, T, expr) NC_API int fn(NcObj *hType, T *rValue) \
	{ NcType *t; int r = as_type(hType, &t); if (r < 0) return r; NC_CHECK_NULL(rValue); *rValue = (expr); return N_OK; }
#define TYPE_REF(fn, expr) NC_API int fn(NcObj *hType, NcObj **rhValue) \
	{ NcType *t; int r = as_type(hType, &t); return r < 0 ? r : out_type(rhValue, (expr)); }
#define TYPE_IS(fn, bit) TYPE_GET(fn, int, (t->traits & (bit)) != 0)

TYPE_GET(NTypeGetTypeCode, int, t->code)
TYPE_GET(NTypeGetRootTypeCode, int, root_of(t)->code)
TYPE_GET(NTypeGetValueSize, size_t, t->valueSize)
TYPE_GET(NTypeGetAttributes, int, t->attributes)
TYPE_GET(NTypeHasOwnerType, int, t->ownerType != NULL)
TYPE_REF(NTypeGetBaseType, nc_base(t))
TYPE_REF(NTypeGetRootType, root_of(t))
TYPE_REF(NTypeGetOwnerType, nc_type(t->ownerType))
TYPE_REF(NTypeGetEnumAlternative, nc_type(t->enumAlternative))
TYPE_REF(NTypeGetUseInsteadType, nc_type(t->useInstead))
TYPE_IS(NTypeIsBasic, NC_TR_BASIC)
TYPE_IS(NTypeIsPrimitive, NC_TR_PRIMITIVE)
TYPE_IS(NTypeIsEnum, NC_TR_ENUM)
TYPE_IS(NTypeIsStruct, NC_TR_STRUCT)
TYPE_IS(NTypeIsCallback, NC_TR_CALLBACK)
TYPE_IS(NTypeIsHandle, NC_TR_HANDLE)
TYPE_IS(NTypeIsObject, NC_TR_OBJECT)
TYPE_IS(NTypeIsDisposable, NC_TR_DISPOSABLE)
TYPE_IS(NTypeIsPublic, NC_TR_PUBLIC)
TYPE_IS(NTypeIsStatic, NC_TR_STATIC)
TYPE_IS(NTypeIsSealed, NC_TR_SEALED)
TYPE_IS(NTypeIsAbstract, NC_TR_ABSTRACT)
TYPE_IS(NTypeIsDeprecated, NC_TR_DEPRECATED)
TYPE_IS(NTypeIsEquatable, NC_TR_EQUATABLE)
TYPE_IS(NTypeIsComparable, NC_TR_COMPARABLE)
TYPE_IS(NTypeIsParsable, NC_TR_PARSABLE)
TYPE_IS(NTypeIsSignNeutral, NC_TR_SIGN_NEUTRAL)
TYPE_IS(NTypeIsFlagsEnum, NC_TR_FLAGS_ENUM)
TYPE_IS(NTypeIsCloneable, NC_TR_CLONEABLE)
TYPE_IS(NTypeIsSerializable, NC_TR_SERIALIZABLE)
TYPE_IS(NTypeIsMemorySerializable, NC_TR_MEMORY_SERIALIZABLE)

NC_API int NTypeGetNameN(NcObj *hType, char **rhValue)
{
	NcType *t;
	int r = as_type(hType, &t);
	return r < 0 ? r : nc_out_str(rhValue, t->name);
}

NC_API int NTypeGetModule(NcObj *hType, NcObj **rhValue)
{
	NcType *t;
	int r = as_type(hType, &t);
	return r < 0 ? r : nc_module_of(t, rhValue);
}

static int find_type(const char *hName, int mustExist, NcType **t)
{
	NC_CHECK_NULL(hName);
	if (!(*t = nc_type(hName)) && mustExist)
		return nc_error(N_E_ARGUMENT, "hName", "type %s not found", hName);
	return N_OK;
}

NC_API int NTypeGetTypeWithNameN(const char *hName, int mustExist, NcObj **rhValue)
{
	NcType *t;
	int r = find_type(hName, mustExist, &t);
	return r < 0 ? r : out_type(rhValue, t);
}

/* A strict subclass: the type derives from the other one. */
NC_API int NTypeIsSubclassOf(NcObj *hType, NcObj *hOtherType, int *rValue)
{
	NcType *t, *o;
	int r = as_type(hType, &t);
	if (r < 0 || (r = as_type(hOtherType, &o)) < 0)
		return r;
	NC_CHECK_NULL(rValue);
	*rValue = t != o && nc_is_subclass(t, o);
	return N_OK;
}

NC_API int NTypeIsAssignableFrom(NcObj *hType, NcObj *hOtherType, int *rValue)
{
	NcType *t, *o;
	int r = as_type(hType, &t);
	if (r < 0 || (r = as_type(hOtherType, &o)) < 0)
		return r;
	NC_CHECK_NULL(rValue);
	*rValue = nc_is_subclass(o, t);
	return N_OK;
}

NC_API int NTypeIsInstanceOfType(NcObj *hType, NcObj *hObject, int *rValue)
{
	NcType *t;
	int r = as_type(hType, &t);
	if (r < 0)
		return r;
	CHECK_OUT(hObject, rValue);
	*rValue = nc_is_subclass(hObject->type, t);
	return N_OK;
}

/* Format: "U" upper case, "L" lower case, NULL or "" as is. */
NC_API int NTypeIdentifierToStringN(const char *hValue, const char *hFormat, char **rhResult)
{
	NC_CHECK_NULL(rhResult);
	int f = hFormat && *hFormat ? hFormat[0] : 0;
	if ((f && f != 'U' && f != 'L') || (f && hFormat[1]))
		return nc_error(N_E_FORMAT, "hFormat", "unknown identifier format \"%s\"", hFormat);
	char *s = nc_strdup(hValue);
	for (char *p = s; p && *p; p++)
		*p = f == 'U' ? toupper((unsigned char)*p) : f == 'L' ? tolower((unsigned char)*p) : *p;
	*rhResult = s;
	return N_OK;
}

/* An instance as a value: a zeroed value of a value type, or a value holding a new object. Values
 * and arrays are values already. */
static int create_instance(const NcType *t, int attributes, NcObj **rhValue)
{
	NC_CHECK_NULL(rhValue);
	NcObj *v;
	if (!(t->traits & NC_TR_OBJECT)) {
		void *zero = calloc(1, t->valueSize);
		v = nc_value_new(t, zero, t->valueSize, attributes);
		free(zero);
	} else {
		NcObj *o = nc_new(t);
		v = o && t->code == NC_OBJECT ? nc_value_obj(o) : nc_ref(o);
		nc_unref(o);
	}
	*rhValue = v;
	return v ? N_OK : nc_last_error();
}

NC_API int NTypeCreateInstance(NcObj *hType, int attributes, NcObj **rhValue)
{
	NcType *t;
	int r = as_type(hType, &t);
	return r < 0 ? r : create_instance(t, attributes, rhValue);
}

NC_API int NTypeCreateInstanceWithNameN(const char *hName, int attributes, NcObj **rhValue)
{
	NcType *t;
	int r = find_type(hName, 1, &t);
	return r < 0 ? r : create_instance(t, attributes, rhValue);
}
