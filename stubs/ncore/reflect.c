/*
 * Stand-in for the native core library (libNCore): reflection. An info object describes one member
 * (NcMember) of one type of the type table; the NType...Declared... lists hand out a type's own
 * members. NMethodInfo invokes through members.c, the code that invoke by name runs; a property
 * info's GetValue/SetValue/ResetValue run the by-name property code. A part object belongs to its
 * owner: NMethodInfo declares its parameters as a part.
 */
#include "ncore.h"
#include <stdio.h>

/* Member m of type decl; a parameter info is parameter index of method m (-1: the return). */
typedef struct {
	NcObj obj;
	const NcType *decl;
	const NcMember *m;
	int index;
} Info;

/* A part object: the part of owner (referenced) that its type describes. */
typedef struct {
	NcObj obj;
	NcObj *owner;
} Part;

#define INFO(o) ((Info *)(o))

static const char *const kindNames[] = { NULL, "Property", "Method", "Constructor", "Event", "Constant",
	"EnumConstant", "Field", "Part" };
static const char *const infoTypes[] = { NULL, "NPropertyInfo", "NMethodInfo", "NMethodInfo", "NEventInfo",
	"NConstantInfo", "NEnumConstantInfo", "NPropertyInfo", "NObjectPartInfo" };

/* Info and part objects are made here only (their types can't be created). */
static NcObj *alloc_obj(const NcType *t, size_t size)
{
	NcObj *o = calloc(1, size);
	o->type = t;
	o->refs = 1;
	return o;
}

static int new_info(const NcType *decl, const NcMember *m, int index, const char *typeName, NcObj **r)
{
	Info *i = (Info *)alloc_obj(nc_type(typeName), sizeof(Info));
	i->decl = decl;
	i->m = m;
	i->index = index;
	*r = &i->obj;
	return N_OK;
}

static int member_info(const NcType *decl, const NcMember *m, NcObj **r)
{
	return new_info(decl, m, 0, m->kind == NC_M_PART && m->partType ? m->partType : infoTypes[m->kind], r);
}

int nc_param(const NcMember *m, int index, char *name, char *type); /* members.c */

/* The index-th own member of t of kind (of that name when name isn't NULL). */
static const NcMember *own_at(const NcType *t, int kind, const char *name, int index)
{
	for (int i = 0; i < t->memberCount; i++) {
		const NcMember *m = &t->members[i];
		if (m->kind == kind && (!name || !strcmp(m->name, name)) && !index--)
			return m;
	}
	return NULL;
}

static int own_count(const NcType *t, int kind, const char *name)
{
	int n = 0;
	while (own_at(t, kind, name, n))
		n++;
	return n;
}

static int check(NcObj *h, const char *typeName)
{
	NC_CHECK_NULL(h);
	return nc_is(h, typeName) ? N_OK : nc_error(N_E_ARGUMENT, NULL, "the object is a %s, not a %s", h->type->name,
			typeName);
}

/* Items of an out array: member i of kind (named name) of type a, or parameter i of method info a. */
static int item(const void *a, int kind, const char *name, int i, NcObj **r)
{
	return kind ? member_info(a, own_at(a, kind, name, i), r)
			: new_info(INFO(a)->decl, INFO(a)->m, i, "NParameterInfo", r);
}

/* Allocates the block of n items (NObjectUnrefArray frees it). */
static int out_all(const void *a, int kind, const char *name, int n, NcObj ***rarhValues, int *rValueCount)
{
	NC_CHECK_NULL(rarhValues);
	NC_CHECK_NULL(rValueCount);
	NcObj **v = n ? calloc(n, sizeof(NcObj *)) : NULL;
	int r = N_OK, i = 0;
	for (; i < n && r >= 0; i++)
		r = item(a, kind, name, i, &v[i]);
	if (r < 0) {
		while (i--)
			nc_unref(v[i]);
		free(v);
		v = NULL;
		n = 0;
	}
	*rarhValues = v;
	*rValueCount = n;
	return r;
}

static int out_at(const void *a, int kind, int count, int index, NcObj **rhValue)
{
	NC_CHECK_NULL(rhValue);
	if (index < 0 || index >= count)
		return nc_error(N_E_INDEX_OUT_OF_RANGE, "index", "index %d is out of range 0..%d", index, count - 1);
	return item(a, kind, NULL, index, rhValue);
}

