/*
 * Stand-in for mseffmpegjni, the native media engine and renderer behind MseHostNative and
 * FileAvNative. The MSE host keeps what is fed through its table; the file player decodes with
 * FFmpeg. There is no audio device and there are no windows: those settings are only recorded.
 */
#define _GNU_SOURCE /* asprintf, strndupa */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>

#define HOST(ret, name, ...) JNIEXPORT ret JNICALL Java_io_eltavan_mse_MseHostNative_##name(JNIEnv *env, jclass cls, __VA_ARGS__)
#define FILEAV(ret, name, ...) JNIEXPORT ret JNICALL Java_io_eltavan_mse_FileAvNative_##name(JNIEnv *env, jclass cls, __VA_ARGS__)
#define MAX_CH 8

static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_8;
}

/* This thread's JNIEnv; a native thread is attached first, so that it may call back. */
static JNIEnv *env_of(void) {
    JNIEnv *env;
    if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
        (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    return env;
}

static void keep_ref(JNIEnv *env, jobject *slot, jobject o) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = o ? (*env)->NewGlobalRef(env, o) : NULL;
}

/* Shared by host and player: the sink, audio settings and levels, the latest frame. */
typedef struct {
    pthread_mutex_t mu;
    jobject sink;
    float vol, preamp, speed, tempo, pitch, bass, virt, levels[MAX_CH];
    int bands, nlev, w, h, blitW, blitH;
    uint8_t *px;
    struct SwsContext *sws;
} Common;

#define C(handle) ((Common *)(intptr_t)(handle))

static void *common_new(size_t size) {
    Common *c = calloc(1, size);
    pthread_mutex_init(&c->mu, NULL);
    c->vol = c->speed = c->tempo = c->pitch = 1;
    return c;
}

static void common_free(JNIEnv *env, Common *c) {
    keep_ref(env, &c->sink, NULL);
    sws_freeContext(c->sws);
    pthread_mutex_destroy(&c->mu);
    free(c->px);
    free(c);
}

/* Calls a sink method, with c->mu let go during the call so that the sink may call back. */
static void out(JNIEnv *env, Common *c, const char *name, const char *sig, ...) {
    jobject o = c->sink ? (*env)->NewLocalRef(env, c->sink) : NULL;
    if (!o) return;
    pthread_mutex_unlock(&c->mu);
    jclass k = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, k, name, sig);
    va_list ap;
    va_start(ap, sig);
    if (m) (*env)->CallVoidMethodV(env, o, m, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, o);
    pthread_mutex_lock(&c->mu);
}

