/*
 * Stand-in for the native core library (libNCore): values (NValue), their conversions between types
 * and to and from text, and the structure types NIndexPair, NKeyValuePair and NNameValuePair.
 * Arrays (arrays.c) are values with many elements and share all of this.
 * Text forms: numbers in decimal (a format is one printf conversion, e.g. "%04d" or "%.2f"),
 * true/false, a character as itself, dates as 2024-01-31T12:00:00.000, GUIDs 8-4-4-4-12 hex,
 * rationals 3/4, complex numbers and index pairs (1, 2), enum constants by name, pairs name=value.
 */
#define _GNU_SOURCE
#include "ncore.h"
#include <ctype.h>
#include <errno.h>
#include <float.h>
#include <stdio.h>
#include <strings.h>
#include <time.h>

static NcType valueTypes[];
#define VALUE_T (&valueTypes[0])
#define ARRAY_T (&valueTypes[1])
#define INDEX_PAIR_T (&valueTypes[2])
#define V(o) ((NcValue *)(o))

/* Numeric codes: kind ('s' signed, 'u' unsigned, 'f' floating, 'b' boolean) and size. */
static const struct { char kind, size; } nums[NC_COMPLEX + 1] = {
	[NC_BYTE] = {'u', 1}, [NC_SBYTE] = {'s', 1}, [NC_UINT_16] = {'u', 2}, [NC_INT_16] = {'s', 2},
	[NC_UINT_32] = {'u', 4}, [NC_INT_32] = {'s', 4}, [NC_UINT_64] = {'u', 8}, [NC_INT_64] = {'s', 8},
	[NC_SINGLE] = {'f', 4}, [NC_DOUBLE] = {'f', 8}, [NC_BOOLEAN] = {'b', 4}, [NC_SIZE_TYPE] = {'u', sizeof(size_t)},
	[NC_SSIZE_TYPE] = {'s', sizeof(size_t)}, [NC_POINTER] = {'u', sizeof(void *)}, [NC_RESULT] = {'s', 4},
	[NC_ACHAR] = {'u', 1}, [NC_WCHAR] = {'u', 2}, [NC_TIME_SPAN] = {'s', 8}, [NC_DATE_TIME] = {'s', 8} };

/* Types shown as two numbers: the part type and the text around them. */
static const struct { int code; const char *part, *open, *sep, *close; } pairs[] = {
	{ NC_RATIONAL, "Int32", "", "/", "" }, { NC_URATIONAL, "UInt32", "", "/", "" },
	{ NC_COMPLEX, "Double", "(", ", ", ")" }, { 0, "Int32", "(", ", ", ")" } /* NIndexPair */ };

/* A number read from an element: d when f, else u, a negative signed number when neg. */
typedef struct { double d; unsigned long long u; char f, neg; } Num;

/* Pointer slots of an element: s string, o object, c callback; NULL for plain bytes. */
static const char *lay(const NcType *t)
{
	if (t->code == NC_STRING && (t->traits & NC_TR_BASIC))
		return "s";
	if (t->traits & (NC_TR_OBJECT | NC_TR_CALLBACK))
		return t->traits & NC_TR_OBJECT ? "o" : "c";
	return t == &valueTypes[3] ? "oo" : t == &valueTypes[4] ? "so" : NULL;
}

static char kind(const NcType *t)
{
	return lay(t) || (t->traits & NC_TR_STRUCT) || t->code < 1 || t->code > NC_COMPLEX ? 0 : nums[t->code].kind;
}

static int pair_of(const NcType *t)
{
	for (int i = 0; i < 3; i++)
		if (t->code == pairs[i].code && (t->traits & NC_TR_BASIC))
			return i;
	return t == INDEX_PAIR_T ? 3 : -1;
}

static int cast_error(const NcType *st, const NcType *dt)
{
	return nc_error(N_E_INVALID_CAST, NULL, "a %s can't be converted to %s", st->name, dt->name);
}

static int format_error(const NcType *t, const char *s)
{
	return nc_error(N_E_FORMAT, NULL, "\"%s\" is not a valid %s", s, t->name);
}

size_t nc_elem_size(const NcType *t)
{
	const char *l = lay(t);
	return l ? strlen(l) * sizeof(void *) : t->valueSize;
}

/* Copies (dup) or releases (and clears) the pointer content of one element. */
static void slots(const NcType *t, void *p, int dup)
{
	void **s = p;
	for (const char *l = lay(t); l && *l; l++, s++) {
		if (*l == 's')
			*s = dup ? nc_strdup(*s) : (free(*s), NULL);
		else if (*l == 'o')
			dup ? (void)nc_ref(*s) : nc_unref(*s);
		else
			dup ? (void)nc_cb_ref(*s) : nc_cb_unref(*s);
		if (!dup)
			*s = NULL;
	}
}

void nc_elem_dup(const NcType *t, void *dst, const void *src)
{
	memmove(dst, src, nc_elem_size(t));
	slots(t, dst, 1);
}

/* Numbers. */

static void rd(const NcType *t, const void *p, Num *n)
{
	int size = nums[t->code].size;
	char k = nums[t->code].kind;
	memset(n, 0, sizeof(*n));
	if (k == 'f') {
		n->f = 1;
		n->d = size == 4 ? *(const float *)p : *(const double *)p;
		return;
	}
	memcpy(&n->u, p, size);
	if (k == 's' && size < 8 && n->u >> (size * 8 - 1))
		n->u |= ~0ULL << (size * 8);
	if (k == 'b')
		n->u = n->u != 0;
	n->neg = k == 's' && (long long)n->u < 0;
}

