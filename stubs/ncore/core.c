/*
 * Stand-in for the native core library (libNCore): the object model's core. Lists, byte buffers,
 * callbacks, the type registry, object lifetime, the per-thread last error, strings, the generic
 * property store and events.
 */
#define _GNU_SOURCE /* vasprintf */
#include "ncore.h"
#include <stdarg.h>
#include <stdio.h>

/* Lists and byte buffers. */

void nc_list_insert(NcList *l, int index, void *item)
{
	if (l->count == l->cap) {
		l->cap = l->cap ? l->cap * 2 : 8;
		l->items = realloc(l->items, l->cap * sizeof(void *));
	}
	memmove(l->items + index + 1, l->items + index, (l->count - index) * sizeof(void *));
	l->items[index] = item;
	l->count++;
}

void nc_list_add(NcList *l, void *item)
{
	nc_list_insert(l, l->count, item);
}

void *nc_list_remove_at(NcList *l, int index)
{
	void *item = l->items[index];
	memmove(l->items + index, l->items + index + 1, (--l->count - index) * sizeof(void *));
	return item;
}

void nc_list_free(NcList *l)
{
	free(l->items);
	memset(l, 0, sizeof(*l));
}

void nc_bytes_add(NcBytes *b, const void *data, size_t size)
{
	if (b->len + size > b->cap) {
		b->cap = (b->len + size) * 2 + 16;
		b->data = realloc(b->data, b->cap);
	}
	if (size)
		memcpy(b->data + b->len, data, size);
	b->len += size;
}

void nc_bytes_free(NcBytes *b)
{
	free(b->data);
	memset(b, 0, sizeof(*b));
}

/* Errors: one last error per thread. */

static __thread struct { int code; char *message, *param; } lastError;

static void set_last_error(int code, char *message, char *param)
{
	free(lastError.message);
	free(lastError.param);
	lastError.code = code;
	lastError.message = message;
	lastError.param = param;
}

int nc_error(int code, const char *param, const char *format, ...)
{
	char *message = NULL;
	va_list ap;
	va_start(ap, format);
	if (vasprintf(&message, format, ap) < 0)
		message = NULL;
	va_end(ap);
	set_last_error(code, message, nc_strdup(param));
	return code;
}

int nc_last_error(void)
{
	return lastError.code;
}

NC_API int NErrorGetLastN(int *rCode, char **rhMessage, char **rhParam, int *rExternalError, char **rhCallStack)
{
	if (rCode)
		*rCode = lastError.code;
	if (rExternalError)
		*rExternalError = 0;
	if (rhCallStack)
		*rhCallStack = NULL;
	if (rhMessage) {
		*rhMessage = lastError.message;
		lastError.message = NULL;
	}
	if (rhParam) {
		*rhParam = lastError.param;
		lastError.param = NULL;
	}
	set_last_error(N_OK, NULL, NULL);
	return N_OK;
}

NC_API int NErrorSetLastN(int code, const char *hMessage, const char *hParam)
{
	set_last_error(code, nc_strdup(hMessage), nc_strdup(hParam));
	return code;
}

/* Strings and memory. */

char *nc_strdup(const char *s)
{
	return s ? strdup(s) : NULL;
}

int nc_out_str(char **r, const char *s)
{
	NC_CHECK_NULL(r);
	*r = nc_strdup(s);
	return N_OK;
}

char *nc_strf(const char *format, ...)
{
	char *s = NULL;
	va_list ap;
	va_start(ap, format);
	if (vasprintf(&s, format, ap) < 0)
		s = NULL;
	va_end(ap);
	return s;
}

NC_API int NCAlloc(size_t size, void **rValue)
{
	NC_CHECK_NULL(rValue);
	if (!(*rValue = calloc(1, size ? size : 1)))
		return nc_error(N_E_OUT_OF_MEMORY, NULL, "out of memory");
	return N_OK;
}

NC_API int NFree(void *p)
{
	free(p);
	return N_OK;
}

NC_API int NStringFreeArray(char **arhValues, int count)
{
	for (int i = 0; arhValues && i < count; i++)
		free(arhValues[i]);
	free(arhValues);
	return N_OK;
}

/* Callbacks. */

NcCallback *nc_cb_ref(NcCallback *cb)
{
	if (cb)
		__atomic_add_fetch(&cb->refs, 1, __ATOMIC_SEQ_CST);
	return cb;
}

