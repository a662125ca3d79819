/*
 * Stand-in for the GarreTix AR engine's native library (libgarretix.so), which can't be had here.
 * GarreTixDictionary and BufferVariant hold real data, RouteCenter keeps a real name<->uid
 * registry; the renderer, tracking, services and streamers do nothing or return a fresh id, false
 * or null. Built by src/build/unpack-aars.sh with the machine's gcc.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong next_id = 1;

static jlong fresh_id(void) {
    pthread_mutex_lock(&lock);
    jlong id = next_id++;
    pthread_mutex_unlock(&lock);
    return id;
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* ---------------------------------------------------------------- BufferVariant */

typedef struct {
    int refs;
    int type;
    jsize len;
    jbyte data[];
} buffer;

static void buffer_release(buffer *b) {
    if (b == NULL) return;
    pthread_mutex_lock(&lock);
    int left = --b->refs;
    pthread_mutex_unlock(&lock);
    if (left == 0) free(b);
}

static buffer *buffer_retain(buffer *b) {
    pthread_mutex_lock(&lock);
    b->refs++;
    pthread_mutex_unlock(&lock);
    return b;
}

/* The bytes are always copied: a Java array can't be shared with native code past this call. */
JNIEXPORT jlong JNICALL Java_cn_garretix_BufferVariant_nativeCreateFromByteArray(
        JNIEnv *env, jobject self, jbyteArray data, jint len, jint type, jint option) {
    if (data == NULL || len < 0 || len > (*env)->GetArrayLength(env, data)) return 0;
    buffer *b = malloc(sizeof(buffer) + len);
    b->refs = 1;
    b->type = type;
    b->len = len;
    (*env)->GetByteArrayRegion(env, data, 0, len, b->data);
    return (jlong) (intptr_t) b;
}

JNIEXPORT jlong JNICALL Java_cn_garretix_BufferVariant_nativeDestroy(JNIEnv *env, jobject self, jlong ptr) {
    buffer_release((buffer *) (intptr_t) ptr);
    return 0;
}

/* ---------------------------------------------------------------- GarreTixDictionary */

enum { T_INT, T_FLOAT, T_STRING, T_BUFFER };

typedef struct {
    char *key;
    int type;
    jint i;
    jfloat f;
    char *s;
    buffer *b;
} entry;

typedef struct {
    entry *entries;
    int size;
    int capacity;
    int cursor;
} dictionary;

#define DICT(p) ((dictionary *) (intptr_t) (p))

static void entry_clear(entry *e) {
    free(e->s);
    e->s = NULL;
    buffer_release(e->b);
    e->b = NULL;
}

static entry *dict_find(dictionary *d, JNIEnv *env, jstring key) {
    if (d == NULL || key == NULL) return NULL;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    entry *found = NULL;
    for (int i = 0; i < d->size; i++) {
        if (strcmp(d->entries[i].key, k) == 0) {
            found = &d->entries[i];
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, key, k);
    return found;
}

/* Finds the key or appends it; an existing value of any type is replaced. */
static entry *dict_put(dictionary *d, JNIEnv *env, jstring key, int type) {
    if (d == NULL || key == NULL) return NULL;
    entry *e = dict_find(d, env, key);
    if (e == NULL) {
        if (d->size == d->capacity) {
            d->capacity = d->capacity ? d->capacity * 2 : 8;
            d->entries = realloc(d->entries, d->capacity * sizeof(entry));
        }
        e = &d->entries[d->size++];
        memset(e, 0, sizeof(entry));
        e->key = dup_jstring(env, key);
    } else {
        entry_clear(e);
    }
    e->type = type;
    return e;
}

static entry *dict_get(jlong self, JNIEnv *env, jstring key, int type) {
    entry *e = dict_find(DICT(self), env, key);
    return e != NULL && e->type == type ? e : NULL;
}

JNIEXPORT jlong JNICALL Java_cn_garretix_GarreTixDictionary_nativeCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(dictionary));
}

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeDestroy(JNIEnv *env, jobject self, jlong p) {
    dictionary *d = DICT(p);
    if (d == NULL) return;
    for (int i = 0; i < d->size; i++) {
        entry_clear(&d->entries[i]);
        free(d->entries[i].key);
    }
    free(d->entries);
    free(d);
}