/* Stores a number as type t, checking its range (SIGN_NEUTRAL lets a same-width value of the other
 * signedness through by its bits). */
static int wr(const NcType *t, const Num *n, int attributes, void *p)
{
	int size = nums[t->code].size, bits = size * 8;
	char k = nums[t->code].kind;
	Num m = *n;
	if (k == 'f') {
		double d = m.f ? m.d : m.neg ? (double)(long long)m.u : (double)m.u;
		float f = (float)d;
		if (size == 4 && d - d == 0 && (d > FLT_MAX || d < -FLT_MAX))
			return nc_error(N_E_OVERFLOW, NULL, "the value is out of the range of %s", t->name);
		memcpy(p, size == 4 ? (void *)&f : (void *)&d, size);
		return N_OK;
	}
	if (k == 'b') {
		int b = m.f ? m.d != 0 : m.u != 0;
		memcpy(p, &b, 4);
		return N_OK;
	}
	if (m.f) {
		if (!(m.d > -9223372036854775808.0 && m.d < 18446744073709551616.0))
			return nc_error(N_E_OVERFLOW, NULL, "the value is out of the range of %s", t->name);
		long long i = m.d < 0 ? (long long)m.d : 0;
		m.u = m.d < 0 ? (unsigned long long)i : (unsigned long long)m.d;
		m.neg = i < 0;
	}
	unsigned long long half = 1ULL << (bits - 1);
	int fitsSigned = m.neg ? m.u >= ~(half - 1) : m.u < half, fitsUnsigned = !m.neg && (bits == 64 || m.u < half * 2);
	if (!(k == 's' ? fitsSigned : fitsUnsigned) && !((attributes & NC_A_SIGN_NEUTRAL) && (m.neg ? fitsSigned : fitsUnsigned)))
		return nc_error(N_E_OVERFLOW, NULL, "the value is out of the range of %s", t->name);
	memcpy(p, &m.u, size);
	return N_OK;
}

/* The caller's number format as a printf format: one conversion (put in *conv) with optional flags,
 * width and precision, and literal text around it; NULL when it isn't one. */
static char *num_format(const char *format, int floating, char *conv)
{
	NcBytes b = {0};
	int convs = 0;
	for (const char *p = format; *p; p++) {
		size_t n = 1;
		if (*p != '%' || p[1] == '%') {
			nc_bytes_add(&b, p, *p == '%' ? 2 : 1);
			p += *p == '%';
			continue;
		}
		n += strspn(p + n, "-+ #0");
		n += strspn(p + n, "0123456789");
		if (p[n] == '.')
			n += 1 + strspn(p + n + 1, "0123456789");
		if (!p[n] || !strchr(floating ? "eEfFgG" : "diouxX", p[n]) || convs++) {
			nc_bytes_free(&b);
			return NULL;
		}
		*conv = p[n];
		nc_bytes_add(&b, p, n);
		nc_bytes_add(&b, "ll", floating ? 0 : 2);
		nc_bytes_add(&b, p + n, 1);
		p += n;
	}
	nc_bytes_add(&b, "", 1);
	if (!convs)
		nc_bytes_free(&b);
	return (char *)b.data;
}

/* An unsigned conversion (o, u, x, X) shows the number in its own width (size bytes). */
static int num_text(const Num *n, int size, const char *format, char **r)
{
	char c = 0, *f = format && *format ? num_format(format, n->f, &c) : NULL;
	int single = n->f && size == 4;
	if (format && *format && !f)
		return nc_error(N_E_FORMAT, "format", "\"%s\" is not a number format", format);
	if (f)
		*r = n->f ? nc_strf(f, n->d) : nc_strf(f, c && strchr("ouxX", c) && size < 8 ? n->u & ~(~0ULL << size * 8) : n->u);
	else if (!n->f)
		*r = nc_strf(n->neg ? "%lld" : "%llu", n->u);
	else /* the shortest text that reads back the same */
		for (int p = 1; p <= 17; p++) {
			*r = nc_strf("%.*g", p, n->d);
			double d = strtod(*r, NULL);
			if (p == 17 || (single ? (float)d == (float)n->d : d == n->d))
				break;
			free(*r);
		}
	free(f);
	return N_OK;
}

static int parse_num(const NcType *t, const char *s, Num *n)
{
	char *end;
	memset(n, 0, sizeof(*n));
	while (isspace((unsigned char)*s))
		s++;
	errno = 0;
	if (nums[t->code].kind == 'f') {
		n->f = 1;
		n->d = strtod(s, &end);
	} else if (*s == '-') {
		long long i = strtoll(s, &end, 10);
		n->u = i;
		n->neg = i < 0;
	} else
		n->u = strtoull(s, &end, t->code == NC_POINTER ? 0 : 10);
	if (end == s || *end)
		return format_error(t, s);
	return errno == ERANGE ? nc_error(N_E_OVERFLOW, NULL, "\"%s\" is out of the range of %s", s, t->name) : N_OK;
}

/* Enum constants: a name, for a flags enum names joined by ", "; NULL when the value has none. */
static char *enum_text(const NcType *t, long long v)
{
	NcBytes b = {0};
	long long rest = v;
	for (int i = 0; i < t->memberCount; i++) {
		const NcMember *m = &t->members[i];
		if (m->kind != NC_M_ENUM_CONSTANT)
			continue;
		if (m->value == v) {
			nc_bytes_free(&b);
			return nc_strdup(m->name);
		}
		if ((t->traits & NC_TR_FLAGS_ENUM) && m->value && (rest & m->value) == m->value) {
			nc_bytes_add(&b, ", ", b.len ? 2 : 0);
			nc_bytes_add(&b, m->name, strlen(m->name));
			rest &= ~m->value;
		}
	}
	nc_bytes_add(&b, "", 1);
	if (rest || b.len == 1)
		nc_bytes_free(&b);
	return (char *)b.data;
}

