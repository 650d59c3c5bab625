/*
 * Stand-in for the Go proxy core ("gojni") behind accel.bridge.Bridge, which is
 * not available here. It does no proxying: start() only reads the TUN fd and
 * counts bytes, measureDelay() times a plain TCP connect to the outbound server.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char *asset_dir, *bootstrap_dns;
static jlong memory_limit;
static jobject protector;            /* global ref or NULL */

static int running;                  /* guarded by mu */
static pthread_t reader;
static atomic_int stop_flag;
static atomic_llong uplink, downlink;

/* ---- small JNI helpers ---- */

static void keep_string(JNIEnv *env, jstring s, char **slot) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (s && !c) return;             /* OOM pending */
    pthread_mutex_lock(&mu);
    free(*slot);
    *slot = c ? strdup(c) : NULL;
    pthread_mutex_unlock(&mu);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* new org.json.JSONObject(s); on failure returns NULL with the exception pending. */
static jobject json_parse(JNIEnv *env, jstring s) {
    jclass cls = (*env)->FindClass(env, "org/json/JSONObject");
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
    if (!ctor) return NULL;
    return (*env)->NewObject(env, cls, ctor, s);
}

/* Calls a method taking a key (String or int) and returning an object; NULL on error. */
static jobject json_opt(JNIEnv *env, jobject o, const char *name, const char *sig, const char *key, jint idx) {
    if (!o) return NULL;
    jclass cls = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    jobject r = NULL;
    if (m) {
        if (key) {
            jstring k = (*env)->NewStringUTF(env, key);
            if (k) r = (*env)->CallObjectMethod(env, o, m, k);
        } else {
            r = (*env)->CallObjectMethod(env, o, m, idx);
        }
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    return r;
}

#define OPT_OBJ(o, k) json_opt(env, o, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;", k, 0)
#define OPT_ARR(o, k) json_opt(env, o, "optJSONArray", "(Ljava/lang/String;)Lorg/json/JSONArray;", k, 0)
#define OPT_STR(o, k) json_opt(env, o, "optString", "(Ljava/lang/String;)Ljava/lang/String;", k, 0)
#define ARR_OBJ(a, i) json_opt(env, a, "optJSONObject", "(I)Lorg/json/JSONObject;", NULL, i)

static jint json_len(JNIEnv *env, jobject arr) {
    if (!arr) return 0;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, arr), "length", "()I");
    jint n = m ? (*env)->CallIntMethod(env, arr, m) : 0;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    return n;
}

static jint json_int(JNIEnv *env, jobject o, const char *key) {
    if (!o) return 0;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "optInt", "(Ljava/lang/String;)I");
    jstring k = m ? (*env)->NewStringUTF(env, key) : NULL;
    jint v = k ? (*env)->CallIntMethod(env, o, m, k) : 0;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    return v;
}

static int str_eq(JNIEnv *env, jobject js, const char *want) {
    if (!js) return 0;
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    if (!c) { (*env)->ExceptionClear(env); return 0; }
    int eq = strcmp(c, want) == 0;
    (*env)->ReleaseStringUTFChars(env, js, c);
    return eq;
}

/* ---- Bridge natives ---- */

JNIEXPORT void JNICALL Java_accel_bridge_Bridge__1init(JNIEnv *env, jclass c) {
    (void)env; (void)c;              /* nothing to set up */
}

JNIEXPORT void JNICALL Java_accel_bridge_Bridge_setAssetDir(JNIEnv *env, jclass c, jstring s) {
    (void)c; keep_string(env, s, &asset_dir);
}

JNIEXPORT void JNICALL Java_accel_bridge_Bridge_setBootstrapDNS(JNIEnv *env, jclass c, jstring s) {
    (void)c; keep_string(env, s, &bootstrap_dns);
}

