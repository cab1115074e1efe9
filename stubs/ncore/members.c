/*
 * Stand-in for the native core library (libNCore): properties, methods and events by name, driven
 * by the member tables of the type table. NObject..., NType... and reflection calls all run this
 * code. A property with neither get nor set lives in the object's generic property store; an
 * NExpandableObject takes properties of any name there.
 */
#include "ncore.h"
#include <stdio.h>

#define MAX_PARAMS 8

/* Parameter index of m ("name:Type,...") into name and type (64 bytes each); answers the count. */
int nc_param(const NcMember *m, int index, char *name, char *type)
{
	int n = 0;
	for (const char *s = m->params; s && *s; n++) {
		int len = strcspn(s, ","), c = strcspn(s, ":");
		if (c > len)
			c = len;
		if (n == index) {
			snprintf(name, 64, "%.*s", c, s);
			snprintf(type, 64, "%.*s", c < len ? len - c - 1 : 0, c < len ? s + c + 1 : "");
		}
		s += len + (s[len] == ',');
	}
	return n;
}

const NcMember *nc_member_find(const NcType *t, int kind, const char *name, int argc)
{
	for (; t && name; t = nc_base(t))
		for (int i = 0; i < t->memberCount; i++) {
			const NcMember *m = &t->members[i];
			if (m->kind == kind && !strcmp(m->name, name) && (argc < 0 || nc_param(m, -1, NULL, NULL) == argc))
				return m;
		}
	return NULL;
}

static int not_found(const NcType *t, const char *what, const char *name)
{
	return nc_error(N_E_ARGUMENT, "name", "%s has no %s '%s'", t->name, what, name);
}

static int expandable(const NcObj *o)
{
	return nc_is(o, "NExpandableObject");
}

/* Converts value v to the type named typeName (none or "NValue": any value) into *r, referenced. */
static int coerce(NcObj *v, const char *typeName, NcObj **r)
{
	const NcType *t = nc_type(typeName);
	unsigned char buf[32] = {0};
	int e = N_OK;
	*r = NULL;
	if (!v || !t || !strcmp(t->name, "NValue") || (nc_is(v, "NValue") && nc_value_type(v) == t)
			|| (!nc_is(v, "NValue") && nc_is_subclass(v->type, t)))
		*r = nc_ref(v);
	else if (t->code == NC_STRING || t->code == NC_OBJECT) {
		void *o = NULL;
		if ((e = nc_value_convert(v, t, 0, NULL, &o, sizeof(o))) >= 0)
			*r = t->code == NC_STRING ? nc_value_str(o) : nc_value_obj(o);
		t->code == NC_STRING ? free(o) : nc_unref(o);
	} else if (t->valueSize > sizeof(buf))
		e = nc_error(N_E_INVALID_CAST, NULL, "can't convert to %s", t->name);
	else if ((e = nc_value_convert(v, t, 0, NULL, buf, t->valueSize)) >= 0)
		*r = nc_value_new(t, buf, t->valueSize, 0);
	return e;
}

/* Properties. */

static int get_prop(const NcType *t, NcObj *o, const char *name, NcObj **rValue)
{
	NC_CHECK_NULL(name);
	NC_CHECK_NULL(rValue);
	const NcMember *m = nc_member_find(t, NC_M_PROPERTY, name, -1);
	NcProp *p = nc_prop_find(o, name);
	*rValue = NULL;
	if (!m && !expandable(o))
		return not_found(t, "property", name);
	if (m && m->get)
		return m->get(o, rValue);
	if (m && m->set)
		return nc_error(N_E_NOT_SUPPORTED, "name", "property '%s' of %s can't be read", name, t->name);
	if (p)
		return nc_out_obj(rValue, p->value);
	return m && m->defaultValue ? nc_value_parse(nc_type(m->type), m->defaultValue, rValue) : N_OK;
}

/* Sets value (reset: the default, NULL when there's none) after converting it to the property type. */
static int set_prop(const NcType *t, NcObj *o, const char *name, NcObj *value, int reset)
{
	NC_CHECK_NULL(name);
	const NcMember *m = nc_member_find(t, NC_M_PROPERTY, name, -1);
	NcObj *v = NULL;
	int r;
	if (!m && !expandable(o))
		return not_found(t, "property", name);
	if (m && m->get && !m->set)
		return nc_error(N_E_NOT_SUPPORTED, "name", "property '%s' of %s is read-only", name, t->name);
	if (reset)
		r = m && m->defaultValue ? nc_value_parse(nc_type(m->type), m->defaultValue, &v) : N_OK;
	else
		r = coerce(value, m ? m->type : NULL, &v);
	if (r >= 0)
		r = m && m->set ? m->set(o, v) : nc_prop_set(o, name, v);
	nc_unref(v);
	return r;
}