static int not_declared(const NcType *t, int kind, const char *name)
{
	return nc_error(N_E_ARGUMENT, "name", "%s declares no %s '%s'", t->name, kindNames[kind], name);
}

static int by_name(const NcType *t, int kind, const char *name, NcObj **rhValue)
{
	NC_CHECK_NULL(name);
	NC_CHECK_NULL(rhValue);
	const NcMember *m = own_at(t, kind, name, 0);
	return m ? member_info(t, m, rhValue) : not_declared(t, kind, name);
}

static int all_by_name(const NcType *t, int kind, const char *name, NcObj ***rarhValues, int *rValueCount)
{
	NC_CHECK_NULL(name);
	int n = own_count(t, kind, name);
	return n ? out_all(t, kind, name, n, rarhValues, rValueCount) : not_declared(t, kind, name);
}

/* Where the declared members are: a type, or the part type of an object part info. */
static int of_type(NcObj *h, const NcType **t)
{
	int r = check(h, "NType");
	*t = (const NcType *)h;
	return r;
}

static int of_part(NcObj *h, const NcType **t)
{
	int r = check(h, "NObjectPartInfo");
	if (r >= 0 && !(*t = nc_type(INFO(h)->m->type)))
		r = nc_error(N_E_INVALID_OPERATION, NULL, "part type %s is not registered", INFO(h)->m->type);
	return r;
}

#define WITH(get, call) const NcType *t; int r = get(h, &t); return r < 0 ? r : (call)
#define LIST(P, get, K, Ks, kind) \
	NC_API int P##GetDeclared##K##Count(NcObj *h, int *rValue) \
	{ WITH(get, rValue ? (*rValue = own_count(t, kind, NULL), N_OK) \
			: nc_error(N_E_ARGUMENT_NULL, "rValue", "rValue is null")); } \
	NC_API int P##GetDeclared##K(NcObj *h, int index, NcObj **rhValue) \
	{ WITH(get, out_at(t, kind, own_count(t, kind, NULL), index, rhValue)); } \
	NC_API int P##GetDeclared##Ks(NcObj *h, NcObj ***rarhValues, int *rValueCount) \
	{ WITH(get, out_all(t, kind, NULL, own_count(t, kind, NULL), rarhValues, rValueCount)); }
#define NAMED(P, get, K, kind) \
	NC_API int P##GetDeclared##K##WithNameN(NcObj *h, const char *hName, NcObj **rhValue) \
	{ WITH(get, by_name(t, kind, hName, rhValue)); }

LIST(NType, of_type, EnumConstant, EnumConstants, NC_M_ENUM_CONSTANT)
NAMED(NType, of_type, EnumConstant, NC_M_ENUM_CONSTANT)
LIST(NType, of_type, Field, Fields, NC_M_FIELD)
NAMED(NType, of_type, Field, NC_M_FIELD)
LIST(NType, of_type, Constant, Constants, NC_M_CONSTANT)
NAMED(NType, of_type, Constant, NC_M_CONSTANT)
LIST(NType, of_type, Constructor, Constructors, NC_M_CONSTRUCTOR)
LIST(NType, of_type, Method, Methods, NC_M_METHOD)
NAMED(NType, of_type, Method, NC_M_METHOD)
LIST(NType, of_type, Property, Properties, NC_M_PROPERTY)
NAMED(NType, of_type, Property, NC_M_PROPERTY)
LIST(NType, of_type, Event, Events, NC_M_EVENT)
NAMED(NType, of_type, Event, NC_M_EVENT)
LIST(NType, of_type, Part, Parts, NC_M_PART)
NAMED(NType, of_type, Part, NC_M_PART)
LIST(NObjectPartInfo, of_part, Constant, Constants, NC_M_CONSTANT)
NAMED(NObjectPartInfo, of_part, Constant, NC_M_CONSTANT)
LIST(NObjectPartInfo, of_part, Method, Methods, NC_M_METHOD)
NAMED(NObjectPartInfo, of_part, Method, NC_M_METHOD)
LIST(NObjectPartInfo, of_part, Property, Properties, NC_M_PROPERTY)
NAMED(NObjectPartInfo, of_part, Property, NC_M_PROPERTY)
LIST(NObjectPartInfo, of_part, Event, Events, NC_M_EVENT)
NAMED(NObjectPartInfo, of_part, Event, NC_M_EVENT)

