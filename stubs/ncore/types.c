/*
 * Stand-in for the native core library (libNCore): the core's own type table (NObject, NType, the
 * basic types, callback and enum types, NVersionRange, NExpandableObject, NObjectPart), the generic
 * object behaviour that every type inherits, and their ...TypeOf exports.
 */
#include "ncore.h"
#include <stdio.h>

static int str_hash(const char *s)
{
	unsigned h = 5381;
	while (*s)
		h = h * 33 + (unsigned char)*s++;
	return (int)h;
}

/* Generic objects: equal when of the same type with equal property stores. */
static int obj_equals(NcObj *a, NcObj *b, int *rResult)
{
	*rResult = a == b;
	if (*rResult || a->type != b->type || a->props.count != b->props.count)
		return N_OK;
	for (int i = 0; i < a->props.count; i++) {
		NcProp *p = a->props.items[i], *q = nc_prop_find(b, p->name);
		int r = q ? nc_equals(p->value, q->value, rResult) : (*rResult = 0);
		if (r < 0 || !*rResult)
			return r;
	}
	*rResult = 1;
	return N_OK;
}

/* Equal objects compare 0; others by type name, then by address. */
static int obj_compare(NcObj *a, NcObj *b, int *rResult)
{
	int eq, r = nc_equals(a, b, &eq);
	if (r < 0)
		return r;
	*rResult = eq ? 0 : strcmp(a->type->name, b->type->name);
	if (!*rResult && !eq)
		*rResult = a < b ? -1 : 1;
	return N_OK;
}

static int obj_hash(NcObj *o, int *rValue)
{
	unsigned h = str_hash(o->type->name);
	for (int i = 0; i < o->props.count; i++) {
		NcProp *p = o->props.items[i];
		int vh = 0, r = p->value ? NC_OP(p->value->type, hash)(p->value, &vh) : 0;
		if (r < 0)
			return r;
		h += str_hash(p->name) ^ vh;
	}
	*rValue = h;
	return N_OK;
}

/* Format: NULL or "" is "T"; each letter adds a part, separated by spaces: T the type name,
 * P the property store as {name=value, ...}. */
static int obj_tostr(NcObj *o, const char *format, char **rValue)
{
	NcBytes b = {0};
	int r = N_OK;
	for (const char *f = format && *format ? format : "T"; *f && r >= 0; f++) {
		if (f != format && b.len)
			nc_bytes_add(&b, " ", 1);
		if (*f == 'T')
			nc_bytes_add(&b, o->type->name, strlen(o->type->name));
		else if (*f == 'P') {
			nc_bytes_add(&b, "{", 1);
			for (int i = 0; i < o->props.count && r >= 0; i++) {
				NcProp *p = o->props.items[i];
				char *s = NULL;
				if (p->value)
					r = nc_value_to_string(p->value, NULL, &s);
				char *item = nc_strf("%s%s=%s", i ? ", " : "", p->name, s ? s : "");
				nc_bytes_add(&b, item, strlen(item));
				free(item);
				free(s);
			}
			nc_bytes_add(&b, "}", 1);
		} else
			r = nc_error(N_E_FORMAT, "format", "unknown format letter '%c' in \"%s\"", *f, format);
	}
	nc_bytes_add(&b, "", 1);
	if (r < 0)
		nc_bytes_free(&b);
	*rValue = (char *)b.data;
	return r;
}

static int obj_clone(NcObj *o, NcObj **rClone)
{
	NcObj *c = nc_new(o->type);
	if (!c)
		return nc_last_error();
	for (int i = 0; i < o->props.count; i++) {
		NcProp *p = o->props.items[i];
		nc_prop_set(c, p->name, p->value);
	}
	c->flags = o->flags;
	*rClone = c;
	return N_OK;
}

/* Clears the property store and tells the listeners of each property that went. */
static int obj_reset(NcObj *o)
{
	int r = N_OK;
	while (o->props.count && r >= 0) {
		NcProp *p = nc_list_remove_at(&o->props, o->props.count - 1);
		r = nc_fire_property_changed(o, p->name);
		free(p->name);
		nc_unref(p->value);
		free(p);
	}
	return r;
}