static int enum_parse(const NcType *t, const char *s, long long *v)
{
	char *copy = nc_strdup(s), *save = NULL;
	int found = 1;
	*v = 0;
	for (char *tok = strtok_r(copy, ",", &save); tok && found; tok = strtok_r(NULL, ",", &save)) {
		while (isspace((unsigned char)*tok))
			tok++;
		for (char *e = tok + strlen(tok); e > tok && isspace((unsigned char)e[-1]); )
			*--e = 0;
		found = 0;
		for (int i = 0; i < t->memberCount && !found; i++)
			if (t->members[i].kind == NC_M_ENUM_CONSTANT && !strcmp(t->members[i].name, tok)) {
				*v |= t->members[i].value;
				found = 1;
			}
	}
	free(copy);
	return found && *s;
}

/* Text of one element. */
static int elem_text(const NcType *t, const void *p, const char *format, char **r)
{
	const char *l = lay(t);
	void *const *s = p;
	char *a = NULL, *b = NULL;
	int i = pair_of(t), e = N_OK;
	Num n;
	*r = NULL;
	if (l && !strcmp(l, "o"))
		return s[0] ? NC_OP(((NcObj *)s[0])->type, tostr)(s[0], format, r) : N_OK;
	if (l && !strcmp(l, "s"))
		return (*r = nc_strdup(s[0])), N_OK;
	if (l && *l == 'c')
		return (*r = nc_strdup(t->name)), N_OK;
	if (l || i >= 0) { /* key=value, or two numbers */
		const NcType *pt = l ? nc_type("NObject") : nc_type(pairs[i].part);
		size_t ps = l ? sizeof(void *) : nc_elem_size(pt);
		if ((e = elem_text(l && *l == 's' ? nc_type("String") : pt, p, l ? NULL : format, &a)) >= 0
				&& (e = elem_text(pt, (const char *)p + ps, l ? NULL : format, &b)) >= 0)
			*r = l ? nc_strf("%s=%s", a ? a : "", b ? b : "") : nc_strf("%s%s%s%s%s", pairs[i].open, a, pairs[i].sep, b,
					pairs[i].close);
		free(a);
		free(b);
		return e;
	}
	if (t->code == NC_GUID) {
		const unsigned char *g = p;
		uint32_t d1;
		uint16_t d2, d3;
		memcpy(&d1, g, 4);
		memcpy(&d2, g + 4, 2);
		memcpy(&d3, g + 6, 2);
		*r = nc_strf("%08x-%04x-%04x-%02x%02x-%02x%02x%02x%02x%02x%02x", d1, d2, d3, g[8], g[9], g[10], g[11], g[12],
				g[13], g[14], g[15]);
		return N_OK;
	}
	if (!kind(t))
		return nc_error(N_E_NOT_SUPPORTED, NULL, "values of %s have no text", t->name);
	rd(t, p, &n);
	if ((t->traits & NC_TR_ENUM) && (*r = enum_text(t, (long long)n.u)))
		return N_OK;
	if (t->code == NC_BOOLEAN)
		*r = nc_strdup(n.u ? "true" : "false");
	else if (t->code == NC_ACHAR || t->code == NC_WCHAR) {
		unsigned c = (unsigned)n.u;
		char u[4] = {0};
		if (c < 0x80)
			u[0] = c;
		else if (c < 0x800) {
			u[0] = 0xC0 | c >> 6;
			u[1] = 0x80 | (c & 0x3F);
		} else {
			u[0] = 0xE0 | c >> 12;
			u[1] = 0x80 | (c >> 6 & 0x3F);
			u[2] = 0x80 | (c & 0x3F);
		}
		*r = nc_strdup(u);
	} else if (t->code == NC_DATE_TIME) {
		long long ms = (long long)n.u;
		time_t sec = ms / 1000 - (ms % 1000 < 0);
		struct tm tm;
		gmtime_r(&sec, &tm);
		*r = nc_strf("%04d-%02d-%02dT%02d:%02d:%02d.%03d", tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour,
				tm.tm_min, tm.tm_sec, (int)(ms - sec * 1000LL));
	} else if (t->code == NC_POINTER)
		*r = nc_strf("0x%llx", n.u);
	else
		return num_text(&n, nums[t->code].size, format, r);
	return N_OK;
}