JNIEXPORT jint JNICALL Java_cn_garretix_GarreTixDictionary_nativeSize(JNIEnv *env, jclass c, jlong p) {
    return DICT(p) ? DICT(p)->size : 0;
}

JNIEXPORT jint JNICALL Java_cn_garretix_GarreTixDictionary_nativeGetInt32(JNIEnv *env, jclass c, jlong p, jstring key) {
    entry *e = dict_get(p, env, key, T_INT);
    return e ? e->i : 0;
}

JNIEXPORT jfloat JNICALL Java_cn_garretix_GarreTixDictionary_nativeGetFloat(JNIEnv *env, jclass c, jlong p, jstring key) {
    entry *e = dict_get(p, env, key, T_FLOAT);
    return e ? e->f : 0;
}

JNIEXPORT jstring JNICALL Java_cn_garretix_GarreTixDictionary_nativeGetString(JNIEnv *env, jclass c, jlong p, jstring key) {
    entry *e = dict_get(p, env, key, T_STRING);
    return e && e->s ? (*env)->NewStringUTF(env, e->s) : NULL;
}

/* A new Java handle that shares the stored buffer; each handle releases its own reference. */
JNIEXPORT jobject JNICALL Java_cn_garretix_GarreTixDictionary_nativeGetBufferVariant(JNIEnv *env, jclass c, jlong p, jstring key) {
    entry *e = dict_get(p, env, key, T_BUFFER);
    if (e == NULL || e->b == NULL) return NULL;
    jclass bv = (*env)->FindClass(env, "cn/garretix/BufferVariant");
    jobject obj = (*env)->NewObject(env, bv, (*env)->GetMethodID(env, bv, "<init>", "()V"));
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, bv, "mNativePtr", "J"),
                         (jlong) (intptr_t) buffer_retain(e->b));
    return obj;
}

JNIEXPORT jboolean JNICALL Java_cn_garretix_GarreTixDictionary_nativeIsInt32(JNIEnv *env, jclass c, jlong p, jstring key) {
    return dict_get(p, env, key, T_INT) != NULL;
}

JNIEXPORT jboolean JNICALL Java_cn_garretix_GarreTixDictionary_nativeIsFloat(JNIEnv *env, jclass c, jlong p, jstring key) {
    return dict_get(p, env, key, T_FLOAT) != NULL;
}

JNIEXPORT jboolean JNICALL Java_cn_garretix_GarreTixDictionary_nativeIsString(JNIEnv *env, jclass c, jlong p, jstring key) {
    return dict_get(p, env, key, T_STRING) != NULL;
}

JNIEXPORT jboolean JNICALL Java_cn_garretix_GarreTixDictionary_nativeIsBufferVariant(JNIEnv *env, jclass c, jlong p, jstring key) {
    return dict_get(p, env, key, T_BUFFER) != NULL;
}

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeSetInt32(JNIEnv *env, jclass c, jlong p, jstring key, jint v) {
    entry *e = dict_put(DICT(p), env, key, T_INT);
    if (e) e->i = v;
}

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeSetFloat(JNIEnv *env, jclass c, jlong p, jstring key, jfloat v) {
    entry *e = dict_put(DICT(p), env, key, T_FLOAT);
    if (e) e->f = v;
}

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeSetString(JNIEnv *env, jclass c, jlong p, jstring key, jstring v) {
    entry *e = dict_put(DICT(p), env, key, T_STRING);
    if (e) e->s = dup_jstring(env, v);
}

/* The dictionary takes its own reference, so the caller may release its BufferVariant. */
JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeSetBufferVariant(JNIEnv *env, jclass c, jlong p, jstring key, jobject v) {
    entry *e = dict_put(DICT(p), env, key, T_BUFFER);
    if (e == NULL || v == NULL) return;
    jclass bv = (*env)->GetObjectClass(env, v);
    buffer *b = (buffer *) (intptr_t) (*env)->GetLongField(env, v, (*env)->GetFieldID(env, bv, "mNativePtr", "J"));
    e->b = b ? buffer_retain(b) : NULL;
}

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeLoopReset(JNIEnv *env, jclass c, jlong p) {
    if (DICT(p)) DICT(p)->cursor = 0;
}