int nc_get_property(NcObj *o, const char *name, NcObj **rValue)
{
	NC_CHECK_NULL(o);
	return get_prop(o->type, o, name, rValue);
}

int nc_set_property(NcObj *o, const char *name, NcObj *value)
{
	NC_CHECK_NULL(o);
	return set_prop(o->type, o, name, value, 0);
}

int nc_reset_property(NcObj *o, const char *name)
{
	NC_CHECK_NULL(o);
	return set_prop(o->type, o, name, NULL, 1);
}

/* Calls fn(dst, name, value) for each readable and writable property of t on src: the declared ones,
 * then an expandable object's own. */
typedef int (*PropFn)(NcObj *dst, const char *name, NcObj *value);

static int each_prop(const NcType *t, NcObj *src, NcObj *dst, PropFn fn)
{
	int r = N_OK;
	for (const NcType *b = t; b && r >= 0; b = nc_base(b))
		for (int i = 0; i < b->memberCount && r >= 0; i++) {
			const NcMember *m = &b->members[i];
			NcObj *v = NULL;
			if (m->kind != NC_M_PROPERTY || !m->get != !m->set || nc_member_find(t, NC_M_PROPERTY, m->name, -1) != m)
				continue;
			if ((r = get_prop(t, src, m->name, &v)) >= 0)
				r = fn(dst, m->name, v);
			nc_unref(v);
		}
	for (int i = 0; expandable(src) && i < src->props.count && r >= 0; i++) {
		NcProp *p = src->props.items[i];
		if (!nc_member_find(t, NC_M_PROPERTY, p->name, -1))
			r = fn(dst, p->name, p->value);
	}
	return r;
}

/* Copies onto dst the properties that it can take. */
static int copy_one(NcObj *dst, const char *name, NcObj *value)
{
	const NcMember *m = nc_member_find(dst->type, NC_M_PROPERTY, name, -1);
	return (m && !m->get == !m->set) || (!m && expandable(dst)) ? nc_set_property(dst, name, value) : N_OK;
}

static int reset_one(NcObj *o, const char *name, NcObj *value)
{
	return nc_reset_property(o, name);
}

/* Methods. */

int nc_invoke_member(NcObj *o, const NcMember *m, NcObj **args, int argc, NcObj **rResult)
{
	char name[64], type[64];
	NcObj *a[MAX_PARAMS] = {0};
	int n = nc_param(m, -1, NULL, NULL), r = N_OK;
	NC_CHECK_NULL(rResult);
	*rResult = NULL;
	if (argc != n || n > MAX_PARAMS)
		return nc_error(N_E_ARGUMENT, "parameters", "%s takes %d parameters, not %d", m->name, n, argc);
	if (n && !args)
		return nc_error(N_E_ARGUMENT_NULL, "parameters", "parameters is null");
	for (int i = 0; i < n && r >= 0; i++)
		r = (nc_param(m, i, name, type), coerce(args[i], type, &a[i]));
	if (r >= 0)
		r = m->invoke(o, a, n, rResult);
	for (int i = 0; i < n; i++)
		nc_unref(a[i]);
	return r;
}

int nc_invoke_bag(NcObj *o, const NcMember *m, NcObj *bag, NcObj **rResult)
{
	char name[64], type[64];
	NcObj *a[MAX_PARAMS];
	int n = nc_param(m, -1, NULL, NULL);
	NC_CHECK_NULL(bag);
	if (nc_bag_count(bag) != n || n > MAX_PARAMS)
		return nc_error(N_E_ARGUMENT, "parameters", "%s takes %d parameters, not %d", m->name, n, nc_bag_count(bag));
	for (int i = 0; i < n; i++) {
		NcProp *q = (nc_param(m, i, name, type), nc_bag_find(bag, name));
		if (!q)
			return nc_error(N_E_ARGUMENT, "parameters", "parameter '%s' of %s is missing", name, m->name);
		a[i] = q->value;
	}
	return nc_invoke_member(o, m, a, n, rResult);
}

int nc_invoke_str(NcObj *o, const NcMember *m, const char *params, NcObj **rResult)
{
	NcObj *bag;
	int r = nc_bag_parse(params ? params : "", NULL, &bag);
	if (r >= 0)
		r = nc_invoke_bag(o, m, bag, rResult);
	nc_unref(bag);
	return r;
}

