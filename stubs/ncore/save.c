/*
 * Stand-in for the native core library (libNCore): saving objects and the NBuffer type.
 * The saved form (native byte order): a NULL object is one 0 byte; an object with a save op writes
 * what the op writes (a buffer: its bytes); any other object writes its type name and a NUL, then
 * a value its value type's name, a NUL, its size (u32) and bytes (a string its UTF-8, an object
 * value the object's form), an array its element count (u32) and elements, a property bag its pair
 * count (u32) and pairs (name, NUL, value), any other object its property store as such pairs.
 * Saving many objects writes their count (u32), then each object's size (u32) and form.
 */
#include "ncore.h"

/* Other areas' exported functions, used to read arrays and property bags. */
int NArrayGetLength(NcObj *hArray, int *rValue);
int NArrayGetValue(NcObj *hArray, int index, NcObj **rhElement);
int NPropertyBagGetCount(NcObj *hPropertyBag, int *rValue);
int NPropertyBagGetKey(NcObj *hPropertyBag, int index, char **rhValue);
int NPropertyBagGetValue(NcObj *hPropertyBag, int index, NcObj **rhValue);

typedef struct NcBuffer {
	NcObj obj;
	NcBytes bytes;
} NcBuffer;

static void put_u32(NcBytes *out, size_t v)
{
	uint32_t u = (uint32_t)v;
	nc_bytes_add(out, &u, 4);
}

static void put_str(NcBytes *out, const char *s)
{
	s = s ? s : "";
	nc_bytes_add(out, s, strlen(s) + 1);
}

static int save_value(NcObj *v, NcBytes *out)
{
	const NcType *t = nc_value_type(v);
	unsigned char data[64];
	char *s = NULL;
	NcObj *o = NULL;
	int r;
	put_str(out, t->name);
	if (t->code == NC_STRING) {
		if ((r = nc_value_convert(v, t, 0, NULL, &s, sizeof(s))) >= 0) {
			put_u32(out, s ? strlen(s) : 0);
			nc_bytes_add(out, s, s ? strlen(s) : 0);
		}
		free(s);
		return r;
	}
	if (!t->valueSize) {
		size_t at = out->len;
		put_u32(out, 0);
		if ((r = nc_value_convert(v, t, 0, NULL, &o, sizeof(o))) >= 0 && (r = nc_save(o, out)) >= 0) {
			uint32_t n = (uint32_t)(out->len - at - 4);
			memcpy(out->data + at, &n, 4);
		}
		nc_unref(o);
		return r;
	}
	if (t->valueSize > sizeof(data))
		return nc_error(N_E_NOT_SUPPORTED, NULL, "values of %s can't be saved", t->name);
	if ((r = nc_value_convert(v, t, 0, NULL, data, t->valueSize)) >= 0) {
		put_u32(out, t->valueSize);
		nc_bytes_add(out, data, t->valueSize);
	}
	return r;
}

/* Saves count items (an optional name each, then a value) read through the given functions. */
static int save_items(NcObj *o, int (*count)(NcObj *, int *), int (*key)(NcObj *, int, char **),
		int (*get)(NcObj *, int, NcObj **), NcBytes *out)
{
	int n = 0, r = count(o, &n);
	if (r >= 0)
		put_u32(out, n);
	for (int i = 0; r >= 0 && i < n; i++) {
		char *k = NULL;
		NcObj *v = NULL;
		if (key && (r = key(o, i, &k)) >= 0)
			put_str(out, k);
		if (r >= 0 && (r = get(o, i, &v)) >= 0)
			r = nc_save(v, out);
		free(k);
		nc_unref(v);
	}
	return r < 0 ? r : N_OK;
}

static int save_props(NcObj *o, NcBytes *out)
{
	int r = N_OK;
	put_u32(out, o->props.count);
	for (int i = 0; r >= 0 && i < o->props.count; i++) {
		NcProp *p = o->props.items[i];
		put_str(out, p->name);
		r = nc_save(p->value, out);
	}
	return r;
}