void nc_cb_unref(NcCallback *cb)
{
	if (!cb || __atomic_sub_fetch(&cb->refs, 1, __ATOMIC_SEQ_CST) > 0)
		return;
	if (cb->freeParam)
		cb->freeParam(cb->param, NULL);
	free(cb);
}

int nc_cb_equals(const NcCallback *a, const NcCallback *b)
{
	return a == b || (a && b && a->fn == b->fn && a->param == b->param);
}

int nc_cb_list_add(NcList *l, NcCallback *cb)
{
	NC_CHECK_NULL(cb);
	nc_list_add(l, nc_cb_ref(cb));
	return N_OK;
}

int nc_cb_list_remove(NcList *l, NcCallback *cb)
{
	NC_CHECK_NULL(cb);
	for (int i = 0; i < l->count; i++)
		if (nc_cb_equals(l->items[i], cb)) {
			nc_cb_unref(nc_list_remove_at(l, i));
			return N_OK;
		}
	return nc_error(N_E_ARGUMENT, "hCallback", "the callback is not registered");
}

int nc_fire_collection_changed(const NcList *l, NcObj *hObject, int action, void *arNewItems, int newIndex,
		int newCount, void *arOldItems, int oldIndex, int oldCount)
{
	for (int i = 0; i < l->count; i++) {
		NcCallback *cb = l->items[i];
		int r = ((NcCollectionChangedFn)cb->fn)(hObject, action, arNewItems, newIndex, newCount, arOldItems,
				oldIndex, oldCount, cb->param);
		if (r)
			return r;
	}
	return N_OK;
}

NC_API int NCallbackCreate(void *fn, void *pParam, void *freeParam, NcCallback **rhValue)
{
	NC_CHECK_NULL(fn);
	NC_CHECK_NULL(rhValue);
	NcCallback *cb = calloc(1, sizeof(NcCallback));
	cb->refs = 1;
	cb->fn = fn;
	cb->param = pParam;
	cb->freeParam = (NcPointerFreeFn)freeParam;
	*rhValue = cb;
	return N_OK;
}

NC_API int NCallbackFree(NcCallback *hCallback)
{
	nc_cb_unref(hCallback);
	return N_OK;
}

NC_API int NCallbackGetFunction(NcCallback *hCallback, void **rValue)
{
	NC_CHECK_NULL(hCallback);
	NC_CHECK_NULL(rValue);
	*rValue = hCallback->fn;
	return N_OK;
}

/* The type registry: every registered table, searched by name. */

static NcList typeList;

void nc_register_types(NcType *types, int count)
{
	for (int i = 0; i < count; i++) {
		types[i].obj.refs = -1;
		nc_list_add(&typeList, &types[i]);
	}
	/* Tables register in any order, so every type's own type (NType) is set once it is known. */
	NcType *ntype = nc_type("NType");
	for (int i = 0; ntype && i < typeList.count; i++)
		((NcType *)typeList.items[i])->obj.type = ntype;
}

NcType *nc_type(const char *name)
{
	for (int i = 0; name && i < typeList.count; i++)
		if (!strcmp(((NcType *)typeList.items[i])->name, name))
			return typeList.items[i];
	return NULL;
}

NcType *nc_type_code(int code)
{
	for (int i = 0; i < typeList.count; i++) {
		NcType *t = typeList.items[i];
		if (t->code == code && (t->traits & NC_TR_BASIC))
			return t;
	}
	return NULL;
}

const NcType *nc_base(const NcType *t)
{
	return t->base ? nc_type(t->base) : NULL;
}

int nc_is_subclass(const NcType *t, const NcType *base)
{
	for (; t; t = nc_base(t))
		if (t == base)
			return 1;
	return 0;
}

int nc_type_count(void)
{
	return typeList.count;
}

NcType *nc_type_at(int index)
{
	return index >= 0 && index < typeList.count ? typeList.items[index] : NULL;
}

const void *nc_op(const NcType *t, size_t offset)
{
	for (; t; t = nc_base(t))
		if (t->ops && *(void **)((char *)t->ops + offset))
			return *(void **)((char *)t->ops + offset);
	return NULL;
}

int nc_type_of(const char *name, NcObj **rhValue)
{
	NC_CHECK_NULL(rhValue);
	NcType *t = nc_type(name);
	if (!t)
		return nc_error(N_E_INVALID_OPERATION, NULL, "type %s is not registered", name);
	*rhValue = &t->obj;
	return N_OK;
}

