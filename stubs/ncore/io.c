/*
 * Stand-in for the native core library (libNCore): files, file streams and directory listings on
 * the machine's own file system (POSIX calls).
 */
#define _GNU_SOURCE
#include "ncore.h"
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <unistd.h>

enum { MODE_CREATE_NEW = 1, MODE_CREATE, MODE_OPEN, MODE_OPEN_OR_CREATE, MODE_TRUNCATE, MODE_APPEND };
enum { ACCESS_READ = 1, ACCESS_WRITE = 2 };
enum { ATTR_DIRECTORY = 0x10, ATTR_NORMAL = 0x80, DEFAULT_BUFFER_SIZE = 4096 };

/* errno of a failed call on path: a missing file or directory gives N_E_FILE_NOT_FOUND. */
static int io_error(const char *path)
{
	int e = errno;
	return nc_error(e == ENOENT || e == ENOTDIR ? N_E_FILE_NOT_FOUND : N_E_IO, "path", "%s: %s", path, strerror(e));
}

static int write_all(int fd, const unsigned char *data, size_t size, const char *path)
{
	while (size) {
		ssize_t n = write(fd, data, size);
		if (n < 0)
			return io_error(path);
		data += n;
		size -= n;
	}
	return N_OK;
}

/* NFile. */

NC_API int NFileReadAllBytesN(const char *hPath, NcObj **rhValue)
{
	NcBytes b = { 0 };
	char chunk[65536];
	ssize_t n;
	int fd, r = N_OK;
	NC_CHECK_NULL(hPath);
	NC_CHECK_NULL(rhValue);
	if ((fd = open(hPath, O_RDONLY | O_CLOEXEC)) < 0)
		return io_error(hPath);
	while ((n = read(fd, chunk, sizeof(chunk))) > 0)
		nc_bytes_add(&b, chunk, n);
	if (n < 0)
		r = io_error(hPath);
	close(fd);
	if (r >= 0 && !(*rhValue = nc_buffer_new(b.data, b.len)))
		r = nc_last_error();
	nc_bytes_free(&b);
	return r;
}

NC_API int NFileWriteAllBytesN(const char *hPath, NcObj *hBuffer)
{
	unsigned char *data;
	size_t size;
	int fd, r;
	NC_CHECK_NULL(hPath);
	if ((r = nc_buffer_data(hBuffer, &data, &size)) < 0)
		return r;
	if ((fd = open(hPath, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666)) < 0)
		return io_error(hPath);
	r = write_all(fd, data, size, hPath);
	if (close(fd) < 0 && r >= 0)
		r = io_error(hPath);
	return r;
}

/* NFileStream: an OS file descriptor with a write buffer of bufferSize bytes (0: unbuffered). */

typedef struct NcFileStream {
	NcObj obj;
	int fd, owns, access;
	size_t bufferSize;
	NcBytes pending;
} NcFileStream;

static int stream_flush(NcFileStream *s)
{
	int r = write_all(s->fd, s->pending.data, s->pending.len, "stream");
	s->pending.len = 0;
	return r;
}

int nc_stream_write(NcObj *stream, const void *data, size_t size)
{
	NcFileStream *s = (NcFileStream *)stream;
	NC_CHECK_NULL(stream);
	if (!nc_is(stream, "NFileStream"))
		return nc_error(N_E_ARGUMENT, "hStream", "%s is not a stream", stream->type->name);
	if (!(s->access & ACCESS_WRITE))
		return nc_error(N_E_NOT_SUPPORTED, NULL, "the stream does not support writing");
	nc_bytes_add(&s->pending, data, size);
	return s->pending.len >= s->bufferSize ? stream_flush(s) : N_OK;
}

static int stream_init(NcObj *o)
{
	((NcFileStream *)o)->fd = -1;
	return N_OK;
}

static void stream_destroy(NcObj *o)
{
	NcFileStream *s = (NcFileStream *)o;
	if (s->fd >= 0)
		stream_flush(s);
	if (s->owns)
		close(s->fd);
	nc_bytes_free(&s->pending);
}

static int stream_new(int fd, int owns, int access, size_t bufferSize, NcObj **rhStream)
{
	NcFileStream *s = (NcFileStream *)nc_new(nc_type("NFileStream"));
	if (!s) {
		if (owns)
			close(fd);
		return nc_last_error();
	}
	s->fd = fd;
	s->owns = owns;
	s->access = access;
	s->bufferSize = bufferSize;
	*rhStream = &s->obj;
	return N_OK;
}

