/*
 * Stand-in for "ewhelper", the program's native OS-helper library (Windows / macOS), for Linux.
 * JNI side of com.quarevia.jni.NativeHelper:
 *  - getFolder: folders under the stand-in base folder ($IC_STANDIN_HOME, default
 *    $HOME/.ic-standin), created when asked for;
 *  - getFileVersion: the "FileVersion" string of a version block written as UTF-16LE;
 *  - installMenuIcon / uninstallMenuIcon: no tray here, the icon path is only logged;
 *  - volume and USB listeners: a native thread polls /proc/self/mounts or the entries of
 *    /sys/bus/usb/devices once a second and calls the Java listener when they change.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <pwd.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* getPluginPath cuts the program folder at its last "\EastWest"; on Linux the backslash is an
 * ordinary file-name character, so this is one directory name. */
#define PROGRAM_DIR "programs\\EastWest"

static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- folders */

/* Malloc'd concatenation of up to three strings. */
static char *join3(const char *a, const char *b, const char *c)
{
    size_t n = strlen(a) + strlen(b) + strlen(c) + 1;
    char *s = malloc(n);
    if (s)
        snprintf(s, n, "%s%s%s", a, b, c);
    return s;
}

static char *base_folder(void)
{
    const char *env = getenv("IC_STANDIN_HOME");
    if (env && *env)
        return join3(env, "", "");
    const char *home = getenv("HOME");
    if (!home || !*home) {
        struct passwd *pw = getpwuid(getuid());
        home = pw && pw->pw_dir ? pw->pw_dir : "/tmp";
    }
    return join3(home, "/.ic-standin", "");
}

/* mkdir -p; failures are reported on stderr only. */
static void mkdirs(const char *path)
{
    char *p = join3(path, "", "");
    if (!p)
        return;
    for (char *s = p + 1;; s++) {
        if (*s == '/' || *s == '\0') {
            char c = *s;
            *s = '\0';
            if (p[0] && mkdir(p, 0755) != 0 && errno != EEXIST)
                fprintf(stderr, "ewhelper stand-in: cannot create %s: %s\n", p, strerror(errno));
            *s = c;
            if (c == '\0')
                break;
        }
    }
    free(p);
}