/* Parses text into one element of type t. */
static int elem_parse(const NcType *t, const char *s, int attributes, void *dst)
{
	const char *l = lay(t);
	int i = pair_of(t), e = N_OK, k = 0;
	long long v;
	Num n = {0};
	if (l && !strcmp(l, "s"))
		return (*(char **)dst = nc_strdup(s)), N_OK;
	if (l && !strcmp(l, "so")) { /* name=text */
		const char *eq = strchr(s, '=');
		if (!eq)
			return format_error(t, s);
		((char **)dst)[0] = strndup(s, eq - s);
		((NcObj **)dst)[1] = nc_value_str(eq + 1);
		return N_OK;
	}
	if (l)
		return nc_error(N_E_INVALID_CAST, NULL, "%s can't be parsed", t->name);
	if (i >= 0) {
		const NcType *pt = nc_type(pairs[i].part);
		size_t lo = strlen(pairs[i].open), lc = strlen(pairs[i].close), len = strlen(s), ps = nc_elem_size(pt);
		const char *sep = len >= lo + lc && !strncmp(s, pairs[i].open, lo) && !strcmp(s + len - lc, pairs[i].close)
				? strstr(s + lo, pairs[i].sep) : NULL;
		if (!sep || sep + strlen(pairs[i].sep) > s + len - lc)
			return format_error(t, s);
		char *a = strndup(s + lo, sep - s - lo), *b = strndup(sep + strlen(pairs[i].sep),
				s + len - lc - sep - strlen(pairs[i].sep));
		if ((e = elem_parse(pt, a, attributes, dst)) >= 0)
			e = elem_parse(pt, b, attributes, (char *)dst + ps);
		free(a);
		free(b);
		return e;
	}
	if (t->code == NC_GUID) {
		unsigned char *g = dst;
		uint32_t d1;
		uint16_t d2, d3;
		if (sscanf(s, "%8x-%4hx-%4hx-%2hhx%2hhx-%2hhx%2hhx%2hhx%2hhx%2hhx%2hhx%n", &d1, &d2, &d3, g + 8, g + 9,
				g + 10, g + 11, g + 12, g + 13, g + 14, g + 15, &k) != 11 || k != 36 || s[k])
			return format_error(t, s);
		memcpy(g, &d1, 4);
		memcpy(g + 4, &d2, 2);
		memcpy(g + 6, &d3, 2);
		return N_OK;
	}
	if (!kind(t))
		return nc_error(N_E_INVALID_CAST, NULL, "%s can't be parsed", t->name);
	if (t->code == NC_BOOLEAN) {
		if (strcasecmp(s, "true") && strcasecmp(s, "false"))
			return format_error(t, s);
		n.u = !strcasecmp(s, "true");
	} else if (t->code == NC_ACHAR || t->code == NC_WCHAR) {
		const unsigned char *p = (const unsigned char *)s;
		int len = *p < 0x80 ? 1 : (*p & 0xE0) == 0xC0 ? 2 : (*p & 0xF0) == 0xE0 ? 3 : 0;
		if (!*p || !len || (int)strlen(s) != len)
			return format_error(t, s);
		n.u = len == 1 ? p[0] : len == 2 ? (p[0] & 0x1Fu) << 6 | (p[1] & 0x3F)
				: (p[0] & 0x0Fu) << 12 | (p[1] & 0x3Fu) << 6 | (p[2] & 0x3F);
	} else if (t->code == NC_DATE_TIME) {
		struct tm tm = {0};
		int ms = 0, m = 0;
		if (sscanf(s, "%4d-%2d-%2dT%2d:%2d:%2d%n", &tm.tm_year, &tm.tm_mon, &tm.tm_mday, &tm.tm_hour, &tm.tm_min,
				&tm.tm_sec, &k) != 6 || (s[k] == '.' && (sscanf(s + k + 1, "%3d%n", &ms, &m) != 1 || m != 3)) || s[k + (m ? 4 : 0)])
			return format_error(t, s);
		tm.tm_year -= 1900;
		tm.tm_mon--;
		v = timegm(&tm) * 1000LL + ms;
		n.u = v;
		n.neg = v < 0;
	} else if ((t->traits & NC_TR_ENUM) && enum_parse(t, s, &v)) {
		n.u = v;
		n.neg = v < 0;
	} else if ((e = parse_num(t, s, &n)) < 0)
		return e;
	return wr(t, &n, attributes, dst);
}

int nc_elem_convert(const NcType *st, const void *src, const NcType *dt, int attributes, const char *format, void *dst)
{
	const char *ls = lay(st), *ld = lay(dt);
	NcObj *o = ls && !strcmp(ls, "o") ? *(NcObj *const *)src : NULL;
	int i = pair_of(st), j = pair_of(dt), e;
	Num n;
	if (ld && !strcmp(ld, "o")) { /* an object of dt: the object held, or a new value of the element */
		if (ls && !strcmp(ls, "o")) {
			if (o && !nc_is_subclass(o->type, dt))
				return nc_error(N_E_INVALID_CAST, NULL, "a %s is not a %s", o->type->name, dt->name);
			*(NcObj **)dst = nc_ref(o);
			return N_OK;
		}
		if (!nc_is_subclass(VALUE_T, dt))
			return cast_error(st, dt);
		return (*(NcObj **)dst = nc_value_new(st, src, nc_elem_size(st), attributes)) ? N_OK : nc_last_error();
	}
	if (o && nc_is_subclass(o->type, VALUE_T) && !nc_is_subclass(o->type, ARRAY_T)) /* a value held as an object */
		return nc_elem_convert(V(o)->vt, V(o)->data, dt, attributes, format, dst);
	if (st == dt) {
		nc_elem_dup(dt, dst, src);
		return N_OK;
	}
	if (ld && !strcmp(ld, "s"))
		return elem_text(st, src, format, (char **)dst);
	if (ls && !strcmp(ls, "s"))
		return *(char *const *)src ? elem_parse(dt, *(char *const *)src, attributes, dst)
				: nc_error(N_E_FORMAT, NULL, "a null string is not a valid %s", dt->name);
	if (ls && ld && ls[1] && ld[1]) { /* name/value pair <-> key/value pair, the name as a String value */
		void *const *s = src;
		void **d = dst;
		if (*ls == 's')
			d[0] = s[0] ? nc_value_str(s[0]) : NULL;
		else if ((e = elem_text(nc_type("NObject"), src, NULL, (char **)d)) < 0)
			return e;
		d[1] = nc_ref(s[1]);
		return N_OK;
	}
	if (i >= 0 && i < 2 && j >= 0 && j < 2) { /* rational <-> unsigned rational, part by part */
		const NcType *sp = nc_type(pairs[i].part), *dp = nc_type(pairs[j].part);
		for (int k = 0; k < 2; k++) {
			rd(sp, (const char *)src + 4 * k, &n);
			if ((e = wr(dp, &n, attributes, (char *)dst + 4 * k)) < 0)
				return e;
		}
		return N_OK;
	}
	if (!kind(st) || !kind(dt))
		return cast_error(st, dt);
	rd(st, src, &n);
	return wr(dt, &n, attributes, dst);
}

