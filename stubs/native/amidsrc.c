/*
 * Stand-in for the speech-recognition engine's native library AmiDsrc (the vendor's engine and
 * its recognition servers can't be had). Only the natives the toolkit's Java code calls.
 *
 * ISegmenter: an energy detector on 16-bit little-endian mono PCM. A 10 ms frame whose RMS is at
 * or above the property "threshold" is voiced; speech starts at the first voiced frame (reported
 * "preTime" ms early, with that much audio kept from before), ends after "postTime" ms of silence
 * or at "maxTime" ms (0 = no limit). Callbacks run synchronously inside addData and suspend.
 *
 * IOperator: a recognition session that recognises nothing itself. connect succeeds (40) unless
 * the property Connector.DSRServerName is empty or starts with "fail" (41), and reports that code
 * to statusChanged before it returns. Each segment fed between feedDataResume and feedDataPause
 * gets resultCreated, resultUpdated and one final result, delivered in order from the operator's
 * own thread. The text of the n-th segment is
 * line n of the Java system property "amidsrc.results" (or the environment variable
 * AMIDSRC_RESULTS), cycling; TABs split a line into the six resultAccepted arguments, and an
 * empty line gives resultRejected(1). Without either, the text is "utt<n>|<length>ms".
 */
#define _GNU_SOURCE
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

/* ---- key=value store (operator properties, segmenter properties) ---- */
typedef struct { char *k, *v; } Prop;
typedef struct { Prop *p; int n; } Props;

static char *dup_s(const char *s) { return strcpy(malloc(strlen(s) + 1), s); }

static const char *props_get(Props *ps, const char *k, const char *dflt)
{
    for (int i = 0; i < ps->n; i++)
        if (!strcmp(ps->p[i].k, k)) return ps->p[i].v;
    return dflt;
}

static void props_set(Props *ps, const char *k, const char *v)
{
    for (int i = 0; i < ps->n; i++)
        if (!strcmp(ps->p[i].k, k)) { free(ps->p[i].v); ps->p[i].v = dup_s(v); return; }
    ps->p = realloc(ps->p, sizeof(Prop) * (ps->n + 1));
    ps->p[ps->n].k = dup_s(k);
    ps->p[ps->n++].v = dup_s(v);
}

static void props_free(Props *ps)
{
    for (int i = 0; i < ps->n; i++) { free(ps->p[i].k); free(ps->p[i].v); }
    free(ps->p);
}

/* Parses "k=v k=v ..."; tokens without '=' (such as the segmenter type "G4") are skipped. */
static void props_parse(Props *ps, const char *s)
{
    char *copy = dup_s(s), *save = NULL;
    for (char *t = strtok_r(copy, " \t\n", &save); t; t = strtok_r(NULL, " \t\n", &save)) {
        char *eq = strchr(t, '=');
        if (eq) { *eq = 0; props_set(ps, t, eq + 1); }
    }
    free(copy);
}

static int props_int(Props *ps, const char *k, int dflt)
{
    const char *v = props_get(ps, k, NULL);
    return v ? atoi(v) : dflt;
}

static char *jstr(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = dup_s(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void *handle_of(JNIEnv *env, jobject thiz)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "handle_", "J");
    return (void *)(intptr_t)(*env)->GetLongField(env, thiz, f);
}

/* Replaces a listener held as a global reference (null clears it). */
static void set_listener(JNIEnv *env, pthread_mutex_t *mu, jobject *ref, jobject l)
{
    pthread_mutex_lock(mu);
    if (*ref) (*env)->DeleteGlobalRef(env, *ref);
    *ref = l ? (*env)->NewGlobalRef(env, l) : NULL;
    pthread_mutex_unlock(mu);
}

/* ================================ ISegmenter ================================ */
typedef struct {
    pthread_mutex_t mu;
    jobject listener;
    Props props;
    int rate, frame;          /* samples per second, bytes per 10 ms frame */
    unsigned char *carry;     /* part of a frame left from the last addData */
    int carried;
    unsigned char *pre;       /* the last preTime ms before speech, as a ring of frames */
    int preFrames, preCount, preHead;
    long frames;              /* frames processed since resume */
    int inSpeech, startMs, silenceMs, clipped, loudSent, volume;
} Seg;