JNIEXPORT jstring JNICALL
Java_com_quarevia_jni_NativeHelper_getFolder(JNIEnv *env, jobject self, jstring jname)
{
    (void)self;
    if (!jname) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (npe)
            (*env)->ThrowNew(env, npe, "folder name is null");
        return NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    if (!name)
        return NULL;
    char *base = base_folder();
    char *dir;
    const char *suffix = "";
    if (strcmp(name, "installer") == 0) {
        dir = join3(base, "/", "installer");
        suffix = "/"; /* getStandalonePath appends a file name directly */
    } else if (strcmp(name, "download") == 0) {
        dir = join3(base, "/", "download");
    } else if (strcmp(name, "program") == 0) {
        dir = join3(base, "/", PROGRAM_DIR);
    } else {
        dir = join3(base, "/", name);
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    free(base);
    if (!dir)
        return NULL;
    mkdirs(dir);
    char *result = join3(dir, suffix, "");
    free(dir);
    if (!result)
        return NULL;
    jstring js = (*env)->NewStringUTF(env, result);
    free(result);
    return js;
}

/* ----------------------------------------------------------- file version */

static const unsigned char VERSION_KEY[] = {
    'F', 0, 'i', 0, 'l', 0, 'e', 0, 'V', 0, 'e', 0, 'r', 0, 's', 0, 'i', 0, 'o', 0, 'n', 0
};

/* Reads the UTF-16LE value after the key at data[pos]; returns its length in code units. */
static size_t version_value(const unsigned char *data, size_t size, size_t pos, size_t *start)
{
    pos += sizeof VERSION_KEY;
    while (pos + 1 < size && data[pos] == 0 && data[pos + 1] == 0)
        pos += 2; /* key terminator and padding */
    *start = pos;
    size_t n = 0;
    while (pos + 1 < size && (data[pos] || data[pos + 1])) {
        pos += 2;
        n++;
    }
    return n;
}

JNIEXPORT jstring JNICALL
Java_com_quarevia_jni_NativeHelper_getFileVersion(JNIEnv *env, jobject self, jstring jpath)
{
    (void)self;
    jstring result = NULL;
    if (!jpath)
        return (*env)->NewStringUTF(env, "");
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path)
        return NULL;
    int fd = open(path, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    struct stat st;
    if (fd >= 0 && fstat(fd, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0) {
        size_t size = (size_t)st.st_size;
        unsigned char *data = mmap(NULL, size, PROT_READ, MAP_PRIVATE, fd, 0);
        if (data != MAP_FAILED) {
            size_t klen = sizeof VERSION_KEY;
            for (size_t i = 0; !result && i + klen <= size; i++) {
                if (data[i] != 'F' || memcmp(data + i, VERSION_KEY, klen) != 0)
                    continue;
                size_t start, n = version_value(data, size, i, &start);
                if (n == 0)
                    continue;
                jchar *chars = malloc(n * sizeof(jchar));
                if (!chars)
                    break;
                for (size_t k = 0; k < n; k++)
                    chars[k] = (jchar)(data[start + 2 * k] | (data[start + 2 * k + 1] << 8));
                result = (*env)->NewString(env, chars, (jsize)n);
                free(chars);
                if (!result) { /* OutOfMemoryError pending */
                    munmap(data, size);
                    close(fd);
                    return NULL;
                }
            }
            munmap(data, size);
        }
    }
    if (fd >= 0)
        close(fd);
    return result ? result : (*env)->NewStringUTF(env, "");
}

/* ------------------------------------------------------------- menu icon */

JNIEXPORT void JNICALL
Java_com_quarevia_jni_NativeHelper_installMenuIcon(JNIEnv *env, jobject self, jstring jpath,
                                                   jobject listener)
{
    (void)self;
    (void)listener;
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    fprintf(stderr, "ewhelper stand-in: menu icon %s\n", path ? path : "(none)");
    if (path)
        (*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNICALL
Java_com_quarevia_jni_NativeHelper_uninstallMenuIcon(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
}

/* -------------------------------------------------------------- watchers */

typedef struct {
    char *data;
    size_t len;
} snapshot;

typedef void (*snapshot_fn)(snapshot *out);

typedef struct watcher {
    pthread_t thread;
    pthread_cond_t cond;
    int stop;                /* guarded by lock */
    jobject listener;        /* global ref, owned and freed by the thread */
    jmethodID method;
    snapshot_fn take;
    snapshot last;
    const char *thread_name;
} watcher;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static watcher *volume_watcher;
static watcher *usb_watcher;

static void snapshot_free(snapshot *s)
{
    free(s->data);
    s->data = NULL;
    s->len = 0;
}

static int snapshot_equal(const snapshot *a, const snapshot *b)
{
    return a->len == b->len && (a->len == 0 || memcmp(a->data, b->data, a->len) == 0);
}

/* Appends n bytes to a snapshot; returns 0 when out of memory. */
static int snapshot_append(snapshot *s, size_t *cap, const char *p, size_t n)
{
    if (s->len + n > *cap) {
        size_t c = *cap ? *cap : 4096;
        while (c < s->len + n)
            c *= 2;
        char *d = realloc(s->data, c);
        if (!d)
            return 0;
        s->data = d;
        *cap = c;
    }
    memcpy(s->data + s->len, p, n);
    s->len += n;
    return 1;
}

static void take_mounts(snapshot *out)
{
    size_t cap = 0;
    out->data = NULL;
    out->len = 0;
    int fd = open("/proc/self/mounts", O_RDONLY);
    if (fd < 0)
        return;
    char buf[4096];
    ssize_t n;
    while ((n = read(fd, buf, sizeof buf)) > 0)
        if (!snapshot_append(out, &cap, buf, (size_t)n))
            break;
    close(fd);
}

static int cmp_names(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

static void take_usb(snapshot *out)
{
    size_t cap = 0, count = 0, max = 0;
    char **names = NULL;
    out->data = NULL;
    out->len = 0;
    DIR *dir = opendir("/sys/bus/usb/devices");
    if (!dir)
        return; /* missing folder: empty list */
    struct dirent *e;
    while ((e = readdir(dir)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
            continue;
        if (count == max) {
            size_t m = max ? max * 2 : 64;
            char **nn = realloc(names, m * sizeof *names);
            if (!nn)
                break;
            names = nn;
            max = m;
        }
        if ((names[count] = strdup(e->d_name)) != NULL)
            count++;
    }
    closedir(dir);
    if (count)
        qsort(names, count, sizeof *names, cmp_names);
    for (size_t i = 0; i < count; i++) {
        snapshot_append(out, &cap, names[i], strlen(names[i]));
        snapshot_append(out, &cap, "\n", 1);
        free(names[i]);
    }
    free(names);
}

static void *watch_loop(void *arg)
{
    watcher *w = arg;
    JNIEnv *env = NULL;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, (char *)w->thread_name, NULL };
    int attached = (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, &args) == JNI_OK;
    if (!attached)
        fprintf(stderr, "ewhelper stand-in: cannot attach %s to the JVM\n", w->thread_name);

    pthread_mutex_lock(&lock);
    while (attached && !w->stop) {
        struct timespec until;
        clock_gettime(CLOCK_MONOTONIC, &until);
        until.tv_sec += 1;
        while (!w->stop && pthread_cond_timedwait(&w->cond, &lock, &until) != ETIMEDOUT)
            ;
        if (w->stop)
            break;
        pthread_mutex_unlock(&lock);

        snapshot now;
        w->take(&now);
        if (snapshot_equal(&now, &w->last)) {
            snapshot_free(&now);
        } else {
            snapshot_free(&w->last);
            w->last = now;
            (*env)->CallVoidMethod(env, w->listener, w->method);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);

    snapshot_free(&w->last);
    if (attached) {
        (*env)->DeleteGlobalRef(env, w->listener);
        (*jvm)->DetachCurrentThread(jvm);
    }
    pthread_cond_destroy(&w->cond);
    free(w);
    return NULL;
}

/* Puts w (may be NULL) in *slot; the watcher it replaces, if any, is stopped and waited for,
 * unless this runs on that watcher's own thread (a listener removing itself). */
static void swap_watcher(watcher **slot, watcher *w)
{
    pthread_t thread;
    pthread_mutex_lock(&lock);
    watcher *old = *slot;
    *slot = w;
    if (old) {
        old->stop = 1;
        thread = old->thread;
        pthread_cond_signal(&old->cond);
    }
    pthread_mutex_unlock(&lock);
    if (!old)
        return;
    if (pthread_equal(thread, pthread_self()))
        pthread_detach(thread); /* it ends after the callback returns */
    else
        pthread_join(thread, NULL);
}

static void start_watcher(JNIEnv *env, watcher **slot, jobject listener, const char *method,
                          snapshot_fn take, const char *thread_name)
{
    swap_watcher(slot, NULL);
    if (!listener)
        return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "()V");
    (*env)->DeleteLocalRef(env, cls);
    if (!mid)
        return; /* NoSuchMethodError pending */

    watcher *w = calloc(1, sizeof *w);
    if (!w)
        return;
    pthread_condattr_t ca;
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&w->cond, &ca);
    pthread_condattr_destroy(&ca);
    w->listener = (*env)->NewGlobalRef(env, listener);
    w->method = mid;
    w->take = take;
    w->thread_name = thread_name;
    take(&w->last);

    pthread_mutex_lock(&lock); /* the thread waits for this before it looks at w */
    int started = pthread_create(&w->thread, NULL, watch_loop, w) == 0;
    pthread_mutex_unlock(&lock);
    if (started) {
        swap_watcher(slot, w);
        return;
    }
    fprintf(stderr, "ewhelper stand-in: cannot start %s\n", thread_name);
    snapshot_free(&w->last);
    (*env)->DeleteGlobalRef(env, w->listener);
    pthread_cond_destroy(&w->cond);
    free(w);
}

JNIEXPORT void JNICALL
Java_com_quarevia_jni_NativeHelper_installVolumeListener(JNIEnv *env, jobject self, jobject l)
{
    (void)self;
    start_watcher(env, &volume_watcher, l, "volumeChanged", take_mounts,
                  "ewhelper volume listener");
}

JNIEXPORT void JNICALL
Java_com_quarevia_jni_NativeHelper_removeVolumeListener(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    swap_watcher(&volume_watcher, NULL);
}

JNIEXPORT void JNICALL
Java_com_quarevia_jni_NativeHelper_installUSBListener(JNIEnv *env, jobject self, jobject l)
{
    (void)self;
    start_watcher(env, &usb_watcher, l, "usbChanged", take_usb, "ewhelper USB listener");
}

JNIEXPORT void JNICALL
Java_com_quarevia_jni_NativeHelper_removeUSBListener(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    swap_watcher(&usb_watcher, NULL);
}