/* Values. */

NcValue *nc_value_alloc(const NcType *vt, int count, int attributes, int array)
{
	size_t size = nc_elem_size(vt);
	if (!size) {
		nc_error(N_E_ARGUMENT, "hType", "%s has no values", vt->name);
		return NULL;
	}
	NcValue *v = (NcValue *)nc_new(array ? ARRAY_T : VALUE_T);
	if (!v)
		return NULL;
	free(v->data);
	v->vt = vt;
	v->esize = size;
	v->count = count;
	v->attrs = (attributes & ~NC_A_PROMOTE_VALUE) | (array ? NC_A_ARRAY : 0);
	v->data = calloc(count ? count : 1, size);
	return v;
}

int nc_value_check(NcObj *h, int array, NcValue **r)
{
	const NcType *t = array ? ARRAY_T : VALUE_T;
	if (!h)
		return nc_error(N_E_ARGUMENT_NULL, t->name, "the %s is null", t->name);
	if (!nc_is_subclass(h->type, t))
		return nc_error(N_E_ARGUMENT, NULL, "a %s is not an %s", h->type->name, t->name);
	*r = V(h);
	return N_OK;
}

/* A single value (not an array). */
static int single(NcObj *h, NcValue **r)
{
	int e = nc_value_check(h, 0, r);
	return e < 0 ? e : nc_is_subclass(h->type, ARRAY_T) ? nc_error(N_E_INVALID_CAST, NULL, "an array is not a single value") : N_OK;
}

static int value_init(NcObj *o)
{
	V(o)->vt = nc_type("NObject");
	V(o)->esize = sizeof(void *);
	V(o)->count = !nc_is_subclass(o->type, ARRAY_T);
	V(o)->data = calloc(1, sizeof(void *));
	return N_OK;
}

static void value_destroy(NcObj *o)
{
	NcValue *v = V(o);
	for (int i = 0; v->data && i < v->count; i++) {
		unsigned char *e = v->data + i * v->esize;
		if (v->procs[0])
			((NcPointerFreeFn)v->procs[0]->fn)(*(void **)e, v->procs[0]->param);
		slots(v->vt, e, 0);
	}
	free(v->data);
	for (int i = 0; i < 3; i++)
		nc_cb_unref(v->procs[i]);
}

/* Orders two elements of v: numbers by value, strings by text, objects by their compare op, wrapped
 * pointers by their equals callback (then by address), other bytes by memcmp. */
static int elem_cmp(const NcValue *v, const unsigned char *a, const unsigned char *b, int *c)
{
	const char *l = lay(v->vt);
	Num x, y;
	*c = 0;
	if (v->procs[2]) {
		int eq = 0, e = ((NcPointerEqualsFn)v->procs[2]->fn)(*(void **)a, *(void **)b, &eq, v->procs[2]->param);
		*c = eq ? 0 : *(void **)a < *(void **)b ? -1 : 1;
		return e;
	}
	if (!l && !kind(v->vt))
		*c = memcmp(a, b, v->esize);
	else if (!l) {
		rd(v->vt, a, &x);
		rd(v->vt, b, &y);
		*c = x.f ? (x.d > y.d) - (x.d < y.d) : x.neg != y.neg ? (x.neg ? -1 : 1) : (x.u > y.u) - (x.u < y.u);
	}
	for (int i = 0; l && l[i] && !*c; i++) {
		void *p = ((void **)a)[i], *q = ((void **)b)[i];
		if (l[i] == 's' && p && q)
			*c = strcmp(p, q);
		else if (l[i] == 'o' && p && q) {
			int e = NC_OP(((NcObj *)p)->type, compare)(p, q, c);
			if (e < 0)
				return e;
		} else
			*c = p == q || (l[i] == 'c' && nc_cb_equals(p, q)) ? 0 : p < q ? -1 : 1;
	}
	return N_OK;
}

static int value_compare(NcObj *a, NcObj *b, int *rResult)
{
	NcValue *x = V(a), *y = V(b);
	int e = N_OK;
	if (a->type != b->type || x->vt != y->vt) {
		*rResult = a->type != b->type ? strcmp(a->type->name, b->type->name) : strcmp(x->vt->name, y->vt->name);
		*rResult = *rResult ? *rResult : a < b ? -1 : 1;
		return N_OK;
	}
	*rResult = 0;
	for (int i = 0; i < x->count && i < y->count && !*rResult && e >= 0; i++)
		e = elem_cmp(x, x->data + i * x->esize, y->data + i * y->esize, rResult);
	if (!*rResult)
		*rResult = (x->count > y->count) - (x->count < y->count);
	return e;
}