/* Objects. */

NcObj *nc_new(const NcType *t)
{
	if (!t->objSize) {
		nc_error(N_E_NOT_SUPPORTED, NULL, "instances of %s can't be created", t->name);
		return NULL;
	}
	NcObj *o = calloc(1, t->objSize);
	o->type = t;
	o->refs = 1;
	const NcType *chain[16];
	int n = 0;
	for (const NcType *b = t; b && n < 16; b = nc_base(b))
		chain[n++] = b;
	while (n--)
		if (chain[n]->ops && chain[n]->ops->init && chain[n]->ops->init(o) < 0) {
			nc_unref(o); /* destroy ops see the zeroed contents of the parts not yet set up */
			return NULL;
		}
	return o;
}

NcObj *nc_ref(NcObj *o)
{
	if (o && o->refs >= 0)
		__atomic_add_fetch(&o->refs, 1, __ATOMIC_SEQ_CST);
	return o;
}

void nc_unref(NcObj *o)
{
	if (!o || o->refs < 0 || __atomic_sub_fetch(&o->refs, 1, __ATOMIC_SEQ_CST) > 0)
		return;
	for (const NcType *t = o->type; t; t = nc_base(t))
		if (t->ops && t->ops->destroy)
			t->ops->destroy(o);
	for (int i = 0; i < o->props.count; i++) {
		NcProp *p = o->props.items[i];
		free(p->name);
		nc_unref(p->value);
		free(p);
	}
	for (int i = 0; i < o->changed.count; i++)
		nc_cb_unref(o->changed.items[i]);
	for (int i = 0; i < o->handlers.count; i++) {
		NcHandler *h = o->handlers.items[i];
		free(h->event);
		nc_unref(h->handler);
		free(h);
	}
	nc_list_free(&o->props);
	nc_list_free(&o->changed);
	nc_list_free(&o->handlers);
	free(o);
}

int nc_is(const NcObj *o, const char *typeName)
{
	const NcType *t = nc_type(typeName);
	return o && t && nc_is_subclass(o->type, t);
}

int nc_out_obj(NcObj **r, NcObj *o)
{
	NC_CHECK_NULL(r);
	*r = nc_ref(o);
	return N_OK;
}

/* Generic property store and events. */

NcProp *nc_prop_find(NcObj *o, const char *name)
{
	for (int i = 0; i < o->props.count; i++) {
		NcProp *p = o->props.items[i];
		if (!strcmp(p->name, name))
			return p;
	}
	return NULL;
}

int nc_same(NcObj *a, NcObj *b, int *rResult)
{
	*rResult = a == b;
	return N_OK;
}

int nc_equals(NcObj *a, NcObj *b, int *rResult)
{
	if (a == b || !a || !b) {
		*rResult = a == b;
		return N_OK;
	}
	return NC_OP(a->type, equals)(a, b, rResult);
}

int nc_prop_set(NcObj *o, const char *name, NcObj *value)
{
	NC_CHECK_NULL(name);
	NcProp *p = nc_prop_find(o, name);
	int same = 0, r;
	if (!p) {
		p = calloc(1, sizeof(NcProp));
		p->name = strdup(name);
		nc_list_add(&o->props, p);
	} else if ((r = nc_equals(p->value, value, &same)) < 0)
		return r;
	if (same)
		return N_OK;
	nc_unref(p->value);
	p->value = nc_ref(value);
	return nc_fire_property_changed(o, name);
}

int nc_fire_property_changed(NcObj *o, const char *name)
{
	for (int i = 0; i < o->changed.count; i++) {
		NcCallback *cb = o->changed.items[i];
		int r = ((NcPropertyChangedFn)cb->fn)(o, (char *)name, cb->param);
		if (r)
			return r;
	}
	return N_OK;
}

int nc_fire_event(NcObj *o, const char *event)
{
	for (int i = 0; i < o->handlers.count; i++) {
		NcHandler *h = o->handlers.items[i];
		NcCallback *cb = strcmp(h->event, event) ? NULL : nc_value_callback(h->handler);
		int r = cb ? ((NcObjectCallbackFn)cb->fn)(o, cb->param) : 0;
		if (r)
			return r;
	}
	return N_OK;
}