NC_API int NTypeGetDeclaredMethodsWithNameN(NcObj *h, const char *hName, NcObj ***rarhValues, int *rValueCount)
{
	WITH(of_type, all_by_name(t, NC_M_METHOD, hName, rarhValues, rValueCount));
}

NC_API int NObjectPartInfoGetDeclaredMethodsWithNameN(NcObj *h, const char *hName, NcObj ***rarhValues,
		int *rValueCount)
{
	WITH(of_part, all_by_name(t, NC_M_METHOD, hName, rarhValues, rValueCount));
}

/* Methods. */

static int param_count(NcObj *h)
{
	return nc_param(INFO(h)->m, -1, NULL, NULL);
}

NC_API int NMethodInfoGetParameterCount(NcObj *h, int *rValue)
{
	int r = check(h, "NMethodInfo");
	if (r >= 0 && rValue)
		*rValue = param_count(h);
	return r < 0 || rValue ? r : nc_error(N_E_ARGUMENT_NULL, "rValue", "rValue is null");
}

NC_API int NMethodInfoGetParameter(NcObj *h, int index, NcObj **rhValue)
{
	int r = check(h, "NMethodInfo");
	return r < 0 ? r : out_at(h, 0, param_count(h), index, rhValue);
}

NC_API int NMethodInfoGetParameters(NcObj *h, NcObj ***rarhValues, int *rValueCount)
{
	int r = check(h, "NMethodInfo");
	return r < 0 ? r : out_all(h, 0, NULL, param_count(h), rarhValues, rValueCount);
}

/* The exported function's name: type and method name ("Create" for a constructor), with the N
 * suffix when a parameter is a string (e.g. NPropertyBagContainsN). */
NC_API int NMethodInfoGetNativeName(NcObj *h, char **rhValue)
{
	char name[64], type[64];
	int r = check(h, "NMethodInfo"), n = 0, strings = 0;
	NC_CHECK_NULL(rhValue);
	if (r < 0)
		return r;
	for (; n < param_count(h); n++) {
		nc_param(INFO(h)->m, n, name, type);
		strings |= !strcmp(type, "String");
	}
	*rhValue = nc_strf("%s%s%s", INFO(h)->decl->name, INFO(h)->m->kind == NC_M_CONSTRUCTOR ? "Create" : INFO(h)->m->name,
			strings ? "N" : "");
	return N_OK;
}

/* A method without a result has no return parameter (NULL). */
NC_API int NMethodInfoGetReturnParameter(NcObj *h, NcObj **rhValue)
{
	int r = check(h, "NMethodInfo");
	NC_CHECK_NULL(rhValue);
	*rhValue = NULL;
	if (r < 0 || (INFO(h)->m->kind == NC_M_METHOD && !INFO(h)->m->type))
		return r;
	return new_info(INFO(h)->decl, INFO(h)->m, -1, "NParameterInfo", rhValue);
}

/* A method runs on an instance of its type; a constructor on none. */
static int target(NcObj *h, NcObj **hObject)
{
	int r = check(h, "NMethodInfo");
	if (r < 0 || !INFO(h)->m->invoke)
		return r < 0 ? r : nc_error(N_E_NOT_SUPPORTED, NULL, "%s can't be invoked", INFO(h)->m->name);
	if (INFO(h)->m->kind == NC_M_CONSTRUCTOR)
		return *hObject = NULL, N_OK;
	return check(*hObject, INFO(h)->decl->name);
}

NC_API int NMethodInfoInvoke(NcObj *h, NcObj *hObject, NcObj **arguments, int argumentCount, NcObj **rhResult)
{
	int r = target(h, &hObject);
	return r < 0 ? r : nc_invoke_member(hObject, INFO(h)->m, arguments, argumentCount, rhResult);
}

NC_API int NMethodInfoInvokeWithPropertyBag(NcObj *h, NcObj *hObject, NcObj *hParameters, NcObj **rhResult)
{
	int r = target(h, &hObject);
	return r < 0 ? r : nc_invoke_bag(hObject, INFO(h)->m, hParameters, rhResult);
}

NC_API int NMethodInfoInvokeWithStringN(NcObj *h, NcObj *hObject, const char *hParameters, NcObj **rhResult)
{
	int r = target(h, &hObject);
	return r < 0 ? r : nc_invoke_str(hObject, INFO(h)->m, hParameters, rhResult);
}