/* Keys in insertion order; null after the last one. */
JNIEXPORT jstring JNICALL Java_cn_garretix_GarreTixDictionary_nativeLoopNextKey(JNIEnv *env, jclass c, jlong p) {
    dictionary *d = DICT(p);
    if (d == NULL || d->cursor >= d->size) return NULL;
    return (*env)->NewStringUTF(env, d->entries[d->cursor++].key);
}

/* ---------------------------------------------------------------- RouteCenter */

typedef struct name_entry {
    jint uid;
    char *name;
    struct name_entry *next;
} name_entry;

static name_entry *names = NULL;
static jint next_uid = 1;

/* A name is taken by one client at a time; an empty or taken name gets 0. */
JNIEXPORT jint JNICALL Java_cn_garretix_RouteCenter_nativeObtainUid(JNIEnv *env, jobject self, jobject view, jstring name) {
    char *n = dup_jstring(env, name);
    if (n == NULL || *n == 0) {
        free(n);
        return 0;
    }
    pthread_mutex_lock(&lock);
    for (name_entry *e = names; e != NULL; e = e->next) {
        if (strcmp(e->name, n) == 0) {
            pthread_mutex_unlock(&lock);
            free(n);
            return 0;
        }
    }
    name_entry *e = malloc(sizeof(name_entry));
    e->uid = next_uid++;
    e->name = n;
    e->next = names;
    names = e;
    pthread_mutex_unlock(&lock);
    return e->uid;
}