int nc_save(NcObj *o, NcBytes *out)
{
	if (!o) {
		put_str(out, NULL);
		return N_OK;
	}
	int (*save)(NcObj *, NcBytes *) = NC_OP(o->type, save);
	if (save)
		return save(o, out);
	put_str(out, o->type->name);
	if (nc_is(o, "NArray"))
		return save_items(o, NArrayGetLength, NULL, NArrayGetValue, out);
	if (nc_is(o, "NPropertyBag"))
		return save_items(o, NPropertyBagGetCount, NPropertyBagGetKey, NPropertyBagGetValue, out);
	if (nc_is(o, "NValue"))
		return save_value(o, out);
	return save_props(o, out);
}

/* Saves one object (count < 0) or count objects into out (freed on failure). */
static int save_to(NcObj **objects, int count, NcBytes *out)
{
	int r = N_OK;
	memset(out, 0, sizeof(*out));
	if (count < 0) {
		NC_CHECK_NULL(*objects);
		r = nc_save(*objects, out);
	} else {
		if (count && !objects)
			return nc_error(N_E_ARGUMENT_NULL, "arhObjects", "arhObjects is null");
		put_u32(out, count);
		for (int i = 0; r >= 0 && i < count; i++) {
			size_t at = out->len;
			put_u32(out, 0);
			if ((r = nc_save(objects[i], out)) >= 0) {
				uint32_t n = (uint32_t)(out->len - at - 4);
				memcpy(out->data + at, &n, 4);
			}
		}
	}
	if (r < 0)
		nc_bytes_free(out);
	return r;
}

/* NBuffer: a fixed block of bytes; its saved form is those bytes. */

static void buffer_destroy(NcObj *o)
{
	nc_bytes_free(&((NcBuffer *)o)->bytes);
}

/* Buffers are equal when they hold the same bytes. */
static int buffer_equals(NcObj *a, NcObj *b, int *rResult)
{
	NcBytes *x = &((NcBuffer *)a)->bytes, *y = &((NcBuffer *)b)->bytes;
	*rResult = nc_is(b, "NBuffer") && x->len == y->len && (!x->len || !memcmp(x->data, y->data, x->len));
	return N_OK;
}

static int buffer_hash(NcObj *o, int *rValue)
{
	NcBytes *x = &((NcBuffer *)o)->bytes;
	unsigned h = 5381;
	for (size_t i = 0; i < x->len; i++)
		h = h * 33 + x->data[i];
	*rValue = (int)h;
	return N_OK;
}

static int buffer_save(NcObj *o, NcBytes *out)
{
	NcBuffer *b = (NcBuffer *)o;
	nc_bytes_add(out, b->bytes.data, b->bytes.len);
	return N_OK;
}

static const NcOps bufferOps = { .destroy = buffer_destroy, .equals = buffer_equals, .hash = buffer_hash,
	.save = buffer_save };

static NcType types[] = {
	{ .name = "NBuffer", .code = NC_OBJECT, .base = "NObject", .traits = NC_TR_PUBLIC | NC_TR_OBJECT | NC_TR_HANDLE
		| NC_TR_DISPOSABLE | NC_TR_EQUATABLE | NC_TR_COMPARABLE | NC_TR_SEALED | NC_TR_SERIALIZABLE
		| NC_TR_MEMORY_SERIALIZABLE, .objSize = sizeof(NcBuffer), .ops = &bufferOps, .module = "NCore" },
};

__attribute__((constructor)) static void save_register(void)
{
	nc_register_types(types, sizeof(types) / sizeof(types[0]));
}

NC_TYPE_OF(NBufferTypeOf, "NBuffer")

NcObj *nc_buffer_new(const void *data, size_t size)
{
	NcBuffer *b = (NcBuffer *)nc_new(nc_type("NBuffer"));
	if (b)
		nc_bytes_add(&b->bytes, data, size);
	return b ? &b->obj : NULL;
}

int nc_buffer_data(NcObj *buffer, unsigned char **data, size_t *size)
{
	NC_CHECK_NULL(buffer);
	if (!nc_is(buffer, "NBuffer"))
		return nc_error(N_E_ARGUMENT, "hBuffer", "%s is not a buffer", buffer->type->name);
	*data = ((NcBuffer *)buffer)->bytes.data;
	*size = ((NcBuffer *)buffer)->bytes.len;
	return N_OK;
}