static int value_equals(NcObj *a, NcObj *b, int *rResult)
{
	int e = value_compare(a, b, rResult);
	*rResult = !*rResult;
	return e;
}

static int value_hash(NcObj *o, int *rValue)
{
	NcValue *v = V(o);
	const char *l = lay(v->vt);
	unsigned h = 17;
	for (int i = 0; i < v->count; i++) {
		unsigned char *p = v->data + i * v->esize;
		int eh = 0, e = N_OK;
		if (v->procs[1])
			e = ((NcPointerGetHashCodeFn)v->procs[1]->fn)(*(void **)p, &eh, v->procs[1]->param);
		for (size_t k = 0; !l && !v->procs[1] && k < v->esize; k++)
			eh = eh * 31u + p[k];
		for (int k = 0; l && l[k] && e >= 0; k++) {
			void *s = ((void **)p)[k];
			int sh = 0;
			for (const char *c = l[k] == 's' && s ? s : ""; *c; c++)
				sh = sh * 31u + *c;
			if (l[k] == 'o' && s)
				e = NC_OP(((NcObj *)s)->type, hash)(s, &sh);
			eh = eh * 31u + (l[k] == 'c' && s ? (int)(intptr_t)((NcCallback *)s)->fn : sh);
		}
		if (e < 0)
			return e;
		h = h * 31 + eh;
	}
	*rValue = (int)h;
	return N_OK;
}

/* A value's text; an array's is its elements' in brackets. */
static int value_tostr(NcObj *o, const char *format, char **rValue)
{
	NcValue *v = V(o);
	NcBytes b = {0};
	int e = N_OK;
	if (!nc_is_subclass(o->type, ARRAY_T))
		return elem_text(v->vt, v->data, format, rValue);
	nc_bytes_add(&b, "[", 1);
	for (int i = 0; i < v->count && e >= 0; i++) {
		char *s = NULL;
		if ((e = elem_text(v->vt, v->data + i * v->esize, format, &s)) >= 0) {
			nc_bytes_add(&b, ", ", i ? 2 : 0);
			nc_bytes_add(&b, s ? s : "null", strlen(s ? s : "null"));
		}
		free(s);
	}
	nc_bytes_add(&b, "]", 2);
	if (e < 0)
		nc_bytes_free(&b);
	*rValue = (char *)b.data;
	return e;
}

static int value_clone(NcObj *o, NcObj **rClone)
{
	NcValue *v = V(o), *c;
	if (v->procs[0])
		return nc_error(N_E_NOT_SUPPORTED, NULL, "a value that wraps a pointer can't be cloned");
	if (!(c = nc_value_alloc(v->vt, v->count, v->attrs, nc_is_subclass(o->type, ARRAY_T))))
		return nc_last_error();
	for (int i = 0; i < v->count; i++)
		nc_elem_dup(v->vt, c->data + i * v->esize, v->data + i * v->esize);
	c->obj.flags = o->flags;
	*rClone = &c->obj;
	return N_OK;
}

static const NcOps valueOps = { .init = value_init, .destroy = value_destroy, .clone = value_clone,
	.equals = value_equals, .compare = value_compare, .hash = value_hash, .tostr = value_tostr };

#define VT(n, c, b, size, tr, ...) { .name = n, .code = c, .base = b, .valueSize = size, .module = "NCore", \
	.traits = NC_TR_PUBLIC | (tr), __VA_ARGS__ }
#define VOBJ (NC_TR_OBJECT | NC_TR_HANDLE | NC_TR_DISPOSABLE | NC_TR_EQUATABLE | NC_TR_COMPARABLE | NC_TR_CLONEABLE)
#define PAIR (NC_TR_STRUCT | NC_TR_SEALED | NC_TR_EQUATABLE)

static NcType valueTypes[] = {
	VT("NValue", NC_VALUE, "NObject", 0, VOBJ, .objSize = sizeof(NcValue), .ops = &valueOps),
	VT("NArray", NC_ARRAY, "NValue", 0, VOBJ, .objSize = sizeof(NcValue)),
	VT("NIndexPair", NC_VALUE, NULL, 8, PAIR | NC_TR_COMPARABLE | NC_TR_PARSABLE),
	VT("NKeyValuePair", NC_VALUE, NULL, 2 * sizeof(void *), PAIR),
	VT("NNameValuePair", NC_VALUE, NULL, 2 * sizeof(void *), PAIR),
};

__attribute__((constructor)) static void register_value_types(void)
{
	nc_register_types(valueTypes, sizeof(valueTypes) / sizeof(valueTypes[0]));
}

NC_TYPE_OF(NValueTypeOf, "NValue")
NC_TYPE_OF(NArrayTypeOf, "NArray")
NC_TYPE_OF(NIndexPairTypeOf, "NIndexPair")
NC_TYPE_OF(NKeyValuePairTypeOf, "NKeyValuePair")
NC_TYPE_OF(NNameValuePairTypeOf, "NNameValuePair")

/* Helpers for the other areas. */

NcObj *nc_value_new(const NcType *t, const void *data, size_t size, int attributes)
{
	NcValue *v = t ? nc_value_alloc(t, 1, attributes, 0) : NULL;
	if (!t)
		nc_error(N_E_ARGUMENT_NULL, "hType", "hType is null");
	else if (v && data && size != v->esize) {
		nc_error(N_E_ARGUMENT, "valueSize", "a %s takes %zu bytes, not %zu", t->name, v->esize, size);
		nc_unref(&v->obj);
		return NULL;
	} else if (v && data)
		nc_elem_dup(t, v->data, data);
	return v ? &v->obj : NULL;
}

