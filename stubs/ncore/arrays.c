/*
 * Stand-in for the native core library (libNCore): arrays (NArray), values that hold many elements
 * of one type (values.c). They are made from and copied to Java arrays element by element through
 * the values' conversions. Creation always copies the block; with PROMOTE_VALUE it takes over the
 * block's content (strings, references, structure content) instead of duplicating it.
 */
#include "ncore.h"

/* An array of length elements of type t from a block of w bytes an element (a narrower Java element
 * fills the low bytes). */
static int create(const NcType *t, const void *block, size_t w, int length, int attributes, int adopt, NcObj **r)
{
	NC_CHECK_NULL(r);
	if (length < 0 || (length && !block))
		return nc_error(N_E_ARGUMENT, "length", "no block of %d elements", length);
	NcValue *v = nc_value_alloc(t, length, attributes, 1);
	if (!v)
		return nc_last_error();
	for (int i = 0; i < length; i++) {
		unsigned char *e = v->data + i * v->esize;
		memcpy(e, (const char *)block + i * w, w < v->esize ? w : v->esize);
		if (!adopt)
			nc_elem_dup(t, e, e);
	}
	*r = &v->obj;
	return N_OK;
}

static const NcType *object_type(NcObj *hType)
{
	if (hType && !(((NcType *)hType)->traits & NC_TR_OBJECT))
		nc_error(N_E_ARGUMENT, "hType", "%s is not an object type", ((NcType *)hType)->name);
	else if (!hType)
		nc_error(N_E_ARGUMENT_NULL, "hType", "hType is null");
	return hType && (((NcType *)hType)->traits & NC_TR_OBJECT) ? (NcType *)hType : NULL;
}

#define FROM(fn, T, code) NC_API int fn(const T *values, int length, int attributes, NcObj **rhArray) { \
	return create(nc_type_code(code), values, sizeof(T), length, attributes, 0, rhArray); }
FROM(NArrayCreateFromSByteArray, int8_t, NC_SBYTE)
FROM(NArrayCreateFromInt16Array, int16_t, NC_INT_16)
FROM(NArrayCreateFromInt32Array, int32_t, NC_INT_32)
FROM(NArrayCreateFromInt64Array, int64_t, NC_INT_64)
FROM(NArrayCreateFromSingleArray, float, NC_SINGLE)
FROM(NArrayCreateFromDoubleArray, double, NC_DOUBLE)
FROM(NArrayCreateFromBooleanArray, int8_t, NC_BOOLEAN)
FROM(NArrayCreateFromSSizeTypeArray, intptr_t, NC_SSIZE_TYPE)
FROM(NArrayCreateFromPointerArray, void *, NC_POINTER)
FROM(NArrayCreateFromResultArray, int32_t, NC_RESULT)
FROM(NArrayCreateFromCharArrayA, uint8_t, NC_ACHAR)
FROM(NArrayCreateFromCharArrayW, uint16_t, NC_WCHAR)

NC_API int NArrayCreateFromStringArrayN(char **values, int length, int attributes, NcObj **rhArray)
{
	return create(nc_type("String"), values, sizeof(char *), length, attributes, attributes & NC_A_PROMOTE_VALUE, rhArray);
}

NC_API int NArrayCreateFromObjectArray(NcObj *hType, NcObj **values, int length, int attributes, NcObj **rhArray)
{
	const NcType *t = object_type(hType);
	for (int i = 0; t && values && i < length; i++)
		if (values[i] && !nc_is_subclass(values[i]->type, t))
			return nc_error(N_E_INVALID_CAST, "values", "a %s is not a %s", values[i]->type->name, t->name);
	return t ? create(t, values, sizeof(NcObj *), length, attributes, attributes & NC_A_PROMOTE_VALUE, rhArray) : nc_last_error();
}