/* The save targets; count < 0 saves the one object *objects. */

static int to_memory(NcObj **objects, int count, NcObj **rhValue)
{
	NcBytes b;
	int r;
	NC_CHECK_NULL(rhValue);
	if ((r = save_to(objects, count, &b)) < 0)
		return r;
	*rhValue = nc_buffer_new(b.data, b.len);
	nc_bytes_free(&b);
	return *rhValue ? N_OK : nc_last_error();
}

static int to_dst(NcObj **objects, int count, void *dst, size_t size, size_t *rSize)
{
	NcBytes b;
	int r;
	NC_CHECK_NULL(rSize);
	*rSize = 0;
	if ((r = save_to(objects, count, &b)) < 0)
		return r;
	if (b.len > size)
		r = nc_error(N_E_ARGUMENT, "buffer", "the buffer holds %zu bytes, %zu are needed", size, b.len);
	else if (b.len && !dst)
		r = nc_error(N_E_ARGUMENT_NULL, "buffer", "buffer is null");
	else {
		memcpy(dst, b.data, b.len);
		*rSize = b.len;
	}
	nc_bytes_free(&b);
	return r;
}

static int to_buffer(NcObj **objects, int count, NcObj *hBuffer, size_t *rSize)
{
	unsigned char *data;
	size_t size;
	int r = nc_buffer_data(hBuffer, &data, &size);
	return r < 0 ? r : to_dst(objects, count, data, size, rSize);
}

static int to_stream(NcObj **objects, int count, NcObj *hStream)
{
	NcBytes b;
	int r;
	NC_CHECK_NULL(hStream);
	if ((r = save_to(objects, count, &b)) < 0)
		return r;
	r = nc_stream_write(hStream, b.data, b.len);
	nc_bytes_free(&b);
	return r;
}

static int get_size(NcObj **objects, int count, size_t *rValue)
{
	NcBytes b;
	int r;
	NC_CHECK_NULL(rValue);
	if ((r = save_to(objects, count, &b)) < 0)
		return r;
	*rValue = b.len;
	nc_bytes_free(&b);
	return N_OK;
}

NC_API int NObjectSaveToStream(NcObj *hObject, NcObj *hStream, int flags)
{
	return to_stream(&hObject, -1, hStream);
}

NC_API int NObjectSaveToMemoryN(NcObj *hObject, int flags, NcObj **rhValue)
{
	return to_memory(&hObject, -1, rhValue);
}

NC_API int NObjectGetSize(NcObj *hObject, int flags, size_t *rValue)
{
	return get_size(&hObject, -1, rValue);
}

NC_API int NObjectSaveToMemoryDstN(NcObj *hObject, NcObj *hBuffer, int flags, size_t *rSize)
{
	return to_buffer(&hObject, -1, hBuffer, rSize);
}

NC_API int NObjectSaveToMemoryDst(NcObj *hObject, void *buffer, size_t bufferSize, int flags, size_t *rSize)
{
	return to_dst(&hObject, -1, buffer, bufferSize, rSize);
}

NC_API int NObjectSaveManyToStream(NcObj **arhObjects, int objectCount, NcObj *hStream, int flags)
{
	return to_stream(arhObjects, objectCount, hStream);
}

NC_API int NObjectSaveManyToMemoryN(NcObj **arhObjects, int objectCount, int flags, NcObj **rhValue)
{
	return to_memory(arhObjects, objectCount, rhValue);
}

NC_API int NObjectGetSizeMany(NcObj **arhObjects, int objectCount, int flags, size_t *rValue)
{
	return get_size(arhObjects, objectCount, rValue);
}

NC_API int NObjectSaveManyToMemoryDstN(NcObj **arhObjects, int objectCount, NcObj *hBuffer, int flags, size_t *rSize)
{
	return to_buffer(arhObjects, objectCount, hBuffer, rSize);
}

NC_API int NObjectSaveManyToMemoryDst(NcObj **arhObjects, int objectCount, void *buffer, size_t bufferSize, int flags,
		size_t *rSize)
{
	return to_dst(arhObjects, objectCount, buffer, bufferSize, rSize);
}