JNIEXPORT void JNICALL Java_accel_bridge_Bridge_setMemoryLimit(JNIEnv *env, jclass c, jlong limit) {
    (void)env; (void)c;
    pthread_mutex_lock(&mu);
    memory_limit = limit;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_accel_bridge_Bridge_setProtector(JNIEnv *env, jclass c, jobject p) {
    (void)c;
    jobject ref = p ? (*env)->NewGlobalRef(env, p) : NULL;
    pthread_mutex_lock(&mu);
    jobject old = protector;
    protector = ref;
    pthread_mutex_unlock(&mu);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT jboolean JNICALL Java_accel_bridge_Bridge_isRunning(JNIEnv *env, jclass c) {
    (void)env; (void)c;
    pthread_mutex_lock(&mu);
    int r = running;
    pthread_mutex_unlock(&mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_accel_bridge_Bridge_queryStats(JNIEnv *env, jclass c) {
    (void)c;
    char buf[96];
    snprintf(buf, sizeof buf, "{\"uplink\":%lld,\"downlink\":%lld}",
             (long long)atomic_load(&uplink), (long long)atomic_load(&downlink));
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_accel_bridge_Bridge_version(JNIEnv *env, jclass c) {
    (void)c;
    return (*env)->NewStringUTF(env, "gojni-standin 1.0");
}

/* Reads packets from the TUN fd and counts them as uplink; nothing is forwarded. */
static void *read_loop(void *arg) {
    int fd = (int)(intptr_t)arg;
    char buf[65536];
    while (!atomic_load(&stop_flag)) {
        struct pollfd p = { .fd = fd, .events = POLLIN };
        int n = poll(&p, 1, 100);
        if (n < 0 && errno != EINTR) break;
        if (n <= 0) continue;
        if (p.revents & POLLNVAL) break;
        ssize_t r = read(fd, buf, sizeof buf);
        if (r > 0) atomic_fetch_add(&uplink, r);
        else if (r == 0 || (errno != EINTR && errno != EAGAIN)) break;  /* EOF or error */
    }
    return NULL;
}

static void stop_locked(void) {         /* caller holds mu */
    if (running) {
        atomic_store(&stop_flag, 1);
        pthread_join(reader, NULL);
        running = 0;
    }
    atomic_store(&uplink, 0);
    atomic_store(&downlink, 0);
}

JNIEXPORT void JNICALL Java_accel_bridge_Bridge_stop(JNIEnv *env, jclass c) {
    (void)env; (void)c;
    pthread_mutex_lock(&mu);
    stop_locked();
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_accel_bridge_Bridge_start(JNIEnv *env, jclass c, jstring config, jint fd) {
    (void)c;
    jobject json = config ? json_parse(env, config) : NULL;
    if (!json) {
        char msg[512] = "invalid config";
        jthrowable t = (*env)->ExceptionOccurred(env);
        if (t) {
            (*env)->ExceptionClear(env);
            jmethodID gm = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, t),
                                               "toString", "()Ljava/lang/String;");
            jstring s = gm ? (*env)->CallObjectMethod(env, t, gm) : NULL;
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            const char *cs = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
            if (cs) {
                snprintf(msg, sizeof msg, "invalid config: %s", cs);
                (*env)->ReleaseStringUTFChars(env, s, cs);
            }
        }
        (*env)->ExceptionClear(env);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
        return;
    }
    pthread_mutex_lock(&mu);
    stop_locked();
    atomic_store(&stop_flag, 0);
    int err = pthread_create(&reader, NULL, read_loop, (void *)(intptr_t)fd);
    running = err == 0;
    pthread_mutex_unlock(&mu);
    if (err) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "cannot start reader thread");
}

/* ---- delay test ---- */

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Finds the server of an outbound (or of the "proxy"/first outbound of a full config). */
static int find_server_in_frame(JNIEnv *env, jstring config, char *host, size_t hostlen, int *port) {
    jobject ob = json_parse(env, config);
    if (!ob) { (*env)->ExceptionClear(env); return -1; }
    jobject outs = OPT_ARR(ob, "outbounds");
    if (outs) {
        jint n = json_len(env, outs);
        ob = n > 0 ? ARR_OBJ(outs, 0) : NULL;
        for (jint i = 0; i < n; i++) {
            jobject o = ARR_OBJ(outs, i);
            if (str_eq(env, OPT_STR(o, "tag"), "proxy")) { ob = o; break; }
            if (o) (*env)->DeleteLocalRef(env, o);
        }
    }
    jobject settings = OPT_OBJ(ob, "settings");
    jobject list = OPT_ARR(settings, "vnext");
    if (!list) list = OPT_ARR(settings, "servers");
    jobject server = list ? ARR_OBJ(list, 0) : settings;
    jstring addr = OPT_STR(server, "address");
    *port = json_int(env, server, "port");
    if (!addr || *port <= 0 || *port > 65535) return -1;
    const char *a = (*env)->GetStringUTFChars(env, addr, NULL);
    if (!a) { (*env)->ExceptionClear(env); return -1; }
    snprintf(host, hostlen, "%s", a);
    (*env)->ReleaseStringUTFChars(env, addr, a);
    return host[0] ? 0 : -1;
}

static int find_server(JNIEnv *env, jstring config, char *host, size_t hostlen, int *port) {
    if ((*env)->PushLocalFrame(env, 64) < 0) { (*env)->ExceptionClear(env); return -1; }
    int r = find_server_in_frame(env, config, host, hostlen, port);
    (*env)->PopLocalFrame(env, NULL);
    return r;
}

/* Calls the kept protector on fd; returns 0 if allowed (or no protector is set). */
static int call_protector(JNIEnv *env, int fd) {
    pthread_mutex_lock(&mu);
    jobject p = protector ? (*env)->NewLocalRef(env, protector) : NULL;
    pthread_mutex_unlock(&mu);
    if (!p) return 0;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p), "protect", "(I)Z");
    jboolean ok = m ? (*env)->CallBooleanMethod(env, p, m, fd) : JNI_FALSE;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); ok = JNI_FALSE; }
    (*env)->DeleteLocalRef(env, p);
    return ok ? 0 : -1;
}