static int stream_open(const char *path, int mode, int access, int share, size_t bufferSize, NcObj **rhStream)
{
	static const int modeFlags[] = { 0, O_CREAT | O_EXCL, O_CREAT | O_TRUNC, 0, O_CREAT, O_TRUNC, O_CREAT | O_APPEND };
	static const int accessFlags[] = { 0, O_RDONLY, O_WRONLY, O_RDWR };
	NC_CHECK_NULL(path);
	NC_CHECK_NULL(rhStream);
	if (mode < MODE_CREATE_NEW || mode > MODE_APPEND)
		return nc_error(N_E_ARGUMENT, "mode", "mode %d is not valid", mode);
	if (access < ACCESS_READ || access > (ACCESS_READ | ACCESS_WRITE))
		return nc_error(N_E_ARGUMENT, "access", "access %d is not valid", access);
	if (share < 0 || share > 7)
		return nc_error(N_E_ARGUMENT, "share", "share %d is not valid", share);
	int flags = modeFlags[mode];
	if ((flags & (O_EXCL | O_TRUNC | O_APPEND)) && !(access & ACCESS_WRITE))
		return nc_error(N_E_ARGUMENT, "access", "mode %d needs write access", mode);
	/* Truncates only once the share lock is had, so a file in use keeps its bytes. */
	int fd = open(path, (flags & ~O_TRUNC) | accessFlags[access] | O_CLOEXEC, 0666);
	if (fd < 0)
		return io_error(path);
	if (flock(fd, (share ? LOCK_SH : LOCK_EX) | LOCK_NB) < 0) {
		close(fd);
		return nc_error(N_E_IO, "path", "%s: the file is in use", path);
	}
	if ((flags & O_TRUNC) && ftruncate(fd, 0) < 0) {
		int r = io_error(path);
		close(fd);
		return r;
	}
	return stream_new(fd, 1, access, bufferSize, rhStream);
}

NC_API int NFileStreamCreateN(const char *hPath, int mode, NcObj **rhStream)
{
	return stream_open(hPath, mode, mode == MODE_APPEND ? ACCESS_WRITE : ACCESS_READ | ACCESS_WRITE, 1,
			DEFAULT_BUFFER_SIZE, rhStream);
}

NC_API int NFileStreamCreateWithAccessN(const char *hPath, int mode, int access, NcObj **rhStream)
{
	return stream_open(hPath, mode, access, 1, DEFAULT_BUFFER_SIZE, rhStream);
}

NC_API int NFileStreamCreateWithAccessAndShareN(const char *hPath, int mode, int access, int share, NcObj **rhStream)
{
	return stream_open(hPath, mode, access, share, DEFAULT_BUFFER_SIZE, rhStream);
}

NC_API int NFileStreamCreateWithAccessShareAndBufferSizeN(const char *hPath, int mode, int access, int share,
		size_t bufferSize, NcObj **rhStream)
{
	return stream_open(hPath, mode, access, share, bufferSize, rhStream);
}

NC_API int NFileStreamCreateFromOSHandleWithBufferSize(void *handle, int ownsHandle, int access, size_t bufferSize,
		NcObj **rhStream)
{
	int fd = (int)(intptr_t)handle;
	NC_CHECK_NULL(rhStream);
	if (access < ACCESS_READ || access > (ACCESS_READ | ACCESS_WRITE))
		return nc_error(N_E_ARGUMENT, "access", "access %d is not valid", access);
	if (fcntl(fd, F_GETFD) < 0)
		return nc_error(N_E_ARGUMENT, "handle", "handle %d is not an open file", fd);
	return stream_new(fd, ownsHandle, access, bufferSize, rhStream);
}

NC_API int NFileStreamCreateFromOSHandle(void *handle, int ownsHandle, int access, NcObj **rhStream)
{
	return NFileStreamCreateFromOSHandleWithBufferSize(handle, ownsHandle, access, DEFAULT_BUFFER_SIZE, rhStream);
}

NC_API int NFileStreamGetOSHandle(NcObj *hFileStream, void **rValue)
{
	NC_CHECK_NULL(hFileStream);
	NC_CHECK_NULL(rValue);
	if (!nc_is(hFileStream, "NFileStream"))
		return nc_error(N_E_ARGUMENT, "hFileStream", "%s is not a file stream", hFileStream->type->name);
	*rValue = (void *)(intptr_t)((NcFileStream *)hFileStream)->fd;
	return N_OK;
}

/* NFileEnumerator: the entries of a directory, "." and ".." left out. */

typedef struct NcFileEnumerator {
	NcObj obj;
	DIR *dir;
	char *path, *name;
	int attributes;
} NcFileEnumerator;

static void enumerator_destroy(NcObj *o)
{
	NcFileEnumerator *e = (NcFileEnumerator *)o;
	if (e->dir)
		closedir(e->dir);
	free(e->path);
	free(e->name);
}