/* Finds the method for argc arguments; with no such overload, one of another count reports it. */
static int find_method(const NcType *t, const char *name, int argc, const NcMember **m)
{
	NC_CHECK_NULL(name);
	if (!(*m = nc_member_find(t, NC_M_METHOD, name, argc)) && !(*m = nc_member_find(t, NC_M_METHOD, name, -1)))
		return not_found(t, "method", name);
	return N_OK;
}

int nc_invoke(NcObj *o, const char *name, NcObj **args, int argc, NcObj **rResult)
{
	const NcMember *m;
	NC_CHECK_NULL(o);
	int r = find_method(o->type, name, argc, &m);
	return r < 0 ? r : nc_invoke_member(o, m, args, argc, rResult);
}

static int invoke_bag(const NcType *t, NcObj *o, const char *name, NcObj *bag, NcObj **rResult)
{
	const NcMember *m;
	int r = find_method(t, name, nc_bag_count(bag), &m);
	return r < 0 ? r : nc_invoke_bag(o, m, bag, rResult);
}

static int invoke_str(const NcType *t, NcObj *o, const char *name, const char *params, NcObj **rResult)
{
	NcObj *bag;
	int r = nc_bag_parse(params ? params : "", NULL, &bag);
	if (r >= 0)
		r = invoke_bag(t, o, name, bag, rResult);
	nc_unref(bag);
	return r;
}

/* Events: handlers are callback values, matched on removal by their callback. */

static int add_handler(const NcType *t, NcObj *o, const char *name, NcObj *hHandler)
{
	NC_CHECK_NULL(name);
	NC_CHECK_NULL(hHandler);
	if (!nc_member_find(t, NC_M_EVENT, name, -1))
		return not_found(t, "event", name);
	if (!nc_value_callback(hHandler))
		return nc_error(N_E_ARGUMENT, "hHandler", "the handler is not a callback");
	NcHandler *h = malloc(sizeof(NcHandler));
	h->event = strdup(name);
	h->handler = nc_ref(hHandler);
	nc_list_add(&o->handlers, h);
	return N_OK;
}

static int remove_handler(const NcType *t, NcObj *o, const char *name, NcObj *hHandler)
{
	NC_CHECK_NULL(name);
	NC_CHECK_NULL(hHandler);
	if (!nc_member_find(t, NC_M_EVENT, name, -1))
		return not_found(t, "event", name);
	for (int i = 0; i < o->handlers.count; i++) {
		NcHandler *h = o->handlers.items[i];
		if (!strcmp(h->event, name) && nc_cb_equals(nc_value_callback(h->handler), nc_value_callback(hHandler))) {
			nc_list_remove_at(&o->handlers, i);
			free(h->event);
			nc_unref(h->handler);
			free(h);
			return N_OK;
		}
	}
	return nc_error(N_E_ARGUMENT, "hHandler", "the handler is not registered for '%s'", name);
}

/* NObject exports. */

NC_API int NObjectGetPropertyN(NcObj *hObject, const char *hName, NcObj **rhValue)
{
	return nc_get_property(hObject, hName, rhValue);
}

NC_API int NObjectSetPropertyN(NcObj *hObject, const char *hName, NcObj *hValue)
{
	return nc_set_property(hObject, hName, hValue);
}

NC_API int NObjectResetPropertyN(NcObj *hObject, const char *hName)
{
	return nc_reset_property(hObject, hName);
}

NC_API int NObjectCopyProperties(NcObj *hDstObject, NcObj *hSrcObject)
{
	NC_CHECK_NULL(hDstObject);
	NC_CHECK_NULL(hSrcObject);
	return each_prop(hSrcObject->type, hSrcObject, hDstObject, copy_one);
}

NC_API int NObjectCaptureProperties(NcObj *hObject, NcObj *hProperties)
{
	NC_CHECK_NULL(hObject);
	NC_CHECK_NULL(hProperties);
	return each_prop(hObject->type, hObject, hProperties, nc_bag_set);
}

NC_API int NObjectInvokeN(NcObj *hObject, const char *hName, NcObj **parameters, int parameterCount, NcObj **rhResult)
{
	return nc_invoke(hObject, hName, parameters, parameterCount, rhResult);
}

NC_API int NObjectInvokeWithPropertyBagN(NcObj *hObject, const char *hName, NcObj *hParameters, NcObj **rhResult)
{
	NC_CHECK_NULL(hObject);
	return invoke_bag(hObject->type, hObject, hName, hParameters, rhResult);
}

NC_API int NObjectInvokeWithStringN(NcObj *hObject, const char *hName, const char *hParameters, NcObj **rhResult)
{
	NC_CHECK_NULL(hObject);
	return invoke_str(hObject->type, hObject, hName, hParameters, rhResult);
}