/* Times a TCP connect to the outbound's server. The url is ignored: this
 * stand-in cannot speak the proxy protocol, so no HTTP request is made. */
JNIEXPORT jlong JNICALL Java_accel_bridge_Bridge_measureDelay(JNIEnv *env, jclass c, jstring config,
                                                              jstring url, jint timeout) {
    (void)c; (void)url;
    char host[256], portstr[8];
    int port;
    if (!config || find_server(env, config, host, sizeof host, &port) < 0) return -1;
    snprintf(portstr, sizeof portstr, "%d", port);

    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
    if (getaddrinfo(host, portstr, &hints, &ai) != 0) return -1;
    long long t0 = 0;
    jlong result = -1;
    int fd = socket(ai->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && call_protector(env, fd) == 0 &&
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK) == 0) {
        t0 = now_ms();
        int r = connect(fd, ai->ai_addr, ai->ai_addrlen);
        if (r < 0 && errno == EINPROGRESS) {
            struct pollfd p = { .fd = fd, .events = POLLOUT };
            int err = 0;
            socklen_t len = sizeof err;
            r = poll(&p, 1, timeout > 0 ? timeout : 0) == 1 &&
                getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0 ? 0 : -1;
        }
        if (r == 0) {
            long long d = now_ms() - t0;
            result = d < 1 ? 1 : d;
        }
    }
    if (fd >= 0) close(fd);
    freeaddrinfo(ai);
    return result;
}

/* The Go core would hand Java a Go-implemented SocketProtector; no such Go
 * object exists in this stand-in, so there is nothing to do: report success. */
JNIEXPORT jboolean JNICALL Java_accel_bridge_Bridge_00024proxySocketProtector_protect(JNIEnv *env, jobject o,
                                                                                      jint fd) {
    (void)env; (void)o; (void)fd;
    return JNI_TRUE;
}