JNIEXPORT jint JNICALL Java_cn_garretix_RouteCenter_nativeQueryUidFromName(JNIEnv *env, jobject self, jobject view, jstring name) {
    if (name == NULL) return 0;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    jint uid = 0;
    pthread_mutex_lock(&lock);
    for (name_entry *e = names; e != NULL; e = e->next) {
        if (strcmp(e->name, n) == 0) {
            uid = e->uid;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return uid;
}

/* An unknown uid gives "" (RouteCenter reads its length). */
JNIEXPORT jstring JNICALL Java_cn_garretix_RouteCenter_nativeQueryNameFromUid(JNIEnv *env, jobject self, jobject view, jint uid) {
    jstring result = NULL;
    pthread_mutex_lock(&lock);
    for (name_entry *e = names; e != NULL; e = e->next) {
        if (e->uid == uid) {
            result = (*env)->NewStringUTF(env, e->name);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return result ? result : (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_cn_garretix_RouteCenter_nativeReleaseUid(JNIEnv *env, jobject self, jobject view, jint uid) {
    pthread_mutex_lock(&lock);
    for (name_entry **p = &names; *p != NULL; p = &(*p)->next) {
        if ((*p)->uid == uid) {
            name_entry *e = *p;
            *p = e->next;
            free(e->name);
            free(e);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

/* No engine-side clients exist here, so nothing is delivered. */
JNIEXPORT void JNICALL Java_cn_garretix_RouteCenter_nativeSetCallback(JNIEnv *env, jobject self, jobject view) {}
JNIEXPORT void JNICALL Java_cn_garretix_RouteCenter_nativeRemoveCallback(JNIEnv *env, jobject self, jobject view) {}
JNIEXPORT void JNICALL Java_cn_garretix_RouteCenter_nativeDispatchMessage(JNIEnv *env, jobject self, jobject view, jobject msg) {}

/* ---------------------------------------------------------------- PlayerView (renderer) */

#define PV(name) JNICALL Java_cn_garretix_PlayerView_##name
JNIEXPORT void PV(onDrawFrame)(JNIEnv *env, jobject self) {}
JNIEXPORT void PV(onSurfaceCreated)(JNIEnv *env, jobject self, jint w, jint h) {}
JNIEXPORT void PV(onSurfaceChanged)(JNIEnv *env, jobject self, jint w, jint h) {}
JNIEXPORT void PV(onTouchCancel)(JNIEnv *env, jobject self) {}
JNIEXPORT void PV(onTouchDown)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat p) {}
JNIEXPORT void PV(onTouchUp)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat p) {}
JNIEXPORT void PV(onTouchMove)(JNIEnv *env, jobject self, jobjectArray fingers) {}
JNIEXPORT jboolean PV(isContextPreserved)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void PV(onUnloadPackage)(JNIEnv *env, jobject self, jstring name) {}
JNIEXPORT void PV(onAttached)(JNIEnv *env, jobject self) {}
JNIEXPORT void PV(onDetached)(JNIEnv *env, jobject self) {}
JNIEXPORT void PV(onResumeNative)(JNIEnv *env, jobject self) {}
JNIEXPORT void PV(onPauseNative)(JNIEnv *env, jobject self) {}
JNIEXPORT void PV(setFileSystemImpl)(JNIEnv *env, jobject self, jobject fs) {}
JNIEXPORT void PV(onRegisterService)(JNIEnv *env, jobject self, jobject service) {}
JNIEXPORT void PV(onUnregisterService)(JNIEnv *env, jobject self, jobject service) {}
JNIEXPORT void PV(onRemovePostRenderCallback)(JNIEnv *env, jobject self, jint id) {}
JNIEXPORT jint PV(onAddPostRenderCallback)(JNIEnv *env, jobject self, jobject node) { return (jint) fresh_id(); }
JNIEXPORT jboolean PV(onSnapShot)(JNIEnv *env, jobject self, jint w, jint h, jobject cb) { return JNI_FALSE; }
JNIEXPORT void PV(onFingerPanEnd)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat p) {}
JNIEXPORT void PV(onTwoFingerPinchEnd)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat p) {}
JNIEXPORT void PV(onTwoFingerRotateEnd)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat p) {}
JNIEXPORT void PV(onFingerPan)(JNIEnv *env, jobject self, jint n, jobjectArray fingers) {}
JNIEXPORT void PV(onTwoFingerPinch)(JNIEnv *env, jobject self, jobjectArray fingers) {}
JNIEXPORT void PV(onTwoFingerRotate)(JNIEnv *env, jobject self, jobjectArray fingers) {}

/* Nothing is rendered; the load is reported finished so the caller's flow goes on. */
JNIEXPORT void PV(onLoadPackage)(JNIEnv *env, jobject self, jstring path, jobject finish) {
    if (finish == NULL) return;
    jclass c = (*env)->GetObjectClass(env, finish);
    (*env)->CallVoidMethod(env, finish, (*env)->GetMethodID(env, c, "onFinish", "()V"));
}

/* ---------------------------------------------------------------- Service, StreamService */

static void set_native_obj(JNIEnv *env, jobject self) {
    jclass c = (*env)->FindClass(env, "cn/garretix/Service");
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, c, "nativeObj", "J"), fresh_id());
}

JNIEXPORT void JNICALL Java_cn_garretix_Service_nativeInit(JNIEnv *env, jobject self) { set_native_obj(env, self); }
JNIEXPORT void JNICALL Java_cn_garretix_Service_nativeDispose(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_cn_garretix_StreamService_nativeInit(JNIEnv *env, jobject self) { set_native_obj(env, self); }
JNIEXPORT void JNICALL Java_cn_garretix_StreamService_nativeDispose(JNIEnv *env, jobject self) {}

/* No service runs behind the handle, so every command fails. */
JNIEXPORT jboolean JNICALL Java_cn_garretix_Service_nativeCommand(JNIEnv *env, jobject self, jint cid, jobject param, jobject result) {
    return JNI_FALSE;
}

/* ---------------------------------------------------------------- ExternalFrameStreamer */

#define EFS(name) JNICALL Java_cn_garretix_ExternalFrameStreamer_##name
JNIEXPORT jlong EFS(_1ctor)(JNIEnv *env, jclass c) { return fresh_id(); }
JNIEXPORT jboolean EFS(input)(JNIEnv *env, jobject self, jobject image) { return JNI_FALSE; }
JNIEXPORT jobject EFS(peek)(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject EFS(cameraParameters)(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void EFS(setCameraParameters)(JNIEnv *env, jobject self, jobject p) {}
JNIEXPORT jboolean EFS(start)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean EFS(stop)(JNIEnv *env, jobject self) { return JNI_FALSE; }