NC_API int NObjectAddHandlerN(NcObj *hObject, const char *hName, NcObj *hHandler)
{
	NC_CHECK_NULL(hObject);
	return add_handler(hObject->type, hObject, hName, hHandler);
}

NC_API int NObjectRemoveHandlerN(NcObj *hObject, const char *hName, NcObj *hHandler)
{
	NC_CHECK_NULL(hObject);
	return remove_handler(hObject->type, hObject, hName, hHandler);
}

NC_API int NObjectAddPropertyChanged(NcObj *hObject, NcCallback *hCallback)
{
	NC_CHECK_NULL(hObject);
	return nc_cb_list_add(&hObject->changed, hCallback);
}

NC_API int NObjectRemovePropertyChanged(NcObj *hObject, NcCallback *hCallback)
{
	NC_CHECK_NULL(hObject);
	return nc_cb_list_remove(&hObject->changed, hCallback);
}

/* NType exports: members of hType, on an instance hObject of it. */

static int of_type(NcObj *hType, NcObj *hObject, const NcType **t)
{
	NC_CHECK_NULL(hType);
	NC_CHECK_NULL(hObject);
	if (!nc_is(hType, "NType"))
		return nc_error(N_E_ARGUMENT, "hType", "hType is not a type");
	*t = (const NcType *)hType;
	if (!nc_is_subclass(hObject->type, *t))
		return nc_error(N_E_ARGUMENT, "hObject", "the object is a %s, not a %s", hObject->type->name, (*t)->name);
	return N_OK;
}

#define OF_TYPE(o) const NcType *t; int r = of_type(hType, o, &t); if (r < 0) return r

NC_API int NTypeGetPropertyValueN(NcObj *hType, NcObj *hObject, const char *hName, NcObj **rhValue)
{
	OF_TYPE(hObject);
	return get_prop(t, hObject, hName, rhValue);
}

NC_API int NTypeSetPropertyValueN(NcObj *hType, NcObj *hObject, const char *hName, NcObj *hValue)
{
	OF_TYPE(hObject);
	return set_prop(t, hObject, hName, hValue, 0);
}

NC_API int NTypeResetPropertyValueN(NcObj *hType, NcObj *hObject, const char *hName)
{
	OF_TYPE(hObject);
	return set_prop(t, hObject, hName, NULL, 1);
}

/* Resets every readable and writable property of the type to its default. */
NC_API int NTypeReset(NcObj *hType, NcObj *hObject)
{
	OF_TYPE(hObject);
	return each_prop(t, hObject, hObject, reset_one);
}

NC_API int NTypeCopyPropertyValues(NcObj *hType, NcObj *hDstObject, NcObj *hSrcObject)
{
	OF_TYPE(hDstObject);
	if ((r = of_type(hType, hSrcObject, &t)) < 0)
		return r;
	return each_prop(t, hSrcObject, hDstObject, copy_one);
}

NC_API int NTypeCapturePropertyValues(NcObj *hType, NcObj *hObject, NcObj *hProperties)
{
	OF_TYPE(hObject);
	NC_CHECK_NULL(hProperties);
	return each_prop(t, hObject, hProperties, nc_bag_set);
}

NC_API int NTypeInvokeMethodN(NcObj *hType, NcObj *hObject, const char *hName, NcObj **parameters, int parametersLength,
		NcObj **rhResult)
{
	const NcMember *m;
	OF_TYPE(hObject);
	return (r = find_method(t, hName, parametersLength, &m)) < 0 ? r
			: nc_invoke_member(hObject, m, parameters, parametersLength, rhResult);
}

NC_API int NTypeInvokeMethodWithPropertyBagN(NcObj *hType, NcObj *hObject, const char *hName, NcObj *hParameters,
		NcObj **rhResult)
{
	OF_TYPE(hObject);
	return invoke_bag(t, hObject, hName, hParameters, rhResult);
}

NC_API int NTypeInvokeMethodWithStringN(NcObj *hType, NcObj *hObject, const char *hName, const char *hParameters,
		NcObj **rhResult)
{
	OF_TYPE(hObject);
	return invoke_str(t, hObject, hName, hParameters, rhResult);
}

NC_API int NTypeAddEventHandlerN(NcObj *hType, NcObj *hObject, const char *hName, NcObj *hHandler)
{
	OF_TYPE(hObject);
	return add_handler(t, hObject, hName, hHandler);
}

NC_API int NTypeRemoveEventHandlerN(NcObj *hType, NcObj *hObject, const char *hName, NcObj *hHandler)
{
	OF_TYPE(hObject);
	return remove_handler(t, hObject, hName, hHandler);
}
