/*
 * Stand-in for "ewpaceapi", the program's native licence-manager library (Windows / macOS), for
 * Linux. JNI side of com.quarevia.jni.EdenAPI; every call returns a new String[].
 * There is no licence manager here: sessions open and close, this computer is the only
 * activation location, nothing is activated, and every call that would authenticate, activate,
 * deactivate, find or refresh answers {"error", "<why>"}.
 * A location descriptor is "type|subType|id|name"; this computer is "machine|1|<id>|<host name>".
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>

#include <ctype.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define STANDIN_VERSION "0.0.0-standin"

/* The "why" texts must not contain the digit three: authentication is retried when it does. */
#define NO_SERVER "no licence manager on this computer (stand-in)"

/* A new String[] of the n C strings that follow. */
static jobjectArray strings(JNIEnv *env, int n, ...)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    if (!cls)
        return NULL;
    jobjectArray array = (*env)->NewObjectArray(env, n, cls, NULL);
    (*env)->DeleteLocalRef(env, cls);
    if (!array)
        return NULL;
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, va_arg(ap, const char *));
        if (!s) {
            va_end(ap);
            return NULL;
        }
        (*env)->SetObjectArrayElement(env, array, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    va_end(ap);
    return array;
}

/* This computer's location descriptor: "machine|1|<id>|<host name>". */
static void machine_descriptor(char *out, size_t size)
{
    char host[256] = "";
    if (gethostname(host, sizeof host) != 0)
        strcpy(host, "localhost");
    host[sizeof host - 1] = '\0';
    for (char *p = host; *p; p++)
        if (*p == '|')
            *p = '_';

    char id[128] = "";
    FILE *f = fopen("/etc/machine-id", "r");
    if (f) {
        size_t n = 0;
        int c;
        while ((c = fgetc(f)) != EOF && n + 1 < sizeof id)
            if (isxdigit(c))
                id[n++] = (char)c;
        id[n] = '\0';
        fclose(f);
    }
    if (!id[0]) {
        uint64_t h = 1469598103934665603ULL; /* FNV-1a of the host name */
        for (const char *p = host; *p; p++) {
            h ^= (unsigned char)*p;
            h *= 1099511628211ULL;
        }
        snprintf(id, sizeof id, "%016llx", (unsigned long long)h);
    }
    snprintf(out, size, "machine|1|%s|%s", id, host);
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_getVersion(JNIEnv *env, jobject self)
{
    (void)self;
    return strings(env, 2, "success", STANDIN_VERSION);
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_openSession(JNIEnv *env, jobject self)
{
    (void)self;
    return strings(env, 1, "success");
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_closeSession(JNIEnv *env, jobject self)
{
    (void)self;
    return strings(env, 1, "success");
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_getAllActivationLocations(JNIEnv *env, jobject self)
{
    (void)self;
    char desc[512];
    machine_descriptor(desc, sizeof desc);
    return strings(env, 1, desc);
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_getAllActivations(JNIEnv *env, jobject self)
{
    (void)self;
    return strings(env, 0);
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_getLegacyActivations(JNIEnv *env, jobject self, jintArray ids)
{
    (void)self;
    (void)ids;
    return strings(env, 0);
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_findActivation(JNIEnv *env, jobject self, jstring serial)
{
    (void)self;
    (void)serial;
    return strings(env, 2, "error", "no activation found: " NO_SERVER);
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_refreshSubscriptions(JNIEnv *env, jobject self, jobjectArray ids)
{
    (void)self;
    (void)ids;
    return strings(env, 2, "error", "subscriptions cannot be refreshed: " NO_SERVER);
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_authenticateSession(JNIEnv *env, jobject self, jstring user,
                                                  jstring password)
{
    (void)self;
    (void)user;
    (void)password;
    return strings(env, 2, "error", "authentication refused: " NO_SERVER);
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_getActivationLocations(JNIEnv *env, jobject self, jstring id)
{
    (void)self;
    (void)id;
    char desc[512];
    machine_descriptor(desc, sizeof desc);
    return strings(env, 2, "success", desc);
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_getActivations(JNIEnv *env, jobject self, jstring id)
{
    (void)self;
    (void)id;
    return strings(env, 1, "success");
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_activate(JNIEnv *env, jobject self, jstring location,
                                       jstring product)
{
    (void)self;
    (void)location;
    (void)product;
    return strings(env, 2, "error", "activation refused: " NO_SERVER);
}

JNIEXPORT jobjectArray JNICALL
Java_com_quarevia_jni_EdenAPI_deactivate(JNIEnv *env, jobject self, jstring activation)
{
    (void)self;
    (void)activation;
    return strings(env, 2, "error", "deactivation refused: " NO_SERVER);
}