static const NcOps objectOps = { .equals = obj_equals, .compare = obj_compare, .hash = obj_hash,
	.tostr = obj_tostr, .clone = obj_clone, .reset = obj_reset };

/* Types are static and unique: equal only to themselves, shown by name, ordered by name among types
 * and by type name against other objects. */
static int type_compare(NcObj *a, NcObj *b, int *rResult)
{
	*rResult = strcmp(a->type->name, b->type->name);
	if (!*rResult)
		*rResult = strcmp(((NcType *)a)->name, ((NcType *)b)->name);
	return N_OK;
}

static int type_hash(NcObj *o, int *rValue)
{
	*rValue = str_hash(((NcType *)o)->name);
	return N_OK;
}

static int type_tostr(NcObj *o, const char *format, char **rValue)
{
	*rValue = nc_strdup(((NcType *)o)->name);
	return N_OK;
}

static int type_fixed(NcObj *o)
{
	return nc_error(N_E_NOT_SUPPORTED, NULL, "type %s can't be changed", ((NcType *)o)->name);
}

static const NcOps typeOps = { .equals = nc_same, .compare = type_compare, .hash = type_hash,
	.tostr = type_tostr, .reset = type_fixed };

#define EC(n, v) { .kind = NC_M_ENUM_CONSTANT, .name = n, .value = v }
static const NcMember attributesConstants[] = { EC("PromoteValue", NC_A_PROMOTE_VALUE),
	EC("SignNeutral", NC_A_SIGN_NEUTRAL), EC("Nullable", NC_A_NULLABLE), EC("Array", NC_A_ARRAY), EC("SingleValue", 0x10), EC("Cache", 0x20), EC("Global", 0x40), EC("Local", 0x80) };
static const NcMember typeCodeConstants[] = { EC("Object", NC_OBJECT), EC("Value", NC_VALUE),
	EC("Array", NC_ARRAY), EC("Byte", NC_BYTE), EC("SByte", NC_SBYTE), EC("UInt16", NC_UINT_16),
	EC("Int16", NC_INT_16), EC("UInt32", NC_UINT_32), EC("Int32", NC_INT_32), EC("UInt64", NC_UINT_64),
	EC("Int64", NC_INT_64), EC("Single", NC_SINGLE), EC("Double", NC_DOUBLE), EC("Boolean", NC_BOOLEAN),
	EC("SizeType", NC_SIZE_TYPE), EC("SSizeType", NC_SSIZE_TYPE), EC("Pointer", NC_POINTER),
	EC("Result", NC_RESULT), EC("AChar", NC_ACHAR), EC("WChar", NC_WCHAR), EC("String", NC_STRING),
	EC("TimeSpan", NC_TIME_SPAN), EC("DateTime", NC_DATE_TIME), EC("Guid", NC_GUID),
	EC("URational", NC_URATIONAL), EC("Rational", NC_RATIONAL), EC("Complex", NC_COMPLEX) };
static const NcMember moduleOptionsConstants[] = { EC("Debug", 0x1), EC("Unicode", 0x2), EC("Plugin", 0x4) };
static const NcMember byteOrderConstants[] = { EC("BigEndian", 0), EC("LittleEndian", 1) };

/* Reflection members (added by the reflection area): NObject's ToString overloads (its tostr op, as
 * NObjectToStringN), the NExpandableObject constructor and the structures' fields. */
static int m_to_string(NcObj *o, NcObj **args, int argc, NcObj **rResult)
{
	char *format = NULL, *s = NULL;
	int r = argc ? nc_value_text(args[0], &format) : N_OK;
	if (r >= 0 && (r = NC_OP(o->type, tostr)(o, format, &s)) >= 0)
		*rResult = nc_value_str(s);
	free(format);
	free(s);
	return r;
}

static int m_create(NcObj *o, NcObj **args, int argc, NcObj **rResult)
{
	NcObj *c = nc_new(nc_type("NExpandableObject"));
	*rResult = c ? nc_value_obj(c) : NULL;
	nc_unref(c);
	return c ? N_OK : nc_last_error();
}