/* Keeps a picture as BGRA at the blit size, else its own capped to maxH rows; hands it to onFrame. */
static void show(JNIEnv *env, Common *c, const uint8_t *const src[], const int stride[], int fmt, int sw, int sh, int maxH) {
    int w = sw, h = sh, ds;
    if (c->blitW > 0 && c->blitH > 0) w = c->blitW, h = c->blitH;
    else if (maxH > 0 && sh > maxH) w = (int)((int64_t)sw * maxH / sh), h = maxH;
    if (w != c->w || h != c->h) c->px = realloc(c->px, (size_t)w * h * 4);
    c->w = w, c->h = h, ds = w * 4;
    c->sws = sws_getCachedContext(c->sws, sw, sh, fmt, w, h, AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
    if (c->sws) sws_scale(c->sws, src, stride, 0, sh, &c->px, &ds);
    jobject buf = (*env)->NewDirectByteBuffer(env, c->px, (jlong)w * h * 4);
    out(env, c, "onFrame", "(IILjava/nio/ByteBuffer;)V", w, h, buf);
    (*env)->DeleteLocalRef(env, buf);
}

/* Levels are the peak of each channel, scaled by volume and preamp gain. */
static void set_levels(Common *c, const float *peak, int n) {
    for (int i = 0; i < n; i++) c->levels[i] = peak[i] * c->vol * powf(10.f, c->preamp / 20.f);
    c->nlev = n;
}

/* Entry points that the host and the player share, on the Common that starts each handle. */
#define BOTH(ret, name, body, ...) HOST(ret, name, jlong h, __VA_ARGS__) body FILEAV(ret, name, jlong h, __VA_ARGS__) body

BOTH(void, setSink, { pthread_mutex_lock(&C(h)->mu); keep_ref(env, &C(h)->sink, sink); pthread_mutex_unlock(&C(h)->mu); }, jobject sink)
BOTH(void, setBlitSize, { C(h)->blitW = w; C(h)->blitH = ht; }, jint w, jint ht)
BOTH(void, setBass, { C(h)->bass = db; }, jfloat db)
BOTH(void, setVirtualizer, { C(h)->virt = width; }, jfloat width)
BOTH(void, setEq, { C(h)->bands = (*env)->GetArrayLength(env, bands); }, jfloatArray bands)
BOTH(jint, pcmLevels, { jint n = (*env)->GetArrayLength(env, dest); if (n > C(h)->nlev) n = C(h)->nlev;
     (*env)->SetFloatArrayRegion(env, dest, 0, n, C(h)->levels); return n; }, jfloatArray dest)

/* ---- MSE host ---- */

typedef struct {
    Common c; /* first, so that a handle is also a Common */
    jobject component;
    int gen, frames, fedW, fedH;
    jlong samples;
} Host;

#define H(handle) ((Host *)(intptr_t)(handle))

static void host_present(jlong handle, const uint8_t *bgra, int w, int h, double pos) {
    Host *x = H(handle);
    JNIEnv *env = env_of();
    int stride = w * 4;
    pthread_mutex_lock(&x->c.mu);
    x->fedW = w, x->fedH = h, x->gen++, x->frames++;
    show(env, &x->c, &bgra, &stride, AV_PIX_FMT_BGRA, w, h, 0);
    out(env, &x->c, "onProgress", "(DDII)V", pos, 0.0, x->c.w, x->c.h);
    pthread_mutex_unlock(&x->c.mu);
}

static void host_pcm(jlong handle, int rate, int channels, const int16_t *s16, int count) {
    Host *x = H(handle);
    JNIEnv *env = env_of();
    float peak[MAX_CH] = {0};
    for (int i = 0; i < count; i++)
        if (i % channels < MAX_CH) peak[i % channels] = fmaxf(peak[i % channels], fabsf(s16[i] / 32768.f));
    jbyteArray block = (*env)->NewByteArray(env, count * 2);
    (*env)->SetByteArrayRegion(env, block, 0, count * 2, (const jbyte *)s16);
    pthread_mutex_lock(&x->c.mu);
    x->samples += count / channels;
    set_levels(&x->c, peak, channels < MAX_CH ? channels : MAX_CH);
    out(env, &x->c, "onPcm", "(II[B)V", rate, channels, block);
    pthread_mutex_unlock(&x->c.mu);
    (*env)->DeleteLocalRef(env, block);
}

/* The table through which a media pipeline feeds a host. */
typedef struct {
    void (*present)(jlong host, const uint8_t *bgra, int w, int h, double positionSec);
    void (*play_pcm)(jlong host, int rate, int channels, const int16_t *s16, int count);
} MseVtable;

static const MseVtable table = {host_present, host_pcm};

JNIEXPORT jlong JNICALL Java_io_eltavan_mse_MseHostNative_vtable(JNIEnv *env, jclass cls) { return (jlong)(intptr_t)&table; }
JNIEXPORT jlong JNICALL Java_io_eltavan_mse_MseHostNative_create(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)common_new(sizeof(Host));
}

HOST(void, destroy, jlong h) {
    keep_ref(env, &H(h)->component, NULL);
    common_free(env, C(h));
}

HOST(jint, frames, jlong h) { return H(h)->frames; }
HOST(jlong, samplesPlayed, jlong h) { return H(h)->samples; }
HOST(void, setVolume, jlong h, jfloat v) { C(h)->vol = v; }
HOST(void, setSpeed, jlong h, jfloat speed, jfloat tempo) { C(h)->speed = speed, C(h)->tempo = tempo; }
HOST(void, setPitch, jlong h, jfloat v) { C(h)->pitch = v; }