NcObj *nc_value_int(int v) { return nc_value_new(nc_type("Int32"), &v, sizeof(v), 0); }
NcObj *nc_value_long(long long v) { return nc_value_new(nc_type("Int64"), &v, sizeof(v), 0); }
NcObj *nc_value_str(const char *s) { return nc_value_new(nc_type("String"), &s, sizeof(s), 0); }
NcObj *nc_value_obj(NcObj *o) { return nc_value_new(o ? o->type : nc_type("NObject"), &o, sizeof(o), 0); }

NcObj *nc_value_bool(int v)
{
	v = v != 0;
	return nc_value_new(nc_type("Boolean"), &v, sizeof(v), 0);
}

const NcType *nc_value_type(const NcObj *v)
{
	return V(v)->vt;
}

int nc_value_convert(NcObj *v, const NcType *t, int attributes, const char *format, void *dst, size_t size)
{
	NcValue *x;
	int e = single(v, &x);
	if (e >= 0 && (!dst || size < nc_elem_size(t)))
		return nc_error(N_E_ARGUMENT, "valueSize", "a %s takes %zu bytes", t->name, nc_elem_size(t));
	return e < 0 ? e : nc_elem_convert(x->vt, x->data, t, attributes, format, dst);
}

int nc_value_to_string(NcObj *v, const char *format, char **r)
{
	NcValue *x;
	int e = nc_value_check(v, 0, &x);
	return e < 0 ? e : value_tostr(v, format, r);
}

int nc_value_parse(const NcType *t, const char *text, NcObj **r)
{
	NcValue *v;
	NC_CHECK_NULL(text);
	if (!(v = nc_value_alloc(t, 1, 0, 0)))
		return nc_last_error();
	int e = elem_parse(t, text, 0, v->data);
	if (e < 0)
		nc_unref(&v->obj);
	*r = e < 0 ? NULL : &v->obj;
	return e;
}

NcCallback *nc_value_callback(NcObj *v)
{
	const char *l = v && nc_is_subclass(v->type, VALUE_T) ? lay(V(v)->vt) : NULL;
	return l && *l == 'c' ? *(NcCallback **)V(v)->data : NULL;
}

/* Exported value functions. */

static int out_value(NcObj *v, NcObj **r)
{
	*r = v;
	return v ? N_OK : nc_last_error();
}

#define CREATE_FROM(fn, PT, ST, code) NC_API int fn(PT value, int attributes, NcObj **rhValue) { \
	ST v = (ST)value; NC_CHECK_NULL(rhValue); \
	return out_value(nc_value_new(nc_type_code(code), &v, sizeof(v), attributes), rhValue); }
CREATE_FROM(NValueCreateFromSByte, int8_t, int8_t, NC_SBYTE)
CREATE_FROM(NValueCreateFromInt16, int16_t, int16_t, NC_INT_16)
CREATE_FROM(NValueCreateFromInt32, int32_t, int32_t, NC_INT_32)
CREATE_FROM(NValueCreateFromInt64, int64_t, int64_t, NC_INT_64)
CREATE_FROM(NValueCreateFromSingle, float, float, NC_SINGLE)
CREATE_FROM(NValueCreateFromDouble, double, double, NC_DOUBLE)
CREATE_FROM(NValueCreateFromBoolean, int32_t, int32_t, NC_BOOLEAN)
CREATE_FROM(NValueCreateFromSSizeType, intptr_t, intptr_t, NC_SSIZE_TYPE)
CREATE_FROM(NValueCreateFromPointer, void *, void *, NC_POINTER)
CREATE_FROM(NValueCreateFromResult, int32_t, int32_t, NC_RESULT)
CREATE_FROM(NValueCreateFromChar, uint32_t, uint16_t, NC_WCHAR)
CREATE_FROM(NValueCreateFromStringN, const char *, const char *, NC_STRING)

/* A value of any type from its raw bytes (data is the alternative source). */
NC_API int NValueCreate(NcObj *hType, const void *rValue, size_t valueSize, const void *data, int attributes, NcObj **rhValue)
{
	NC_CHECK_NULL(hType);
	NC_CHECK_NULL(rhValue);
	return out_value(nc_value_new((NcType *)hType, rValue ? rValue : data, valueSize, attributes), rhValue);
}

/* A wrapped pointer: the free callback is called on it when the value dies. */
NC_API int NValueCreateCustomN(void *pValue, NcCallback *hFree, NcCallback *hGetHashCode, NcCallback *hEquals,
		int attributes, NcObj **rhValue)
{
	NC_CHECK_NULL(rhValue);
	NcObj *v = nc_value_new(nc_type("Pointer"), &pValue, sizeof(pValue), attributes);
	if (v) {
		V(v)->procs[0] = nc_cb_ref(hFree);
		V(v)->procs[1] = nc_cb_ref(hGetHashCode);
		V(v)->procs[2] = nc_cb_ref(hEquals);
	}
	return out_value(v, rhValue);
}

NC_API int NValueCreateFromObject(NcObj *hType, NcObj *hValue, int attributes, NcObj **rhValue)
{
	NC_CHECK_NULL(hType);
	NC_CHECK_NULL(rhValue);
	NcType *t = (NcType *)hType;
	if (!(t->traits & NC_TR_OBJECT))
		return nc_error(N_E_ARGUMENT, "hType", "%s is not an object type", t->name);
	if (hValue && !nc_is_subclass(hValue->type, t))
		return nc_error(N_E_INVALID_CAST, "hValue", "a %s is not a %s", hValue->type->name, t->name);
	return out_value(nc_value_new(t, &hValue, sizeof(hValue), attributes), rhValue);
}