/* Parts. */

static int new_part(const NcType *t, NcObj *owner, NcObj **r)
{
	Part *p = (Part *)alloc_obj(t, sizeof(Part));
	p->owner = nc_ref(owner);
	*r = &p->obj;
	return N_OK;
}

/* The owner type's property whose value is the part (NULL when there's none). */
NC_API int NObjectPartInfoGetPropertyName(NcObj *h, char **rhValue)
{
	int r = check(h, "NObjectPartInfo");
	NC_CHECK_NULL(rhValue);
	*rhValue = NULL;
	for (const NcType *t = r < 0 ? NULL : INFO(h)->decl; t; t = nc_base(t))
		for (int i = 0; i < t->memberCount; i++)
			if (t->members[i].kind == NC_M_PROPERTY && t->members[i].type && !strcmp(t->members[i].type, INFO(h)->m->type))
				return nc_out_str(rhValue, t->members[i].name);
	return r;
}

NC_API int NObjectPartInfoGetObjectPart(NcObj *h, NcObj *hObject, NcObj **rhValue)
{
	const NcType *t;
	int r = of_part(h, &t);
	if (r < 0 || (r = check(hObject, INFO(h)->decl->name)) < 0)
		return r;
	NC_CHECK_NULL(rhValue);
	return new_part(t, hObject, rhValue);
}

static void part_destroy(NcObj *o)
{
	nc_unref(((Part *)o)->owner);
}

static int part_equals(NcObj *a, NcObj *b, int *rResult)
{
	*rResult = a->type == b->type && ((Part *)a)->owner == ((Part *)b)->owner;
	return N_OK;
}

static const NcOps partOps = { .destroy = part_destroy, .equals = part_equals };

/* Members of the info types. Values are referenced value objects. */

static int str_value(const char *s, NcObj **r)
{
	return (*r = s ? nc_value_str(s) : NULL) || !s ? N_OK : nc_last_error();
}

static int type_value(const char *name, NcObj **r)
{
	NcType *t = nc_type(name);
	*r = t ? nc_value_obj(&t->obj) : NULL;
	return N_OK;
}

static int is_param(NcObj *o)
{
	return nc_is(o, "NParameterInfo");
}

/* A parameter's name and type; the return parameter has no name and the result type. */
static const char *param_of(NcObj *o, char *name, char *type)
{
	Info *i = INFO(o);
	if (i->index >= 0)
		return nc_param(i->m, i->index, name, type), type;
	*name = 0;
	return i->m->kind == NC_M_CONSTRUCTOR ? i->decl->name : i->m->type;
}

static int g_name(NcObj *o, NcObj **r)
{
	char name[64], type[64];
	if (is_param(o))
		return param_of(o, name, type), str_value(*name ? name : NULL, r);
	return str_value(INFO(o)->m->name, r);
}

static int g_member_type(NcObj *o, NcObj **r)
{
	return str_value(is_param(o) ? "Parameter" : kindNames[INFO(o)->m->kind], r);
}

static int g_declaring_type(NcObj *o, NcObj **r)
{
	return type_value(INFO(o)->decl->name, r);
}

static int g_value_type(NcObj *o, NcObj **r)
{
	char name[64], type[64];
	const NcMember *m = INFO(o)->m;
	return type_value(is_param(o) ? param_of(o, name, type)
			: m->kind == NC_M_CONSTRUCTOR ? INFO(o)->decl->name : m->type, r);
}

static int g_position(NcObj *o, NcObj **r)
{
	*r = nc_value_int(INFO(o)->index);
	return N_OK;
}

/* A store property (neither get nor set) is readable and writable. */
static int g_can_read(NcObj *o, NcObj **r)
{
	*r = nc_value_bool(INFO(o)->m->get || !INFO(o)->m->set);
	return N_OK;
}

static int g_can_write(NcObj *o, NcObj **r)
{
	*r = nc_value_bool(INFO(o)->m->set || !INFO(o)->m->get);
	return N_OK;
}