#define MEMBERS(m) .members = m, .memberCount = sizeof(m) / sizeof(m[0])
#define FIELD(n, t) { .kind = NC_M_FIELD, .name = n, .type = t }
static const NcMember objectMembers[] = {
	{ .kind = NC_M_METHOD, .name = "ToString", .type = "String", .invoke = m_to_string },
	{ .kind = NC_M_METHOD, .name = "ToString", .type = "String", .invoke = m_to_string, .params = "format:String" } };
static const NcMember expandableMembers[] = {
	{ .kind = NC_M_CONSTRUCTOR, .name = "NExpandableObject", .type = "NExpandableObject", .invoke = m_create } };
static const NcMember rationalFields[] = { FIELD("Numerator", "Int32"), FIELD("Denominator", "Int32") };
static const NcMember uRationalFields[] = { FIELD("Numerator", "UInt32"), FIELD("Denominator", "UInt32") };
static const NcMember complexFields[] = { FIELD("Real", "Double"), FIELD("Imaginary", "Double") };

#define T(n, c, b, size, tr, ...) { .name = n, .code = c, .base = b, .valueSize = size, \
	.traits = NC_TR_PUBLIC | (tr), .module = "NCore", __VA_ARGS__ }
#define VAL (NC_TR_SEALED | NC_TR_EQUATABLE | NC_TR_SERIALIZABLE | NC_TR_MEMORY_SERIALIZABLE)
#define BASIC(n, c, size, tr, ...) T(n, c, NULL, size, NC_TR_BASIC | NC_TR_PARSABLE | VAL | (tr), __VA_ARGS__)
#define NUM(n, c, size) BASIC(n, c, size, NC_TR_PRIMITIVE | NC_TR_COMPARABLE)
#define STRUCT (NC_TR_STRUCT | NC_TR_COMPARABLE)
#define ENUM(n, tr, m) T(n, NC_INT_32, "Int32", 4, NC_TR_ENUM | NC_TR_COMPARABLE | NC_TR_PARSABLE | VAL | (tr), \
	.members = m, .memberCount = sizeof(m) / sizeof(m[0]))
#define FLAGS (NC_TR_FLAGS_ENUM | NC_TR_SIGN_NEUTRAL)
#define CALLBACK(n) T(n, NC_POINTER, NULL, sizeof(void *), NC_TR_CALLBACK | NC_TR_HANDLE | NC_TR_SEALED, .ownerType = "NObject")
#define OBJ(n, b, size, tr, o, ...) T(n, NC_OBJECT, b, 0, NC_TR_OBJECT | NC_TR_HANDLE | NC_TR_DISPOSABLE \
	| NC_TR_EQUATABLE | NC_TR_COMPARABLE | (tr), .objSize = size, .ops = o, __VA_ARGS__)