/* Elements of any type from their raw bytes (size: the block's bytes). */
NC_API int NArrayCreate(NcObj *hType, const void *array, size_t size, int length, int attributes, NcObj **rhArray)
{
	NC_CHECK_NULL(hType);
	size_t w = nc_elem_size((NcType *)hType);
	if (length < 0 || size != w * length)
		return nc_error(N_E_ARGUMENT, "size", "%d elements of %s take %zu bytes, not %zu", length,
				((NcType *)hType)->name, w * (length > 0 ? length : 0), size);
	return create((NcType *)hType, array, w, length, attributes, attributes & NC_A_PROMOTE_VALUE, rhArray);
}

/* Wrapped pointers: the array takes over the pointer table (and frees it); the free callback is called
 * on each pointer when the array dies. */
NC_API int NArrayCreateCustomN(void **values, int length, NcCallback *hFree, NcCallback *hGetHashCode,
		NcCallback *hEquals, int attributes, NcObj **rhArray)
{
	int e = create(nc_type("Pointer"), values, sizeof(void *), length, attributes, 1, rhArray);
	if (e < 0)
		return e;
	NcValue *v = (NcValue *)*rhArray;
	v->procs[0] = nc_cb_ref(hFree);
	v->procs[1] = nc_cb_ref(hGetHashCode);
	v->procs[2] = nc_cb_ref(hEquals);
	free(values);
	return N_OK;
}

NC_API int NArrayGetLength(NcObj *hArray, int *rValue)
{
	NcValue *v;
	int e = nc_value_check(hArray, 1, &v);
	if (e >= 0 && rValue)
		*rValue = v->count;
	return e < 0 ? e : rValue ? N_OK : nc_error(N_E_ARGUMENT_NULL, "rValue", "rValue is null");
}

/* Converts each element to type t into dst, w bytes an element. */
static int copy_to(NcObj *hArray, const NcType *t, int attributes, const char *format, void *dst, size_t w, int length)
{
	NcValue *v;
	long long tmp[4];
	int e = nc_value_check(hArray, 1, &v);
	if (e >= 0 && (!t || length < v->count || (v->count && !dst) || nc_elem_size(t) > sizeof(tmp)))
		return t ? nc_error(N_E_ARGUMENT, "length", "the destination holds %d elements, the array %d", length, v->count)
				: nc_last_error();
	for (int i = 0; e >= 0 && i < v->count; i++)
		if ((e = nc_elem_convert(v->vt, v->data + i * v->esize, t, attributes, format, tmp)) >= 0)
			memcpy((char *)dst + i * w, tmp, w);
	return e;
}

#define COPY(fn, T, code) NC_API int fn(NcObj *hArray, int attributes, const char *hFormat, T *values, int length) { \
	return copy_to(hArray, nc_type_code(code), attributes, hFormat, values, sizeof(T), length); }
COPY(NArrayCopyToSByteArray, int8_t, NC_SBYTE)
COPY(NArrayCopyToInt16Array, int16_t, NC_INT_16)
COPY(NArrayCopyToInt32Array, int32_t, NC_INT_32)
COPY(NArrayCopyToInt64Array, int64_t, NC_INT_64)
COPY(NArrayCopyToSingleArray, float, NC_SINGLE)
COPY(NArrayCopyToDoubleArray, double, NC_DOUBLE)
COPY(NArrayCopyToBooleanArray, int8_t, NC_BOOLEAN)
COPY(NArrayCopyToSSizeTypeArray, intptr_t, NC_SSIZE_TYPE)
COPY(NArrayCopyToPointerArray, void *, NC_POINTER)
COPY(NArrayCopyToResultArray, int32_t, NC_RESULT)
COPY(NArrayCopyToCharArrayA, uint8_t, NC_ACHAR)
COPY(NArrayCopyToCharArrayW, uint16_t, NC_WCHAR)
COPY(NArrayCopyToStringArray, char *, NC_STRING)

NC_API int NArrayCopyToObjectArray(NcObj *hArray, NcObj *hType, int attributes, const char *hFormat, NcObj **values, int length)
{
	return copy_to(hArray, object_type(hType), attributes, hFormat, values, sizeof(NcObj *), length);
}