NC_API int NValueCreateFromCallback(NcObj *hType, NcCallback *hCallback, int attributes, NcObj **rhValue)
{
	NC_CHECK_NULL(hType);
	NC_CHECK_NULL(rhValue);
	if (!(((NcType *)hType)->traits & NC_TR_CALLBACK))
		return nc_error(N_E_ARGUMENT, "hType", "%s is not a callback type", ((NcType *)hType)->name);
	return out_value(nc_value_new((NcType *)hType, &hCallback, sizeof(hCallback), attributes), rhValue);
}

/* A value converted to another type; an array converts each element. */
NC_API int NValueChangeType(NcObj *hSrc, NcObj *hType, int attributes, const char *hFormat, NcObj **rhValue)
{
	NcValue *s, *v;
	int e = nc_value_check(hSrc, 0, &s), array = e >= 0 && nc_is_subclass(hSrc->type, ARRAY_T);
	if (e < 0)
		return e;
	NC_CHECK_NULL(hType);
	NC_CHECK_NULL(rhValue);
	if (!(v = nc_value_alloc((NcType *)hType, s->count, attributes, array)))
		return nc_last_error();
	for (int i = 0; i < s->count && e >= 0; i++)
		e = nc_elem_convert(s->vt, s->data + i * s->esize, v->vt, attributes, hFormat, v->data + i * v->esize);
	if (e < 0)
		nc_unref(&v->obj);
	*rhValue = e < 0 ? NULL : &v->obj;
	return e;
}

#define GETTER(fn, T, expr) NC_API int fn(NcObj *hValue, T *rValue) { \
	NcValue *v; int e = nc_value_check(hValue, 0, &v); if (e < 0) return e; \
	NC_CHECK_NULL(rValue); *rValue = (expr); return N_OK; }
GETTER(NValueGetValueType, NcObj *, (NcObj *)v->vt)
GETTER(NValueGetAttributes, int, v->attrs)
GETTER(NValueGetFree, NcCallback *, nc_cb_ref(v->procs[0]))
GETTER(NValueGetPtr, void *, v->data)
GETTER(NValueGetSize, size_t, v->esize * v->count)
GETTER(NValueGetTypeCode, int, v->vt->code)

#define TO(fn, T, code) NC_API int fn(NcObj *hValue, int attributes, const char *hFormat, T *rValue) { \
	return nc_value_convert(hValue, nc_type_code(code), attributes, hFormat, rValue, sizeof(T)); }
TO(NValueToSByte, int8_t, NC_SBYTE)
TO(NValueToInt16, int16_t, NC_INT_16)
TO(NValueToInt32, int32_t, NC_INT_32)
TO(NValueToInt64, int64_t, NC_INT_64)
TO(NValueToSingle, float, NC_SINGLE)
TO(NValueToDouble, double, NC_DOUBLE)
TO(NValueToBoolean, int32_t, NC_BOOLEAN)
TO(NValueToSSizeType, intptr_t, NC_SSIZE_TYPE)
TO(NValueToPointer, void *, NC_POINTER)
TO(NValueToResult, int32_t, NC_RESULT)
TO(NValueToCharA, uint8_t, NC_ACHAR)
TO(NValueToCharW, uint16_t, NC_WCHAR)

/* An array's text is its elements' (the tostr op). */
NC_API int NValueToString(NcObj *hValue, int attributes, const char *hFormat, char **rhValue)
{
	NC_CHECK_NULL(rhValue);
	return nc_value_to_string(hValue, hFormat, rhValue);
}

NC_API int NValueToValue(NcObj *hValue, NcObj *hType, int attributes, const char *hFormat, void *rValue, size_t valueSize)
{
	NC_CHECK_NULL(hType);
	return nc_value_convert(hValue, (NcType *)hType, attributes, hFormat, rValue, valueSize);
}

NC_API int NValueToObject(NcObj *hValue, NcObj *hType, int attributes, const char *hFormat, NcObj **rhValue)
{
	NC_CHECK_NULL(hType);
	if (!(((NcType *)hType)->traits & NC_TR_OBJECT))
		return nc_error(N_E_ARGUMENT, "hType", "%s is not an object type", ((NcType *)hType)->name);
	return nc_value_convert(hValue, (NcType *)hType, attributes, hFormat, rhValue, sizeof(*rhValue));
}

/* Structures. */

NC_API int NRationalToStringN(const void *pValue, const char *hFormat, char **rhValue)
{
	NC_CHECK_NULL(pValue);
	NC_CHECK_NULL(rhValue);
	return elem_text(nc_type("Rational"), pValue, hFormat, rhValue);
}

NC_API int NIndexPairToStringN(const void *pValue, const char *hFormat, char **rhValue)
{
	NC_CHECK_NULL(pValue);
	NC_CHECK_NULL(rhValue);
	return elem_text(INDEX_PAIR_T, pValue, hFormat, rhValue);
}

NC_API int NNameStringPairCreateN(const char *hName, const char *hValue, char **pValue)
{
	NC_CHECK_NULL(pValue);
	pValue[0] = nc_strdup(hName);
	pValue[1] = nc_strdup(hValue);
	return N_OK;
}

NC_API int NNameStringPairDispose(char **pValue)
{
	NC_CHECK_NULL(pValue);
	free(pValue[0]);
	free(pValue[1]);
	pValue[0] = pValue[1] = NULL;
	return N_OK;
}