/* Not @JvmStatic in Kotlin: the second argument is the MseHostNative object. */
JNIEXPORT void JNICALL Java_io_eltavan_mse_MseHostNative_setPreamp(JNIEnv *env, jobject self, jlong h, jfloat db) {
    C(h)->preamp = db;
}

/* 0 when no frame is newer than afterGen, else the byte count; copies when dest holds it. */
HOST(jint, copyFrameBytes, jlong h, jint afterGen, jintArray meta, jbyteArray dest) {
    Host *x = H(h);
    pthread_mutex_lock(&x->c.mu);
    jint n = x->c.px && x->gen > afterGen ? x->c.w * x->c.h * 4 : 0, m[3] = {x->c.w, x->c.h, x->gen};
    if (n > 0 && n <= (*env)->GetArrayLength(env, dest)) {
        (*env)->SetByteArrayRegion(env, dest, 0, n, (const jbyte *)x->c.px);
        (*env)->SetIntArrayRegion(env, meta, 0, 3, m);
    }
    pthread_mutex_unlock(&x->c.mu);
    return n;
}

HOST(jboolean, videoSize, jlong h, jintArray wh) {
    jint v[2] = {H(h)->fedW, H(h)->fedH};
    (*env)->SetIntArrayRegion(env, wh, 0, 2, v);
    return v[0] > 0;
}

HOST(jboolean, setVideoComponent, jlong h, jobject component) {
    keep_ref(env, &H(h)->component, component);
    return component != NULL;
}

/* stubs/MseHostFeeder.kt, calling through the table. */
JNIEXPORT void JNICALL Java_io_eltavan_mse_MseHostFeeder_present(JNIEnv *env, jclass cls, jlong vt, jlong h,
        jobject bgra, jint w, jint ht, jdouble pos) {
    ((const MseVtable *)(intptr_t)vt)->present(h, (*env)->GetDirectBufferAddress(env, bgra), w, ht, pos);
}

JNIEXPORT void JNICALL Java_io_eltavan_mse_MseHostFeeder_playPcm(JNIEnv *env, jclass cls, jlong vt, jlong h,
        jint rate, jint channels, jbyteArray s16) {
    jbyte *s = (*env)->GetByteArrayElements(env, s16, NULL);
    ((const MseVtable *)(intptr_t)vt)->play_pcm(h, rate, channels, (int16_t *)s, (*env)->GetArrayLength(env, s16) / 2);
    (*env)->ReleaseByteArrayElements(env, s16, s, JNI_ABORT);
}

/* ---- File player ---- */

typedef struct {
    Common c;
    pthread_cond_t cv;
    pthread_t thread;
    char *path, err[512];
    AVFormatContext *fmt;
    AVCodecContext *vdec, *adec;
    int vidx, aidx, wantAudio, sidx, cue, videoOn, blitMax;
    int playing, ended, quit, step, seek; /* step: 1 asked, then 0 done or -1 at the end */
    double pos, seekTo, skipTo, anchorPts, anchorWall;
} Player;

#define P(handle) ((Player *)(intptr_t)(handle))

/* The overlay shows the frames of the player that the component was last bound to. */
static struct {
    pthread_mutex_t mu;
    Player *player;
    jobject component;
    int hidden, fullScreen;
} overlay = {PTHREAD_MUTEX_INITIALIZER};

static double duration_of(Player *p) {
    return p->fmt && p->fmt->duration != AV_NOPTS_VALUE ? p->fmt->duration / (double)AV_TIME_BASE : 0;
}

static AVCodecContext *open_decoder(AVFormatContext *fmt, int index, enum AVMediaType type) {
    AVCodecParameters *par = index >= 0 && index < (int)fmt->nb_streams ? fmt->streams[index]->codecpar : NULL;
    const AVCodec *codec = par && par->codec_type == type ? avcodec_find_decoder(par->codec_id) : NULL;
    AVCodecContext *d = codec ? avcodec_alloc_context3(codec) : NULL;
    if (d && (avcodec_parameters_to_context(d, par) < 0 || avcodec_open2(d, codec, NULL) < 0)) avcodec_free_context(&d);
    return d;
}