static void seg_call(JNIEnv *env, Seg *s, const char *name, const char *sig, ...)
{
    pthread_mutex_lock(&s->mu);
    jobject l = s->listener ? (*env)->NewLocalRef(env, s->listener) : NULL;
    pthread_mutex_unlock(&s->mu);
    if (!l || (*env)->ExceptionCheck(env)) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, l), name, sig);
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, l, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, l);
}

static void seg_provide(JNIEnv *env, Seg *s, unsigned char *data, int n)
{
    if (n <= 0 || (*env)->ExceptionCheck(env)) return;
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)data);
    seg_call(env, s, "audioProvided", "([B)V", a);
    (*env)->DeleteLocalRef(env, a);
}

static void seg_end(JNIEnv *env, Seg *s, unsigned char *out, int *outLen, int atMs)
{
    seg_provide(env, s, out, *outLen);
    *outLen = 0;
    s->inSpeech = 0;
    s->preCount = 0;
    seg_call(env, s, "audioEnded", "(I)V", atMs);
}

static void seg_reset(Seg *s)
{
    s->carried = s->preCount = s->preHead = 0;
    s->frames = 0;
    s->inSpeech = s->volume = 0;
}

JNIEXPORT jlong JNICALL Java_com_peldato_dsr_client_ISegmenter_initialize_1(JNIEnv *env, jobject thiz, jint rate, jstring props)
{
    Seg *s = calloc(1, sizeof(Seg));
    pthread_mutex_init(&s->mu, NULL);
    s->rate = rate > 0 ? rate : 16000;
    s->frame = s->rate / 100 * 2;
    s->carry = malloc(s->frame);
    props_parse(&s->props, "threshold=5000 preTime=100 postTime=700 maxTime=0");
    char *p = jstr(env, props);
    if (p) { props_parse(&s->props, p); free(p); }
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_com_peldato_dsr_client_ISegmenter_terminate_1(JNIEnv *env, jobject thiz)
{
    Seg *s = handle_of(env, thiz);
    if (!s) return;
    if (s->listener) (*env)->DeleteGlobalRef(env, s->listener);
    props_free(&s->props);
    free(s->carry);
    free(s->pre);
    free(s);
}

JNIEXPORT void JNICALL Java_com_peldato_dsr_client_ISegmenter_setListener_1(JNIEnv *env, jobject thiz, jobject l)
{
    Seg *s = handle_of(env, thiz);
    if (s) set_listener(env, &s->mu, &s->listener, l);
}

JNIEXPORT jint JNICALL Java_com_peldato_dsr_client_ISegmenter_setProperties(JNIEnv *env, jobject thiz, jstring prop)
{
    Seg *s = handle_of(env, thiz);
    char *p = jstr(env, prop);
    if (!s || !p) { free(p); return -1; }
    props_parse(&s->props, p);
    free(p);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_peldato_dsr_client_ISegmenter_getProperties(JNIEnv *env, jobject thiz)
{
    Seg *s = handle_of(env, thiz);
    char buf[4096] = "";
    for (int i = 0; s && i < s->props.n; i++)
        snprintf(buf + strlen(buf), sizeof(buf) - strlen(buf), "%s=%s ", s->props.p[i].k, s->props.p[i].v);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_com_peldato_dsr_client_ISegmenter_resume(JNIEnv *env, jobject thiz)
{
    Seg *s = handle_of(env, thiz);
    if (!s) return;
    seg_reset(s);
    s->preFrames = props_int(&s->props, "preTime", 0) / 10;
    s->pre = realloc(s->pre, (size_t)s->frame * (s->preFrames + 1));
}

JNIEXPORT void JNICALL Java_com_peldato_dsr_client_ISegmenter_suspend(JNIEnv *env, jobject thiz)
{
    Seg *s = handle_of(env, thiz);
    int none = 0;
    if (s && s->inSpeech) seg_end(env, s, NULL, &none, (int)(s->frames * 10));
}

JNIEXPORT void JNICALL Java_com_peldato_dsr_client_ISegmenter_addData___3BII(JNIEnv *env, jobject thiz, jbyteArray buf, jint off, jint size)
{
    Seg *s = handle_of(env, thiz);
    if (!s || !s->pre || !buf || off < 0 || size <= 0 || off + size > (*env)->GetArrayLength(env, buf)) return;
    int threshold = props_int(&s->props, "threshold", 5000), pre = s->preFrames * 10;
    int post = props_int(&s->props, "postTime", 700), max = props_int(&s->props, "maxTime", 0);
    unsigned char *in = malloc(s->carried + size);
    memcpy(in, s->carry, s->carried);
    (*env)->GetByteArrayRegion(env, buf, off, size, (jbyte *)in + s->carried);
    int total = s->carried + size, pos = 0, outLen = 0;
    unsigned char *out = malloc(total + (size_t)s->frame * (s->preFrames + 1));
    for (; pos + s->frame <= total && !(*env)->ExceptionCheck(env); pos += s->frame) {
        unsigned char *f = in + pos;
        double sum = 0;
        int peak = 0, ms = (int)(s->frames++ * 10);
        for (int i = 0; i < s->frame; i += 2) {
            int v = (short)(f[i] | f[i + 1] << 8);
            sum += (double)v * v;
            if (abs(v) > peak) peak = abs(v);
        }
        double rms = sqrt(sum / (s->frame / 2));
        double vol = rms > 0 ? (20 * log10(rms / 32768) + 60) * 100 / 60 : 0;
        s->volume = vol < 0 ? 0 : vol > 100 ? 100 : (int)vol;
        if (!s->inSpeech) {
            if (rms < threshold) {
                if (s->preFrames == 0) continue;
                memcpy(s->pre + (size_t)s->preHead * s->frame, f, s->frame);
                s->preHead = (s->preHead + 1) % s->preFrames;
                if (s->preCount < s->preFrames) s->preCount++;
                continue;
            }
            s->inSpeech = 1;
            s->silenceMs = s->clipped = s->loudSent = 0;
            s->startMs = ms - pre < 0 ? 0 : ms - pre;
            seg_call(env, s, "audioStarted", "(I)V", s->startMs);
            for (int i = 0; i < s->preCount; i++) {
                int idx = (s->preHead - s->preCount + i + s->preFrames) % s->preFrames;
                memcpy(out + outLen, s->pre + (size_t)idx * s->frame, s->frame);
                outLen += s->frame;
            }
        }
        memcpy(out + outLen, f, s->frame);
        outLen += s->frame;
        s->silenceMs = rms >= threshold ? 0 : s->silenceMs + 10;
        if (peak >= 32000 && ++s->clipped >= 3 && !s->loudSent) {
            s->loudSent = 1;
            seg_call(env, s, "audioTooLoud", "()V");
        }
        if (s->silenceMs >= post) {
            seg_end(env, s, out, &outLen, ms + 10);
        } else if (max > 0 && ms + 10 - s->startMs >= max) {
            seg_provide(env, s, out, outLen);
            outLen = 0;
            seg_call(env, s, "audioTooLong", "()V");
            seg_end(env, s, out, &outLen, ms + 10);
        }
    }
    if (s->inSpeech) seg_provide(env, s, out, outLen);
    s->carried = total - pos < s->frame ? total - pos : 0;
    memcpy(s->carry, in + pos, s->carried);
    free(in);
    free(out);
}

JNIEXPORT jint JNICALL Java_com_peldato_dsr_client_ISegmenter_getVolume(JNIEnv *env, jobject thiz)
{
    Seg *s = handle_of(env, thiz);
    return s ? s->volume : 0;
}

JNIEXPORT jint JNICALL Java_com_peldato_dsr_client_ISegmenter_getSNR(JNIEnv *env, jobject thiz, jint noise)
{
    Seg *s = handle_of(env, thiz);
    return s ? s->volume - noise : 0;
}

/* ================================ IOperator ================================ */
enum { CREATED, UPDATED, ACCEPTED, REJECTED };

typedef struct Ev { int type, code; char *f[6]; struct Ev *next; } Ev;

typedef struct {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    JavaVM *vm;
    jobject listener;
    Props props;
    Ev *head, *tail;
    int released, connected, open, created;
    long fed;                 /* bytes fed to the open segment */
    int utt;                  /* number of the open segment */
    char *line;               /* its script line, or NULL for the default text */
} Op;

static pthread_mutex_t script_mu = PTHREAD_MUTEX_INITIALIZER;
static char *script_seen;
static int utterances, sessions;

static void op_queue(Op *o, int type, int code, char **f, int nf)
{
    Ev *e = calloc(1, sizeof(Ev));
    e->type = type;
    e->code = code;
    for (int i = 0; i < 6; i++) e->f[i] = dup_s(i < nf && f[i] ? f[i] : "");
    if (o->tail) o->tail->next = e; else o->head = e;
    o->tail = e;
    pthread_cond_signal(&o->cv);
}

static void ev_free(Ev *e)
{
    for (int i = 0; i < 6; i++) free(e->f[i]);
    free(e);
}

/* Delivers queued events in order, without holding the lock during a Java call; frees the
   operator once it is released. */
static void *op_worker(void *arg)
{
    Op *o = arg;
    JavaVM *vm = o->vm;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    for (;;) {
        pthread_mutex_lock(&o->mu);
        while (!o->head && !o->released) pthread_cond_wait(&o->cv, &o->mu);
        if (o->released) { pthread_mutex_unlock(&o->mu); break; }
        Ev *e = o->head;
        o->head = e->next;
        if (!o->head) o->tail = NULL;
        jobject l = o->listener ? (*env)->NewLocalRef(env, o->listener) : NULL;
        pthread_mutex_unlock(&o->mu);
        if (l) {
            jclass c = (*env)->GetObjectClass(env, l);
            jstring s[6];
            for (int i = 0; i < 6; i++) s[i] = (*env)->NewStringUTF(env, e->f[i]);
            if (e->type == CREATED)
                (*env)->CallVoidMethod(env, l, (*env)->GetMethodID(env, c, "resultCreated", "()V"));
            else if (e->type == UPDATED)
                (*env)->CallVoidMethod(env, l, (*env)->GetMethodID(env, c, "resultUpdated", "(Ljava/lang/String;)V"), s[0]);
            else if (e->type == ACCEPTED)
                (*env)->CallVoidMethod(env, l, (*env)->GetMethodID(env, c, "resultAccepted",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
                    s[0], s[1], s[2], s[3], s[4], s[5]);
            else
                (*env)->CallVoidMethod(env, l, (*env)->GetMethodID(env, c, "resultRejected", "(I)V"), e->code);
            if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
            for (int i = 0; i < 6; i++) (*env)->DeleteLocalRef(env, s[i]);
            (*env)->DeleteLocalRef(env, c);
            (*env)->DeleteLocalRef(env, l);
        }
        ev_free(e);
    }
    while (o->head) { Ev *e = o->head; o->head = e->next; ev_free(e); }
    props_free(&o->props);
    free(o->line);
    pthread_mutex_destroy(&o->mu);
    pthread_cond_destroy(&o->cv);
    free(o);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_peldato_dsr_client_IOperator_createOperator_1(JNIEnv *env, jobject thiz)
{
    Op *o = calloc(1, sizeof(Op));
    pthread_mutex_init(&o->mu, NULL);
    pthread_cond_init(&o->cv, NULL);
    (*env)->GetJavaVM(env, &o->vm);
    pthread_t t;
    pthread_create(&t, NULL, op_worker, o);
    pthread_detach(t);
    return (jlong)(intptr_t)o;
}

JNIEXPORT void JNICALL Java_com_peldato_dsr_client_IOperator_release_1(JNIEnv *env, jobject thiz)
{
    Op *o = handle_of(env, thiz);
    if (!o) return;
    pthread_mutex_lock(&o->mu);
    if (o->listener) (*env)->DeleteGlobalRef(env, o->listener);
    o->listener = NULL;
    o->released = 1;
    pthread_cond_signal(&o->cv);
    pthread_mutex_unlock(&o->mu);
}

JNIEXPORT void JNICALL Java_com_peldato_dsr_client_IOperator_setOperatorListener_1(JNIEnv *env, jobject thiz, jobject l)
{
    Op *o = handle_of(env, thiz);
    if (o) set_listener(env, &o->mu, &o->listener, l);
}

JNIEXPORT jboolean JNICALL Java_com_peldato_dsr_client_IOperator_setProperty(JNIEnv *env, jobject thiz, jstring key, jstring value)
{
    Op *o = handle_of(env, thiz);
    char *k = jstr(env, key), *v = jstr(env, value);
    if (o && k) {
        pthread_mutex_lock(&o->mu);
        props_set(&o->props, k, v ? v : "");
        pthread_mutex_unlock(&o->mu);
    }
    free(k);
    free(v);
    return o && k;
}

JNIEXPORT jstring JNICALL Java_com_peldato_dsr_client_IOperator_getProperty(JNIEnv *env, jobject thiz, jstring key)
{
    Op *o = handle_of(env, thiz);
    char *k = jstr(env, key), *v = NULL;
    if (o && k) {
        pthread_mutex_lock(&o->mu);
        v = dup_s(props_get(&o->props, k, ""));
        pthread_mutex_unlock(&o->mu);
    }
    jstring r = (*env)->NewStringUTF(env, v ? v : "");
    free(k);
    free(v);
    return r;
}

JNIEXPORT jint JNICALL Java_com_peldato_dsr_client_IOperator_executeCommand(JNIEnv *env, jobject thiz, jstring cmd, jboolean debug)
{
    Op *o = handle_of(env, thiz);
    char *c = jstr(env, cmd), k[256], v[1024] = "";
    int ok = o && c && sscanf(c, "setProperty %255s %1023[^\n]", k, v) >= 1;
    if (ok) {
        pthread_mutex_lock(&o->mu);
        props_set(&o->props, k, v);
        pthread_mutex_unlock(&o->mu);
    }
    free(c);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_peldato_dsr_client_IOperator_connect(JNIEnv *env, jobject thiz, jstring resource)
{
    Op *o = handle_of(env, thiz);
    if (!o) return 41;
    char *res = jstr(env, resource), msg[512], id[32];
    pthread_mutex_lock(&o->mu);
    const char *server = props_get(&o->props, "Connector.DSRServerName", "");
    int ok = *server && strncmp(server, "fail", 4);
    snprintf(msg, sizeof(msg), "%s %s", ok ? "connected to" : "server not found:", server);
    props_set(&o->props, "Session.LanguageResource", res ? res : "");
    if (ok) {
        snprintf(id, sizeof(id), "standin-%d", __sync_add_and_fetch(&sessions, 1));
        props_set(&o->props, "Session.SessionId", id);
    }
    o->connected = ok;
    jobject l = o->listener ? (*env)->NewLocalRef(env, o->listener) : NULL;
    pthread_mutex_unlock(&o->mu);
    free(res);
    if (l) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, l), "statusChanged", "(ILjava/lang/String;)V");
        (*env)->CallVoidMethod(env, l, m, ok ? 40 : 41, (*env)->NewStringUTF(env, msg));
    }
    return ok ? 40 : 41;
}

JNIEXPORT void JNICALL Java_com_peldato_dsr_client_IOperator_disconnect(JNIEnv *env, jobject thiz)
{
    Op *o = handle_of(env, thiz);
    if (!o) return;
    pthread_mutex_lock(&o->mu);
    o->connected = o->open = 0;
    pthread_mutex_unlock(&o->mu);
}

/* The script line of the next segment (NULL when no script is set); a new script starts at line 1. */
static char *next_line(JNIEnv *env, int *number)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "amidsrc.results");
    char *script = jstr(env, (*env)->CallStaticObjectMethod(env, sys, get, name)), *line = NULL;
    if (!script && getenv("AMIDSRC_RESULTS")) script = dup_s(getenv("AMIDSRC_RESULTS"));
    pthread_mutex_lock(&script_mu);
    if (script && (!script_seen || strcmp(script, script_seen))) {
        free(script_seen);
        script_seen = dup_s(script);
        utterances = 0;
    }
    *number = ++utterances;
    pthread_mutex_unlock(&script_mu);
    if (script) {
        int lines = 1;
        for (char *p = script; *p; p++) lines += *p == '\n';
        char *p = script;
        for (int i = (*number - 1) % lines; i > 0; i--) p = strchr(p, '\n') + 1;
        line = strndup(p, strcspn(p, "\n"));
    }
    free(script);
    return line;
}

JNIEXPORT void JNICALL Java_com_peldato_dsr_client_IOperator_feedDataResume(JNIEnv *env, jobject thiz, jint type, jboolean conv)
{
    Op *o = handle_of(env, thiz);
    int number;
    char *line = o ? next_line(env, &number) : NULL;
    if (!o) return;
    pthread_mutex_lock(&o->mu);
    free(o->line);
    o->line = line;
    o->utt = number;
    o->open = o->connected;
    o->created = 0;
    o->fed = 0;
    pthread_mutex_unlock(&o->mu);
}

/* The accepted text so far: the first `words` words ('|'-separated) of the first field, or all. */
static char *segment_text(Op *o, int words)
{
    int rate = props_int(&o->props, "Recorder.SamplesPerSec", 16000);
    char def[64], *t;
    snprintf(def, sizeof(def), "utt%d|%ldms", o->utt, o->fed * 1000 / (rate * 2));
    t = strndup(o->line ? o->line : def, strcspn(o->line ? o->line : def, "\t"));
    for (char *p = t; words > 0 && (p = strchr(p, '|')); p++)
        if (--words == 0) p[1] = 0;
    return t;
}

JNIEXPORT void JNICALL Java_com_peldato_dsr_client_IOperator_feedData(JNIEnv *env, jobject thiz, jbyteArray buf, jint off, jint size)
{
    Op *o = handle_of(env, thiz);
    if (!o || !buf || off < 0 || size < 0 || off + size > (*env)->GetArrayLength(env, buf)) return;
    pthread_mutex_lock(&o->mu);
    if (o->open) {
        long second = props_int(&o->props, "Recorder.SamplesPerSec", 16000) * 2L;
        if (!o->created) op_queue(o, CREATED, 0, NULL, 0);
        o->created = 1;
        if ((o->fed + size) / second > o->fed / second) {
            char *t = segment_text(o, (int)((o->fed + size) / second));
            op_queue(o, UPDATED, 0, &t, 1);
            free(t);
        }
        o->fed += size;
    }
    pthread_mutex_unlock(&o->mu);
}

JNIEXPORT jint JNICALL Java_com_peldato_dsr_client_IOperator_feedDataPause(JNIEnv *env, jobject thiz)
{
    Op *o = handle_of(env, thiz);
    if (!o) return -1;
    pthread_mutex_lock(&o->mu);
    if (o->open) {
        if (!o->created) op_queue(o, CREATED, 0, NULL, 0);
        if (o->line && !*o->line) {
            op_queue(o, REJECTED, 1, NULL, 0);
        } else {
            char *f[6] = { segment_text(o, 0) }, *rest = o->line ? strchr(o->line, '\t') : NULL;
            op_queue(o, UPDATED, 0, f, 1);
            char *copy = rest ? dup_s(rest + 1) : NULL, *p = copy;
            for (int i = 1; p && i < 6; i++) { f[i] = p; p = strchr(p, '\t'); if (p) *p++ = 0; }
            op_queue(o, ACCEPTED, 0, f, 6);
            free(f[0]);
            free(copy);
        }
        o->open = 0;
    }
    pthread_mutex_unlock(&o->mu);
    return 0;
}