static NcType coreTypes[] = {
	OBJ("NObject", NULL, 0, NC_TR_ABSTRACT | NC_TR_CLONEABLE, &objectOps, MEMBERS(objectMembers)),
	OBJ("NType", "NObject", 0, NC_TR_SEALED, &typeOps),
	OBJ("NExpandableObject", "NObject", sizeof(NcObj), NC_TR_CLONEABLE, NULL, MEMBERS(expandableMembers)),
	OBJ("NObjectPart", "NObject", 0, NC_TR_ABSTRACT, NULL),
	NUM("Byte", NC_BYTE, 1), NUM("SByte", NC_SBYTE, 1), NUM("UInt16", NC_UINT_16, 2), NUM("Int16", NC_INT_16, 2),
	NUM("UInt32", NC_UINT_32, 4), NUM("Int32", NC_INT_32, 4), NUM("UInt64", NC_UINT_64, 8),
	NUM("Int64", NC_INT_64, 8), NUM("Single", NC_SINGLE, 4), NUM("Double", NC_DOUBLE, 8),
	NUM("Boolean", NC_BOOLEAN, 4), NUM("SizeType", NC_SIZE_TYPE, sizeof(size_t)),
	NUM("SSizeType", NC_SSIZE_TYPE, sizeof(size_t)), NUM("Pointer", NC_POINTER, sizeof(void *)),
	NUM("Result", NC_RESULT, 4), NUM("AChar", NC_ACHAR, 1), NUM("WChar", NC_WCHAR, 2),
	BASIC("String", NC_STRING, sizeof(char *), NC_TR_COMPARABLE, .attributes = NC_A_NULLABLE),
	BASIC("TimeSpan", NC_TIME_SPAN, 8, NC_TR_COMPARABLE), BASIC("DateTime", NC_DATE_TIME, 8, NC_TR_COMPARABLE),
	BASIC("Guid", NC_GUID, 16, NC_TR_STRUCT), BASIC("URational", NC_URATIONAL, 8, STRUCT, MEMBERS(uRationalFields)),
	BASIC("Rational", NC_RATIONAL, 8, STRUCT, MEMBERS(rationalFields)),
	BASIC("Complex", NC_COMPLEX, 16, NC_TR_STRUCT, MEMBERS(complexFields)),
	CALLBACK("NObjectCallback"), CALLBACK("NObjectPropertyChangedCallback"),
	ENUM("NAttributes", FLAGS, attributesConstants), ENUM("NTypeCode", 0, typeCodeConstants),
	ENUM("NModuleOptions", FLAGS, moduleOptionsConstants), ENUM("NByteOrder", 0, byteOrderConstants),
	T("NVersionRange", NC_INT_32, "Int32", 4, NC_TR_COMPARABLE | NC_TR_PARSABLE | VAL),
};

__attribute__((constructor)) static void register_core_types(void)
{
	nc_register_types(coreTypes, sizeof(coreTypes) / sizeof(coreTypes[0]));
}

NC_TYPE_OF(NObjectTypeOf, "NObject")
NC_TYPE_OF(NTypeTypeOf, "NType")
NC_TYPE_OF(NExpandableObjectTypeOf, "NExpandableObject")
NC_TYPE_OF(NObjectPartTypeOf, "NObjectPart")
NC_TYPE_OF(NInt8TypeOf, "SByte")
NC_TYPE_OF(NInt16TypeOf, "Int16")
NC_TYPE_OF(NInt32TypeOf, "Int32")
NC_TYPE_OF(NInt64TypeOf, "Int64")
NC_TYPE_OF(NSingleTypeOf, "Single")
NC_TYPE_OF(NDoubleTypeOf, "Double")
NC_TYPE_OF(NBooleanTypeOf, "Boolean")
NC_TYPE_OF(NCharTypeOf, "WChar")
NC_TYPE_OF(NStringTypeOf, "String")
NC_TYPE_OF(NSSizeTypeTypeOf, "SSizeType")
NC_TYPE_OF(NPointerTypeOf, "Pointer")
NC_TYPE_OF(NDateTimeTypeOf, "DateTime")
NC_TYPE_OF(NGuidTypeOf, "Guid")
NC_TYPE_OF(NTimeSpanTypeOf, "TimeSpan")
NC_TYPE_OF(NURationalTypeOf, "URational")
NC_TYPE_OF(NRationalTypeOf, "Rational")
NC_TYPE_OF(NComplexTypeOf, "Complex")
NC_TYPE_OF(NObjectCallbackTypeOf, "NObjectCallback")
NC_TYPE_OF(NObjectPropertyChangedCallbackTypeOf, "NObjectPropertyChangedCallback")
NC_TYPE_OF(NAttributesTypeOf, "NAttributes")
NC_TYPE_OF(NTypeCodeTypeOf, "NTypeCode")
NC_TYPE_OF(NModuleOptionsTypeOf, "NModuleOptions")
NC_TYPE_OF(NByteOrderTypeOf, "NByteOrder")
NC_TYPE_OF(NVersionRangeTypeOf, "NVersionRange")

NC_API int NExpandableObjectCreate(NcObj **rhObject)
{
	NC_CHECK_NULL(rhObject);
	return (*rhObject = nc_new(nc_type("NExpandableObject"))) ? N_OK : nc_last_error();
}