/* Waits until a frame at t is due by clock and speed; 1 when a seek or close drops it. */
static int pace(Player *p, double t) {
    for (;;) {
        if (p->quit || p->seek) return 1;
        if (p->step == 1) return 0;
        if (!p->playing) {
            pthread_cond_wait(&p->cv, &p->c.mu);
            continue;
        }
        if (isnan(p->anchorPts)) p->anchorPts = t, p->anchorWall = av_gettime() / 1e6;
        double due = p->anchorWall + (t - p->anchorPts) / p->c.speed;
        if (av_gettime() / 1e6 >= due) return 0;
        struct timespec ts = {(time_t)due, (long)((due - floor(due)) * 1e9)};
        pthread_cond_timedwait(&p->cv, &p->c.mu, &ts);
    }
}

static float sample_at(const AVFrame *f, int ch, int i) {
    int planar = av_sample_fmt_is_planar(f->format), k = planar ? i : i * f->ch_layout.nb_channels + ch;
    const uint8_t *d = f->extended_data[planar ? ch : 0];
    switch (av_get_packed_sample_fmt(f->format)) {
    case AV_SAMPLE_FMT_S16: return ((const int16_t *)d)[k] / 32768.f;
    case AV_SAMPLE_FMT_S32: return ((const int32_t *)d)[k] / 2147483648.f;
    case AV_SAMPLE_FMT_FLT: return ((const float *)d)[k];
    default: return 0;
    }
}

static void end_step(Player *p, int result) {
    if (p->step == 1) p->step = result, pthread_cond_broadcast(&p->cv);
}

/* Sends a packet (NULL drains); paces and delivers, or measures, each frame. */
static void decode(Player *p, JNIEnv *env, AVCodecContext *d, AVPacket *pkt, AVFrame *f) {
    if (!d || avcodec_send_packet(d, pkt) < 0) return;
    int video = d == p->vdec;
    AVRational tb = p->fmt->streams[video ? p->vidx : p->aidx]->time_base;
    while (avcodec_receive_frame(d, f) == 0) {
        double t = f->best_effort_timestamp == AV_NOPTS_VALUE ? p->pos : f->best_effort_timestamp * av_q2d(tb);
        // Frames before a seek's target are only decoded.
        if (t + 0.001 >= p->skipTo && !pace(p, t)) {
            float peak[MAX_CH] = {0};
            int n = f->ch_layout.nb_channels < MAX_CH ? f->ch_layout.nb_channels : MAX_CH;
            if (video || p->vidx < 0) p->pos = t;
            if (video && p->videoOn)
                show(env, &p->c, (const uint8_t *const *)f->data, f->linesize, f->format, f->width, f->height, p->blitMax);
            if (video) end_step(p, 0);
            for (int i = 0; !video && i < n * f->nb_samples; i++)
                peak[i % n] = fmaxf(peak[i % n], fabsf(sample_at(f, i % n, i / n)));
            if (!video) set_levels(&p->c, peak, n);
            if (video || p->vidx < 0) out(env, &p->c, "onProgress", "(DDII)V", p->pos, duration_of(p), p->c.w, p->c.h);
        }
        av_frame_unref(f);
    }
}