/* Sets *e to o's enumerator; needEntry: fails unless it is on an entry. */
static int enumerator(NcObj *o, int needEntry, NcFileEnumerator **e)
{
	NC_CHECK_NULL(o);
	if (!nc_is(o, "NFileEnumerator"))
		return nc_error(N_E_ARGUMENT, "hFileEnumerator", "%s is not a file enumerator", o->type->name);
	*e = (NcFileEnumerator *)o;
	if (needEntry && !(*e)->name)
		return nc_error(N_E_INVALID_OPERATION, NULL, "the enumerator is not on an entry");
	return N_OK;
}

NC_API int NFileEnumeratorCreateN(const char *hPath, NcObj **rhFileEnumerator)
{
	NC_CHECK_NULL(hPath);
	NC_CHECK_NULL(rhFileEnumerator);
	DIR *dir = opendir(hPath);
	if (!dir)
		return io_error(hPath);
	NcFileEnumerator *e = (NcFileEnumerator *)nc_new(nc_type("NFileEnumerator"));
	if (!e) {
		closedir(dir);
		return nc_last_error();
	}
	e->dir = dir;
	e->path = strdup(hPath);
	*rhFileEnumerator = &e->obj;
	return N_OK;
}

NC_API int NFileEnumeratorMoveNext(NcObj *hFileEnumerator, int *rValue)
{
	NcFileEnumerator *e;
	struct dirent *d = NULL;
	int r = enumerator(hFileEnumerator, 0, &e);
	if (r < 0)
		return r;
	NC_CHECK_NULL(rValue);
	free(e->name);
	e->name = NULL;
	while (e->dir && (d = readdir(e->dir)) && (!strcmp(d->d_name, ".") || !strcmp(d->d_name, "..")))
		;
	if (!d) {
		*rValue = 0;
		return N_OK;
	}
	struct stat st;
	char *full = nc_strf("%s/%s", e->path, d->d_name);
	int isDir = stat(full, &st) == 0 ? S_ISDIR(st.st_mode) : d->d_type == DT_DIR;
	free(full);
	e->name = strdup(d->d_name);
	e->attributes = isDir ? ATTR_DIRECTORY : ATTR_NORMAL;
	*rValue = 1;
	return N_OK;
}

NC_API int NFileEnumeratorGetFileName(NcObj *hFileEnumerator, char **rhValue)
{
	NcFileEnumerator *e;
	int r = enumerator(hFileEnumerator, 1, &e);
	return r < 0 ? r : nc_out_str(rhValue, e->name);
}

NC_API int NFileEnumeratorGetFileAttributes(NcObj *hFileEnumerator, int *rValue)
{
	NcFileEnumerator *e;
	int r = enumerator(hFileEnumerator, 1, &e);
	if (r < 0)
		return r;
	NC_CHECK_NULL(rValue);
	*rValue = e->attributes;
	return N_OK;
}

/* Types. Streams and enumerators are each only equal to themselves. */

static const NcOps streamOps = { .init = stream_init, .destroy = stream_destroy, .equals = nc_same };
static const NcOps enumeratorOps = { .destroy = enumerator_destroy, .equals = nc_same };

#define OBJ(n, b, size, tr, o) { .name = n, .code = NC_OBJECT, .base = b, .traits = NC_TR_PUBLIC | NC_TR_OBJECT \
	| NC_TR_HANDLE | NC_TR_DISPOSABLE | NC_TR_EQUATABLE | NC_TR_COMPARABLE | (tr), .objSize = size, .ops = o, \
	.module = "NCore" }
static NcType types[] = {
	OBJ("NStream", "NObject", 0, NC_TR_ABSTRACT, NULL),
	OBJ("NFileStream", "NStream", sizeof(NcFileStream), NC_TR_SEALED, &streamOps),
	OBJ("NFileEnumerator", "NObject", sizeof(NcFileEnumerator), NC_TR_SEALED, &enumeratorOps),
	{ .name = "NFile", .code = NC_OBJECT, .base = "NObject", .traits = NC_TR_PUBLIC | NC_TR_STATIC | NC_TR_SEALED,
		.module = "NCore" },
};

__attribute__((constructor)) static void io_register(void)
{
	nc_register_types(types, sizeof(types) / sizeof(types[0]));
}

NC_TYPE_OF(NStreamTypeOf, "NStream")
NC_TYPE_OF(NFileStreamTypeOf, "NFileStream")
NC_TYPE_OF(NFileTypeOf, "NFile")
NC_TYPE_OF(NFileEnumeratorTypeOf, "NFileEnumerator")