NC_API int NArrayCopyTo(NcObj *hArray, NcObj *hType, int attributes, const char *hFormat, void *array, size_t size, int length)
{
	NC_CHECK_NULL(hType);
	size_t w = nc_elem_size((NcType *)hType);
	if (length < 0 || size < w * length)
		return nc_error(N_E_ARGUMENT, "size", "%zu bytes don't hold %d elements of %s", size, length, ((NcType *)hType)->name);
	return copy_to(hArray, (NcType *)hType, attributes, hFormat, array, w, length);
}

/* The element at index (an index out of range fails with N_E_INDEX_OUT_OF_RANGE). */
static int element(NcObj *hArray, int index, void *r, unsigned char **e)
{
	NcValue *v;
	int c = nc_value_check(hArray, 1, &v);
	if (c < 0)
		return c;
	NC_CHECK_NULL(r);
	if (index < 0 || index >= v->count)
		return nc_error(N_E_INDEX_OUT_OF_RANGE, "index", "index %d is out of the range 0..%d", index, v->count - 1);
	*e = v->data + index * v->esize;
	return N_OK;
}

static int get_as(NcObj *hArray, int index, const NcType *t, int attributes, const char *format, void *r)
{
	unsigned char *e;
	int c = element(hArray, index, r, &e);
	return c < 0 ? c : !t ? nc_last_error() : nc_elem_convert(((NcValue *)hArray)->vt, e, t, attributes, format, r);
}

NC_API int NArrayGetValue(NcObj *hArray, int index, NcObj **rhElement)
{
	unsigned char *e;
	int c = element(hArray, index, rhElement, &e);
	NcValue *v = (NcValue *)hArray;
	if (c >= 0 && !(*rhElement = nc_value_new(v->vt, e, v->esize, v->attrs & ~NC_A_ARRAY)))
		return nc_last_error();
	return c;
}

#define GET_AS(fn, T, code) NC_API int fn(NcObj *hArray, int index, int attributes, const char *hFormat, T *rValue) { \
	return get_as(hArray, index, nc_type_code(code), attributes, hFormat, rValue); }
GET_AS(NArrayGetValueAsSByte, int8_t, NC_SBYTE)
GET_AS(NArrayGetValueAsInt16, int16_t, NC_INT_16)
GET_AS(NArrayGetValueAsInt32, int32_t, NC_INT_32)
GET_AS(NArrayGetValueAsInt64, int64_t, NC_INT_64)
GET_AS(NArrayGetValueAsSingle, float, NC_SINGLE)
GET_AS(NArrayGetValueAsDouble, double, NC_DOUBLE)
GET_AS(NArrayGetValueAsBoolean, int32_t, NC_BOOLEAN)
GET_AS(NArrayGetValueAsSSizeType, intptr_t, NC_SSIZE_TYPE)
GET_AS(NArrayGetValueAsPointer, void *, NC_POINTER)
GET_AS(NArrayGetValueAsResult, int32_t, NC_RESULT)
GET_AS(NArrayGetValueAsCharA, uint8_t, NC_ACHAR)
GET_AS(NArrayGetValueAsCharW, uint16_t, NC_WCHAR)
GET_AS(NArrayGetValueAsString, char *, NC_STRING)

NC_API int NArrayGetValueAsObject(NcObj *hArray, int index, NcObj *hType, int attributes, const char *hFormat, NcObj **rhValue)
{
	return get_as(hArray, index, object_type(hType), attributes, hFormat, rhValue);
}

NC_API int NArrayGetValueAs(NcObj *hArray, int index, NcObj *hType, int attributes, const char *hFormat, void *rValue, size_t size)
{
	NC_CHECK_NULL(hType);
	if (size < nc_elem_size((NcType *)hType))
		return nc_error(N_E_ARGUMENT, "size", "a %s takes %zu bytes", ((NcType *)hType)->name, nc_elem_size((NcType *)hType));
	return get_as(hArray, index, (NcType *)hType, attributes, hFormat, rValue);
}