/* One turn of the play thread: a seek, an audio switch, a wait, or a packet. */
static void turn(Player *p, JNIEnv *env, AVPacket *pkt, AVFrame *f) {
    int r;
    if (p->seek) {
        p->seek = 0, p->skipTo = p->seekTo, p->anchorPts = NAN;
        av_seek_frame(p->fmt, -1, (int64_t)(p->seekTo * AV_TIME_BASE), AVSEEK_FLAG_BACKWARD);
        if (p->vdec) avcodec_flush_buffers(p->vdec);
        if (p->adec) avcodec_flush_buffers(p->adec);
    } else if (p->wantAudio != p->aidx) {
        avcodec_free_context(&p->adec);
        p->aidx = p->wantAudio, p->c.nlev = 0;
        p->adec = open_decoder(p->fmt, p->aidx, AVMEDIA_TYPE_AUDIO);
    } else if (!p->playing && p->step != 1) {
        pthread_cond_wait(&p->cv, &p->c.mu);
    } else if ((r = av_read_frame(p->fmt, pkt)) < 0) {
        char msg[256];
        decode(p, env, p->vdec, NULL, f);
        p->playing = 0, p->ended = r == AVERROR_EOF;
        end_step(p, -1);
        av_strerror(r, msg, sizeof msg);
        out(env, &p->c, "onEvent", "(ZLjava/lang/String;)V", p->ended, p->ended ? NULL : (*env)->NewStringUTF(env, msg));
    } else {
        double tb = av_q2d(p->fmt->streams[pkt->stream_index]->time_base);
        if (pkt->stream_index == p->vidx || pkt->stream_index == p->aidx)
            decode(p, env, pkt->stream_index == p->vidx ? p->vdec : p->adec, pkt, f);
        else if (pkt->stream_index == p->sidx && pkt->pts != AV_NOPTS_VALUE)
            out(env, &p->c, "onCaption", "(IDDLjava/lang/String;)V", p->cue++, pkt->pts * tb, (pkt->pts + pkt->duration) * tb,
                (*env)->NewStringUTF(env, strndupa((const char *)pkt->data, pkt->size)));
        av_packet_unref(pkt);
    }
}

static void *play_thread(void *arg) {
    Player *p = arg;
    JNIEnv *env = env_of();
    AVPacket *pkt = av_packet_alloc();
    AVFrame *f = av_frame_alloc();
    pthread_mutex_lock(&p->c.mu);
    while (!p->quit) {
        // A native thread's local references last until it detaches.
        (*env)->PushLocalFrame(env, 16);
        turn(p, env, pkt, f);
        (*env)->PopLocalFrame(env, NULL);
    }
    pthread_mutex_unlock(&p->c.mu);
    av_packet_free(&pkt);
    av_frame_free(&f);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Sets fields under the lock and wakes the play thread. */
#define UPDATE(player, ...) do { Player *p = (player); pthread_mutex_lock(&p->c.mu); __VA_ARGS__; \
    pthread_cond_broadcast(&p->cv); pthread_mutex_unlock(&p->c.mu); } while (0)

static void close_player(Player *player) {
    UPDATE(player, p->quit = 1);
    if (player->fmt) pthread_join(player->thread, NULL);
    UPDATE(player, avcodec_free_context(&p->vdec), avcodec_free_context(&p->adec), avformat_close_input(&p->fmt),
           free(p->path), free(p->c.px), p->path = NULL, p->c.px = NULL, p->pos = 0,
           p->c.w = p->c.h = p->playing = p->ended = p->quit = p->step = p->seek = p->cue = 0,
           p->vidx = p->aidx = p->wantAudio = p->sidx = -1);
}

JNIEXPORT jlong JNICALL Java_io_eltavan_mse_FileAvNative_create(JNIEnv *env, jclass cls) {
    Player *p = common_new(sizeof(Player));
    pthread_cond_init(&p->cv, NULL);
    p->videoOn = 1;
    p->vidx = p->aidx = p->wantAudio = p->sidx = -1;
    return (jlong)(intptr_t)p;
}