/* A constant's value in its type; an enum constant's in its enum type. */
static int g_value(NcObj *o, NcObj **r)
{
	const NcMember *m = INFO(o)->m;
	const NcType *t = m->kind == NC_M_ENUM_CONSTANT ? INFO(o)->decl : nc_type(m->type);
	unsigned char buf[16];
	NcObj *v = nc_value_long(m->value);
	int e = t && t->valueSize <= sizeof(buf) ? N_OK : nc_error(N_E_INVALID_OPERATION, NULL, "no value type");
	if (e >= 0 && (e = nc_value_convert(v, t->traits & NC_TR_ENUM ? nc_type_code(t->code) : t, 0, NULL, buf,
			t->valueSize)) >= 0)
		*r = nc_value_new(t, buf, t->valueSize, 0);
	nc_unref(v);
	return e;
}

static int g_native_name(NcObj *o, NcObj **r)
{
	char *s;
	int e = NMethodInfoGetNativeName(o, &s);
	if (e >= 0)
		e = str_value(s, r);
	free(s);
	return e;
}

static int g_parameters(NcObj *o, NcObj **r)
{
	NcObj *p;
	int e = new_part(nc_type("NParameterCollection"), o, &p);
	if (e >= 0)
		*r = nc_value_obj(p);
	nc_unref(p);
	return e;
}

static int g_part_type(NcObj *o, NcObj **r)
{
	return type_value(INFO(o)->m->type, r);
}

static int g_part_count(NcObj *o, NcObj **r)
{
	*r = nc_value_int(param_count(((Part *)o)->owner));
	return N_OK;
}

/* The object argument of a property info method: a value holding it, or the object. */
static NcObj *arg_object(NcObj *a)
{
	NcObj *o = NULL;
	if (!nc_is(a, "NValue"))
		return nc_ref(a);
	nc_value_convert(a, nc_type("NObject"), 0, NULL, &o, sizeof(o));
	return o;
}

/* GetValue, SetValue and ResetValue run the by-name property code on the object's property. */
static int m_property(NcObj *o, NcObj **args, int argc, NcObj **rResult)
{
	NcObj *target = arg_object(args[0]);
	const char *name = INFO(o)->m->name;
	int e = check(target, INFO(o)->decl->name);
	if (e >= 0)
		e = argc == 2 ? nc_set_property(target, name, args[1]) : rResult ? nc_get_property(target, name, rResult)
				: nc_reset_property(target, name);
	nc_unref(target);
	return e;
}

static int m_reset_value(NcObj *o, NcObj **args, int argc, NcObj **rResult)
{
	return m_property(o, args, argc, NULL);
}

static int m_get_parameter(NcObj *o, NcObj **args, int argc, NcObj **rResult)
{
	int index = 0, e = nc_value_convert(args[0], nc_type("Int32"), 0, NULL, &index, sizeof(index));
	NcObj *p = NULL;
	if (e >= 0 && (e = NMethodInfoGetParameter(((Part *)o)->owner, index, &p)) >= 0)
		*rResult = nc_value_obj(p);
	nc_unref(p);
	return e;
}

#define P(n, t, g) { .kind = NC_M_PROPERTY, .name = n, .type = t, .get = g }
#define M(n, t, f, p) { .kind = NC_M_METHOD, .name = n, .type = t, .invoke = f, .params = p }
#define MEMBERS(m) .members = m, .memberCount = sizeof(m) / sizeof(m[0])
static const NcMember memberInfoMembers[] = { P("Name", "String", g_name), P("MemberType", "String", g_member_type),
	P("DeclaringType", "NType", g_declaring_type) };
static const NcMember parameterInfoMembers[] = { P("ParameterType", "NType", g_value_type),
	P("Position", "Int32", g_position),
	{ .kind = NC_M_CONSTANT, .name = "ReturnPosition", .type = "Int32", .value = -1 } };
static const NcMember propertyInfoMembers[] = { P("PropertyType", "NType", g_value_type),
	P("CanRead", "Boolean", g_can_read), P("CanWrite", "Boolean", g_can_write),
	M("GetValue", "NValue", m_property, "object:NObject"),
	M("SetValue", NULL, m_property, "object:NObject,value:NValue"),
	M("ResetValue", NULL, m_reset_value, "object:NObject") };
static const NcMember eventInfoMembers[] = { P("HandlerType", "NType", g_value_type) };
static const NcMember constantInfoMembers[] = { P("ConstantType", "NType", g_value_type),
	P("Value", "NValue", g_value) };
