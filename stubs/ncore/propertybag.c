/*
 * Stand-in for the native core library (libNCore): property bags. A bag is an ordered list of
 * name/value pairs that tells its collection-changed callbacks (and "CollectionChanged" handlers)
 * of every change, and reads and writes the text form "name=value;name=value". A format of two
 * characters replaces the pair and name/value separators (",:" gives "name:value,name:value").
 */
#include "ncore.h"

typedef struct {
	NcObj obj;
	NcList pairs;   /* NcProp*, in order */
	NcList changed; /* NcCallback*: collection-changed */
} Bag;

static Bag *as_bag(NcObj *o)
{
	return nc_is(o, "NPropertyBag") ? (Bag *)o : NULL;
}

#define BAG(b, h) Bag *b = as_bag(h); \
	if (!b) return h ? nc_error(N_E_ARGUMENT, #h, "%s is not a property bag", #h) : nc_error(N_E_ARGUMENT_NULL, #h, "%s is null", #h)

static int find(Bag *b, const char *key)
{
	for (int i = 0; key && i < b->pairs.count; i++)
		if (!strcmp(((NcProp *)b->pairs.items[i])->name, key))
			return i;
	return -1;
}

static NcProp *at(Bag *b, int index)
{
	if (index < 0 || index >= b->pairs.count) {
		nc_error(N_E_INDEX_OUT_OF_RANGE, "index", "index %d is out of range 0..%d", index, b->pairs.count - 1);
		return NULL;
	}
	return b->pairs.items[index];
}

static void pair_free(NcProp *p)
{
	free(p->name);
	nc_unref(p->value);
	free(p);
}

/* The bag's "IsReadOnly" property (generic store, default false) refuses every change. */
static int writable(Bag *b)
{
	NcProp *p = nc_prop_find(&b->obj, "IsReadOnly");
	int ro = 0;
	if (p && p->value)
		nc_value_convert(p->value, nc_type("Boolean"), 0, NULL, &ro, sizeof ro);
	return ro ? nc_error(N_E_INVALID_OPERATION, NULL, "the property bag is read-only") : N_OK;
}

/* Items are single pairs (the NNameValuePairData layout) or none. */
static int changed(Bag *b, int action, NcProp *item, int newIndex, NcProp *old, int oldIndex)
{
	int r = nc_fire_collection_changed(&b->changed, &b->obj, action, item, item ? newIndex : -1, item != NULL,
			old, old ? oldIndex : -1, old != NULL);
	return r ? r : nc_fire_event(&b->obj, "CollectionChanged");
}

/* Adds a pair; with replace, an existing name takes the new value instead of failing. */
static int bag_add(Bag *b, const char *key, NcObj *value, int replace)
{
	int r = writable(b), i = find(b, key);
	if (r < 0)
		return r;
	NC_CHECK_NULL(key);
	if (i >= 0) {
		if (!replace)
			return nc_error(N_E_ARGUMENT, "key", "the property bag already holds '%s'", key);
		NcProp *p = b->pairs.items[i], old = *p;
		p->value = nc_ref(value);
		r = changed(b, NC_CC_REPLACE, p, i, &old, i);
		nc_unref(old.value);
		return r;
	}
	NcProp *p = malloc(sizeof(NcProp));
	p->name = strdup(key);
	p->value = nc_ref(value);
	nc_list_add(&b->pairs, p);
	return changed(b, NC_CC_ADD, p, b->pairs.count - 1, NULL, 0);
}

static int bag_remove_at(Bag *b, int index)
{
	int r = writable(b);
	if (r < 0 || !at(b, index))
		return r < 0 ? r : N_E_INDEX_OUT_OF_RANGE;
	NcProp *p = nc_list_remove_at(&b->pairs, index);
	r = changed(b, NC_CC_REMOVE, NULL, 0, p, index);
	pair_free(p);
	return r;
}

static int bag_clear(Bag *b)
{
	int r = writable(b);
	if (r < 0 || !b->pairs.count)
		return r;
	while (b->pairs.count)
		pair_free(nc_list_remove_at(&b->pairs, b->pairs.count - 1));
	return changed(b, NC_CC_RESET, NULL, 0, NULL, 0);
}

/* Text form. */

static int separators(const char *format, char *pairSep, char *nameSep)
{
	*pairSep = ';';
	*nameSep = '=';
	if (!format || !*format)
		return N_OK;
	if (strlen(format) != 2 || format[0] == format[1])
		return nc_error(N_E_ARGUMENT, "format", "format \"%s\" is not two different separators", format);
	*pairSep = format[0];
	*nameSep = format[1];
	return N_OK;
}

/* Values are read as strings. Fails with N_E_FORMAT on a pair without a name or separator. */
int nc_bag_parse(const char *text, const char *format, NcObj **rhValue)
{
	char ps, ns;
	int r = separators(format, &ps, &ns);
	NC_CHECK_NULL(text);
	NC_CHECK_NULL(rhValue);
	*rhValue = NULL;
	if (r < 0)
		return r;
	Bag *b = (Bag *)nc_new(nc_type("NPropertyBag"));
	if (!b)
		return nc_last_error();
	for (const char *s = text; *s && r >= 0;) {
		const char *end = s + strcspn(s, (char[]){ps, 0}), *eq = memchr(s, ns, end - s);
		char *name = eq && eq > s ? strndup(s, eq - s) : NULL;
		if (!name || find(b, name) >= 0)
			r = nc_error(N_E_FORMAT, "value", "\"%.*s\" is not a new name%cvalue pair", (int)(end - s), s, ns);
		else {
			char *valueText = strndup(eq + 1, end - eq - 1);
			NcObj *v = nc_value_str(valueText);
			r = bag_add(b, name, v, 0);
			nc_unref(v);
			free(valueText);
		}
		free(name);
		s = *end ? end + 1 : end;
	}
	if (r < 0)
		nc_unref(&b->obj);
	else
		*rhValue = &b->obj;
	return r;
}

static int bag_tostr(NcObj *o, const char *format, char **rValue)
{
	Bag *b = (Bag *)o;
	NcBytes out = {0};
	char ps, ns;
	int r = separators(format, &ps, &ns);
	for (int i = 0; i < b->pairs.count && r >= 0; i++) {
		NcProp *p = b->pairs.items[i];
		char *s = NULL;
		if (p->value)
			r = nc_value_to_string(p->value, NULL, &s);
		if (i)
			nc_bytes_add(&out, &ps, 1);
		nc_bytes_add(&out, p->name, strlen(p->name));
		nc_bytes_add(&out, &ns, 1);
		nc_bytes_add(&out, s ? s : "", s ? strlen(s) : 0);
		free(s);
	}
	nc_bytes_add(&out, "", 1);
	if (r < 0)
		nc_bytes_free(&out);
	*rValue = (char *)out.data;
	return r;
}

/* Object behaviour: bags equal by their pairs in order; clones copy the pairs. */

static void bag_destroy(NcObj *o)
{
	Bag *b = (Bag *)o;
	while (b->pairs.count)
		pair_free(nc_list_remove_at(&b->pairs, b->pairs.count - 1));
	for (int i = 0; i < b->changed.count; i++)
		nc_cb_unref(b->changed.items[i]);
	nc_list_free(&b->pairs);
	nc_list_free(&b->changed);
}

static int bag_equals(NcObj *a, NcObj *o, int *rResult)
{
	Bag *b = (Bag *)a, *c = as_bag(o);
	int r = N_OK;
	*rResult = c && b->pairs.count == c->pairs.count;
	for (int i = 0; *rResult && i < b->pairs.count && r >= 0; i++) { /* the same names with equal values, in any order */
		NcProp *p = b->pairs.items[i];
		int k = find(c, p->name);
		if (!(*rResult = k >= 0))
			break;
		r = nc_equals(p->value, ((NcProp *)c->pairs.items[k])->value, rResult);
	}
	return r;
}

static int bag_hash(NcObj *o, int *rValue)
{
	Bag *b = (Bag *)o;
	unsigned h = b->pairs.count;
	int r = N_OK;
	for (int i = 0; i < b->pairs.count && r >= 0; i++) { /* a sum over the pairs, as equal bags may differ in order */
		NcProp *p = b->pairs.items[i];
		int vh = 0;
		unsigned ph = 0;
		if (p->value)
			r = NC_OP(p->value->type, hash)(p->value, &vh);
		for (const char *s = p->name; *s; s++)
			ph = ph * 31 + *s;
		h += ph * 31 + vh;
	}
	*rValue = (int)h;
	return r;
}

static int bag_clone(NcObj *o, NcObj **rClone)
{
	Bag *b = (Bag *)o, *c = (Bag *)nc_new(o->type);
	if (!c)
		return nc_last_error();
	for (int i = 0; i < b->pairs.count; i++) {
		NcProp *p = b->pairs.items[i];
		bag_add(c, p->name, p->value, 0);
	}
	for (int i = 0; i < o->props.count; i++)
		nc_prop_set(&c->obj, ((NcProp *)o->props.items[i])->name, ((NcProp *)o->props.items[i])->value);
	c->obj.flags = o->flags;
	*rClone = &c->obj;
	return N_OK;
}

/* Members by name. Arguments arrive converted to the parameter types. */

static int arg_str(NcObj *v, char **r)
{
	*r = NULL;
	return v ? nc_value_to_string(v, NULL, r) : N_OK;
}

static int get_count(NcObj *o, NcObj **rValue)
{
	*rValue = nc_value_int(((Bag *)o)->pairs.count);
	return N_OK;
}

static int m_add(NcObj *o, NcObj **args, int argc, NcObj **rResult)
{
	char *key;
	int r = arg_str(args[0], &key);
	if (r >= 0)
		r = bag_add((Bag *)o, key, args[1], 0);
	free(key);
	return r;
}

static int m_contains(NcObj *o, NcObj **args, int argc, NcObj **rResult)
{
	char *key;
	int r = arg_str(args[0], &key);
	if (r >= 0)
		*rResult = nc_value_bool(find((Bag *)o, key) >= 0);
	free(key);
	return r;
}

static int m_remove(NcObj *o, NcObj **args, int argc, NcObj **rResult)
{
	char *key;
	int r = arg_str(args[0], &key), i = find((Bag *)o, key);
	if (r >= 0 && i >= 0)
		r = bag_remove_at((Bag *)o, i);
	if (r >= 0)
		*rResult = nc_value_bool(i >= 0);
	free(key);
	return r;
}

static int m_clear(NcObj *o, NcObj **args, int argc, NcObj **rResult)
{
	return bag_clear((Bag *)o);
}

static const NcMember bagMembers[] = {
	{ NC_M_PROPERTY, "Count", "Int32", .get = get_count },
	{ NC_M_PROPERTY, "IsReadOnly", "Boolean", .defaultValue = "false" },
	{ NC_M_METHOD, "Add", NULL, .invoke = m_add, .params = "key:String,value:NValue" },
	{ NC_M_METHOD, "Contains", "Boolean", .invoke = m_contains, .params = "key:String" },
	{ NC_M_METHOD, "Remove", "Boolean", .invoke = m_remove, .params = "key:String" },
	{ NC_M_METHOD, "Clear", NULL, .invoke = m_clear },
	{ NC_M_EVENT, "CollectionChanged", "NObjectCallback" },
};

static const NcOps bagOps = { .destroy = bag_destroy, .equals = bag_equals, .hash = bag_hash,
	.tostr = bag_tostr, .clone = bag_clone };

static NcType bagTypes[] = {
	{ .name = "NPropertyBag", .code = NC_OBJECT, .base = "NObject", .module = "NCore",
		.traits = NC_TR_PUBLIC | NC_TR_OBJECT | NC_TR_HANDLE | NC_TR_DISPOSABLE | NC_TR_SEALED | NC_TR_EQUATABLE
			| NC_TR_PARSABLE | NC_TR_CLONEABLE,
		.objSize = sizeof(Bag), .ops = &bagOps, .members = bagMembers,
		.memberCount = sizeof(bagMembers) / sizeof(bagMembers[0]) },
};

__attribute__((constructor)) static void register_bag_types(void)
{
	nc_register_types(bagTypes, 1);
}

/* Helpers for members.c. */

int nc_bag_count(NcObj *bag)
{
	return as_bag(bag) ? ((Bag *)bag)->pairs.count : 0;
}

NcProp *nc_bag_find(NcObj *bag, const char *name)
{
	int i = as_bag(bag) ? find((Bag *)bag, name) : -1;
	return i >= 0 ? ((Bag *)bag)->pairs.items[i] : NULL;
}

int nc_bag_set(NcObj *bag, const char *name, NcObj *value)
{
	BAG(b, bag);
	return bag_add(b, name, value, 1);
}

/* Exports. */

NC_TYPE_OF(NPropertyBagTypeOf, "NPropertyBag")

NC_API int NPropertyBagCreate(NcObj **rhValue)
{
	NC_CHECK_NULL(rhValue);
	return (*rhValue = nc_new(nc_type("NPropertyBag"))) ? N_OK : nc_last_error();
}

NC_API int NPropertyBagGetCount(NcObj *hPropertyBag, int *rValue)
{
	BAG(b, hPropertyBag);
	NC_CHECK_NULL(rValue);
	*rValue = b->pairs.count;
	return N_OK;
}

NC_API int NNameValuePairCreateN(const char *hName, NcObj *hValue, NcProp *pValue)
{
	NC_CHECK_NULL(pValue);
	pValue->name = nc_strdup(hName);
	pValue->value = nc_ref(hValue);
	return N_OK;
}

NC_API int NNameValuePairDispose(NcProp *pValue)
{
	if (pValue) {
		free(pValue->name);
		nc_unref(pValue->value);
		memset(pValue, 0, sizeof(NcProp));
	}
	return N_OK;
}

NC_API int NPropertyBagGetAt(NcObj *hPropertyBag, int index, NcProp *value)
{
	BAG(b, hPropertyBag);
	NC_CHECK_NULL(value);
	NcProp *p = at(b, index);
	return p ? NNameValuePairCreateN(p->name, p->value, value) : N_E_INDEX_OUT_OF_RANGE;
}

NC_API int NPropertyBagToArray(NcObj *hPropertyBag, NcProp **rarValues, int *rValueCount)
{
	BAG(b, hPropertyBag);
	NC_CHECK_NULL(rarValues);
	NC_CHECK_NULL(rValueCount);
	*rarValues = b->pairs.count ? calloc(b->pairs.count, sizeof(NcProp)) : NULL;
	for (int i = 0; i < b->pairs.count; i++)
		NNameValuePairCreateN(((NcProp *)b->pairs.items[i])->name, ((NcProp *)b->pairs.items[i])->value, &(*rarValues)[i]);
	*rValueCount = b->pairs.count;
	return N_OK;
}

NC_API int NPropertyBagGetKey(NcObj *hPropertyBag, int index, char **rhValue)
{
	BAG(b, hPropertyBag);
	NcProp *p = at(b, index);
	return p ? nc_out_str(rhValue, p->name) : N_E_INDEX_OUT_OF_RANGE;
}

NC_API int NPropertyBagGetKeys(NcObj *hPropertyBag, char ***rarhValues, int *rValueCount)
{
	BAG(b, hPropertyBag);
	NC_CHECK_NULL(rarhValues);
	NC_CHECK_NULL(rValueCount);
	*rarhValues = b->pairs.count ? calloc(b->pairs.count, sizeof(char *)) : NULL;
	for (int i = 0; i < b->pairs.count; i++)
		(*rarhValues)[i] = strdup(((NcProp *)b->pairs.items[i])->name);
	*rValueCount = b->pairs.count;
	return N_OK;
}

NC_API int NPropertyBagGetValue(NcObj *hPropertyBag, int index, NcObj **rhValue)
{
	BAG(b, hPropertyBag);
	NcProp *p = at(b, index);
	return p ? nc_out_obj(rhValue, p->value) : N_E_INDEX_OUT_OF_RANGE;
}

NC_API int NPropertyBagGetValues(NcObj *hPropertyBag, NcObj ***rarhValues, int *rValueCount)
{
	BAG(b, hPropertyBag);
	NC_CHECK_NULL(rarhValues);
	NC_CHECK_NULL(rValueCount);
	*rarhValues = b->pairs.count ? calloc(b->pairs.count, sizeof(NcObj *)) : NULL;
	for (int i = 0; i < b->pairs.count; i++)
		(*rarhValues)[i] = nc_ref(((NcProp *)b->pairs.items[i])->value);
	*rValueCount = b->pairs.count;
	return N_OK;
}

NC_API int NPropertyBagAddPair(NcObj *hPropertyBag, NcProp *value)
{
	BAG(b, hPropertyBag);
	NC_CHECK_NULL(value);
	return bag_add(b, value->name, value->value, 0);
}

NC_API int NPropertyBagAddN(NcObj *hPropertyBag, const char *key, NcObj *hValue)
{
	BAG(b, hPropertyBag);
	return bag_add(b, key, hValue, 0);
}

NC_API int NPropertyBagSetN(NcObj *hPropertyBag, const char *key, NcObj *hValue)
{
	BAG(b, hPropertyBag);
	return bag_add(b, key, hValue, 1);
}

NC_API int NPropertyBagRemoveAt(NcObj *hPropertyBag, int index)
{
	BAG(b, hPropertyBag);
	return bag_remove_at(b, index);
}

NC_API int NPropertyBagRemoveN(NcObj *hPropertyBag, const char *key, int *rResult)
{
	BAG(b, hPropertyBag);
	NC_CHECK_NULL(key);
	int i = find(b, key), r = i >= 0 ? bag_remove_at(b, i) : N_OK;
	if (rResult && r >= 0)
		*rResult = i >= 0;
	return r;
}

NC_API int NPropertyBagClear(NcObj *hPropertyBag)
{
	BAG(b, hPropertyBag);
	return bag_clear(b);
}

NC_API int NPropertyBagContainsN(NcObj *hPropertyBag, const char *key, int *rResult)
{
	BAG(b, hPropertyBag);
	NC_CHECK_NULL(key);
	NC_CHECK_NULL(rResult);
	*rResult = find(b, key) >= 0;
	return N_OK;
}

NC_API int NPropertyBagTryGetN(NcObj *hPropertyBag, const char *key, NcObj **rhValue, int *rResult)
{
	BAG(b, hPropertyBag);
	NC_CHECK_NULL(key);
	NC_CHECK_NULL(rhValue);
	int i = find(b, key);
	*rhValue = i >= 0 ? nc_ref(((NcProp *)b->pairs.items[i])->value) : NULL;
	if (rResult)
		*rResult = i >= 0;
	return N_OK;
}

NC_API int NPropertyBagGetN(NcObj *hPropertyBag, const char *key, NcObj **rhValue)
{
	int found = 0, r = NPropertyBagTryGetN(hPropertyBag, key, rhValue, &found);
	return r < 0 || found ? r : nc_error(N_E_ARGUMENT, "key", "the property bag holds no '%s'", key);
}

NC_API int NPropertyBagCopyTo(NcObj *hPropertyBag, NcObj *hOtherPropertyBag)
{
	BAG(b, hPropertyBag);
	BAG(other, hOtherPropertyBag);
	int r = N_OK;
	for (int i = 0; i < b->pairs.count && r >= 0; i++)
		r = bag_add(other, ((NcProp *)b->pairs.items[i])->name, ((NcProp *)b->pairs.items[i])->value, 1);
	return r;
}

NC_API int NPropertyBagApplyTo(NcObj *hPropertyBag, NcObj *hObject)
{
	BAG(b, hPropertyBag);
	NC_CHECK_NULL(hObject);
	int r = N_OK;
	for (int i = 0; i < b->pairs.count && r >= 0; i++)
		r = nc_set_property(hObject, ((NcProp *)b->pairs.items[i])->name, ((NcProp *)b->pairs.items[i])->value);
	return r;
}

NC_API int NPropertyBagParseN(const char *value, const char *format, NcObj **rhValue)
{
	return nc_bag_parse(value, format, rhValue);
}

NC_API int NPropertyBagTryParseN(const char *value, const char *format, NcObj **rhValue, int *rResult)
{
	NC_CHECK_NULL(rResult);
	int r = nc_bag_parse(value, format, rhValue);
	*rResult = r >= 0;
	return r == N_E_FORMAT ? N_OK : r;
}

NC_API int NPropertyBagAddCollectionChanged(NcObj *hObject, NcCallback *hCallback)
{
	BAG(b, hObject);
	return nc_cb_list_add(&b->changed, hCallback);
}

NC_API int NPropertyBagRemoveCollectionChanged(NcObj *hObject, NcCallback *hCallback)
{
	BAG(b, hObject);
	return nc_cb_list_remove(&b->changed, hCallback);
}