FILEAV(jint, open, jlong h, jstring path) {
    Player *p = P(h);
    close_player(p);
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    int r = avformat_open_input(&p->fmt, s, NULL, NULL);
    if (r >= 0 && (r = avformat_find_stream_info(p->fmt, NULL)) < 0) avformat_close_input(&p->fmt);
    if (r < 0) {
        char msg[256];
        av_strerror(r, msg, sizeof msg);
        snprintf(p->err, sizeof p->err, "%s: %s", s, msg);
    } else {
        p->err[0] = 0, p->path = strdup(s);
        p->vidx = av_find_best_stream(p->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
        if (!(p->vdec = open_decoder(p->fmt, p->vidx, AVMEDIA_TYPE_VIDEO))) p->vidx = -1;
        p->aidx = p->wantAudio = av_find_best_stream(p->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
        p->adec = open_decoder(p->fmt, p->aidx, AVMEDIA_TYPE_AUDIO);
        p->anchorPts = NAN, p->skipTo = -INFINITY;
        pthread_create(&p->thread, NULL, play_thread, p);
    }
    (*env)->ReleaseStringUTFChars(env, path, s);
    return r < 0 ? r : 0;
}

FILEAV(void, destroy, jlong h) {
    close_player(P(h));
    pthread_mutex_lock(&overlay.mu);
    if (overlay.player == P(h)) overlay.player = NULL;
    pthread_mutex_unlock(&overlay.mu);
    pthread_cond_destroy(&P(h)->cv);
    common_free(env, C(h));
}

FILEAV(void, close, jlong h) { close_player(P(h)); }
FILEAV(void, play, jlong h) { UPDATE(P(h), p->playing = 1, p->anchorPts = NAN); }
FILEAV(void, pause, jlong h) { UPDATE(P(h), p->playing = 0); }
FILEAV(void, seek, jlong h, jdouble sec) { UPDATE(P(h), p->seek = 1, p->seekTo = p->pos = sec, p->ended = 0); }
FILEAV(void, setSpeed, jlong h, jdouble v) { UPDATE(P(h), p->c.speed = v, p->anchorPts = NAN); }
FILEAV(void, setAudioIndex, jlong h, jint i) { UPDATE(P(h), p->wantAudio = i); }
FILEAV(void, setSubtitleIndex, jlong h, jint i) { UPDATE(P(h), p->sidx = i); }

/* Delivers the next video frame: 0, or -1 at the end. */
FILEAV(jint, step, jlong h) {
    Player *p = P(h);
    pthread_mutex_lock(&p->c.mu);
    p->step = p->fmt ? 1 : -1;
    pthread_cond_broadcast(&p->cv);
    while (p->step == 1) pthread_cond_wait(&p->cv, &p->c.mu);
    pthread_mutex_unlock(&p->c.mu);
    return p->step;
}

FILEAV(void, setVolume, jlong h, jdouble v) { C(h)->vol = v; }
FILEAV(void, setPitch, jlong h, jdouble v) { C(h)->pitch = v; }
FILEAV(void, setPreamp, jlong h, jfloat v) { C(h)->preamp = v; }
FILEAV(void, setVideoEnabled, jlong h, jboolean on) { P(h)->videoOn = on; }
FILEAV(void, setBlitMax, jlong h, jint maxHeight) { P(h)->blitMax = maxHeight; }
FILEAV(jdouble, duration, jlong h) { return duration_of(P(h)); }
FILEAV(jdouble, position, jlong h) { return P(h)->pos; }
FILEAV(jboolean, ended, jlong h) { return P(h)->ended; }
FILEAV(jstring, lastError, jlong h) { return P(h)->err[0] ? (*env)->NewStringUTF(env, P(h)->err) : NULL; }

FILEAV(jboolean, videoSize, jlong h, jintArray wh) {
    AVCodecParameters *c = P(h)->vidx < 0 ? NULL : P(h)->fmt->streams[P(h)->vidx]->codecpar;
    if (c) (*env)->SetIntArrayRegion(env, wh, 0, 2, (jint[]){c->width, c->height});
    return c != NULL;
}

/* A String[] of n lines, which it frees. */
static jobjectArray lines_out(JNIEnv *env, char **lines, int n) {
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, lines[i]);
        (*env)->SetObjectArrayElement(env, r, i, s);
        (*env)->DeleteLocalRef(env, s);
        free(lines[i]);
    }
    free(lines);
    return r;
}