static const NcMember enumConstantInfoMembers[] = { P("Value", "NValue", g_value) };
static const NcMember methodInfoMembers[] = { P("ReturnType", "NType", g_value_type),
	P("NativeName", "String", g_native_name), P("Parameters", "NParameterCollection", g_parameters),
	{ .kind = NC_M_PART, .name = "Parameters", .type = "NParameterCollection", .partType = "NArrayCollectionInfo" } };
static const NcMember partInfoMembers[] = { P("PartType", "NType", g_part_type) };
static const NcMember parameterCollectionMembers[] = { P("Count", "Int32", g_part_count),
	M("Get", "NParameterInfo", m_get_parameter, "index:Int32") };

static int info_equals(NcObj *a, NcObj *b, int *rResult)
{
	*rResult = a->type == b->type && INFO(a)->decl == INFO(b)->decl && INFO(a)->m == INFO(b)->m
			&& INFO(a)->index == INFO(b)->index;
	return N_OK;
}

static int info_hash(NcObj *o, int *rValue)
{
	*rValue = (int)((size_t)INFO(o)->m >> 3) * 31 + INFO(o)->index;
	return N_OK;
}

/* "Type.Member", a parameter "name:Type" (the return parameter ":Type"). */
static int info_tostr(NcObj *o, const char *format, char **rValue)
{
	char name[64], type[64];
	const char *t = is_param(o) ? param_of(o, name, type) : NULL;
	*rValue = is_param(o) ? nc_strf("%s:%s", name, t) : nc_strf("%s.%s", INFO(o)->decl->name, INFO(o)->m->name);
	return N_OK;
}

static const NcOps infoOps = { .equals = info_equals, .hash = info_hash, .tostr = info_tostr };

#define T(n, b, ...) { .name = n, .code = NC_OBJECT, .base = b, .module = "NCore", .traits = NC_TR_PUBLIC \
	| NC_TR_OBJECT | NC_TR_HANDLE | NC_TR_DISPOSABLE | NC_TR_EQUATABLE | NC_TR_COMPARABLE, __VA_ARGS__ }
#define INFO_T(n, b, m) T(n, b, MEMBERS(m))
static NcType reflectTypes[] = {
	T("NMemberInfo", "NObject", .ops = &infoOps, MEMBERS(memberInfoMembers)),
	INFO_T("NParameterInfo", "NMemberInfo", parameterInfoMembers),
	INFO_T("NPropertyInfo", "NMemberInfo", propertyInfoMembers),
	INFO_T("NEventInfo", "NMemberInfo", eventInfoMembers),
	INFO_T("NConstantInfo", "NMemberInfo", constantInfoMembers),
	INFO_T("NEnumConstantInfo", "NMemberInfo", enumConstantInfoMembers),
	INFO_T("NMethodInfo", "NMemberInfo", methodInfoMembers),
	INFO_T("NObjectPartInfo", "NMemberInfo", partInfoMembers),
	T("NCollectionInfo", "NObjectPartInfo"),
	T("NDictionaryInfo", "NObjectPartInfo"),
	T("NArrayCollectionInfo", "NObjectPartInfo"),
	T("NParameterCollection", "NObjectPart", .ops = &partOps, MEMBERS(parameterCollectionMembers)),
};

__attribute__((constructor)) static void register_reflect_types(void)
{
	nc_register_types(reflectTypes, sizeof(reflectTypes) / sizeof(reflectTypes[0]));
}

NC_TYPE_OF(NMemberInfoTypeOf, "NMemberInfo")
NC_TYPE_OF(NParameterInfoTypeOf, "NParameterInfo")
NC_TYPE_OF(NPropertyInfoTypeOf, "NPropertyInfo")
NC_TYPE_OF(NEventInfoTypeOf, "NEventInfo")
NC_TYPE_OF(NConstantInfoTypeOf, "NConstantInfo")
NC_TYPE_OF(NEnumConstantInfoTypeOf, "NEnumConstantInfo")
NC_TYPE_OF(NMethodInfoTypeOf, "NMethodInfo")
NC_TYPE_OF(NObjectPartInfoTypeOf, "NObjectPartInfo")
NC_TYPE_OF(NCollectionInfoTypeOf, "NCollectionInfo")
NC_TYPE_OF(NDictionaryInfoTypeOf, "NDictionaryInfo")
NC_TYPE_OF(NArrayCollectionInfoTypeOf, "NArrayCollectionInfo")