/* One line a stream: index, type, codec, then size, or rate and channels. */
FILEAV(jobjectArray, streams, jlong h) {
    AVFormatContext *fmt = P(h)->fmt;
    int n = fmt ? fmt->nb_streams : 0;
    char **lines = calloc(n + 1, sizeof *lines);
    for (int i = 0; i < n; i++) {
        AVCodecParameters *c = fmt->streams[i]->codecpar;
        const char *type = av_get_media_type_string(c->codec_type);
        char extra[64] = "";
        if (c->codec_type == AVMEDIA_TYPE_VIDEO) sprintf(extra, " %dx%d", c->width, c->height);
        if (c->codec_type == AVMEDIA_TYPE_AUDIO) sprintf(extra, " %dHz %dch", c->sample_rate, c->ch_layout.nb_channels);
        asprintf(&lines[i], "%d %s %s%s", i, type ? type : "unknown", avcodec_get_name(c->codec_id), extra);
    }
    return lines_out(env, lines, n);
}

/* A subtitle stream's cues, by an open of its own: "start<TAB>end<TAB>text". */
FILEAV(jobjectArray, dumpCaptions, jlong h, jint index) {
    AVFormatContext *fmt = NULL;
    AVPacket *pkt = av_packet_alloc();
    char **cues = NULL;
    int n = 0;
    if (P(h)->path && avformat_open_input(&fmt, P(h)->path, NULL, NULL) >= 0) {
        while (av_read_frame(fmt, pkt) >= 0) {
            if (pkt->stream_index == index && pkt->pts != AV_NOPTS_VALUE &&
                fmt->streams[index]->codecpar->codec_type == AVMEDIA_TYPE_SUBTITLE) {
                double tb = av_q2d(fmt->streams[index]->time_base);
                cues = realloc(cues, (n + 1) * sizeof *cues);
                asprintf(&cues[n++], "%.3f\t%.3f\t%.*s", pkt->pts * tb, (pkt->pts + pkt->duration) * tb, pkt->size, pkt->data);
            }
            av_packet_unref(pkt);
        }
        avformat_close_input(&fmt);
    }
    av_packet_free(&pkt);
    return lines_out(env, cues, n);
}

/* ---- Overlay and windows ---- */

FILEAV(jboolean, setVideoComponent, jlong h, jobject component) {
    pthread_mutex_lock(&overlay.mu);
    keep_ref(env, &overlay.component, component);
    overlay.player = P(h);
    pthread_mutex_unlock(&overlay.mu);
    return component != NULL;
}

FILEAV(void, setOverlayHidden, jboolean hidden) { overlay.hidden = hidden; }
/* There are no windows to lay out, order or prepare. */
FILEAV(void, layoutVideo, jint x, jint y, jint w, jint h) {}
FILEAV(void, orderWindowBelow, jobject below, jobject above) {}
FILEAV(void, prepareFullscreen, jobject primary) {}

FILEAV(void, toggleFullScreen, jobject primary) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "onFullScreenChanged", "(Z)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, (jboolean)(overlay.fullScreen = !overlay.fullScreen));
}

/* The last frame while a component is bound and the overlay shows, else null. */
FILEAV(jbyteArray, snapshotOverlay, jintArray wh) {
    jbyteArray r = NULL;
    pthread_mutex_lock(&overlay.mu);
    Common *c = overlay.player && overlay.component && !overlay.hidden ? &overlay.player->c : NULL;
    if (c) pthread_mutex_lock(&c->mu);
    if (c && c->px) {
        r = (*env)->NewByteArray(env, c->w * c->h * 4);
        (*env)->SetByteArrayRegion(env, r, 0, c->w * c->h * 4, (const jbyte *)c->px);
        (*env)->SetIntArrayRegion(env, wh, 0, 2, (jint[]){c->w, c->h});
    }
    if (c) pthread_mutex_unlock(&c->mu);
    pthread_mutex_unlock(&overlay.mu);
    return r;
}

/* n pixels as ints in the machine's order, little-endian on x64 and aarch64, as the sink reads them. */
FILEAV(void, copyBgra, jobject bgra, jintArray rgb, jint n) {
    if (n * 4L <= (*env)->GetDirectBufferCapacity(env, bgra))
        (*env)->SetIntArrayRegion(env, rgb, 0, n, (*env)->GetDirectBufferAddress(env, bgra));
}
