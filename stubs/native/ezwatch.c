/*
 * Stand-in for the native RTC engine library "ezwatch" (libezwatch.so): the JNA functions that
 * com.oblatix.videotalk.JNAApi calls and the JNI functions of com.oblatix.videotalk.NativeAPI.
 *
 * It is an in-process loop-back engine. Every handle of this process that enters the same room id
 * is a member of that room; media, messages and room events go from member to member inside the
 * process. Events reach a handle through its MsgCallback, queued and delivered in order by the
 * handle's own thread, never from inside the caller's call. One mutex guards all engine state.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---- structs shared with Java (layouts of the jna/ classes and JNAApi's nested types) ---- */

typedef struct { /* JNAApi.EZ_TALK_PARAM */
    int m_iCltRole, m_iStreamType, m_szIsNpq, m_iCltType, m_iOtherCltType, m_iAuthType, m_iStsPort,
        m_iReason, m_iRoomId, m_iMaxBitrate, m_iMinBitrate, m_iType, m_iVideo, m_iAudio, m_iChanel,
        m_iDevStreamType, m_iClientId;
    char m_szSelfId[33], m_szOterId[33], m_szAuthToken[513], m_szStsAddr[65],
         m_szExtensionParas[513], m_szFilePath[513], m_szVcAddr[65];
    int m_iVcPort;
} EZ_TALK_PARAM;

typedef struct { /* jna.BavClientJoinInfo, JNAApi.BavJoinInfo */
    unsigned int m_uRoomId, m_uClientId;
    char m_sCustomId[256], m_szUserName[64];
    short m_sJoinType;
    unsigned int m_uShareClientId;
    char m_strAvatarUrl[512];
    char m_iCltType, m_iExitCause;
} BavClientJoinInfo;

typedef struct { /* jna.BavClientRoomInfo */
    short m_iStsPort;
    int m_iRoomId, m_uClientId;
    short m_iStreamPort;
    char m_szStsAddr[65], m_szStreamAddr[65];
} BavClientRoomInfo;

typedef struct { /* jna.BavClientStructureConfluenceParam */
    char m_szAppId[257], m_szUserRoomId[257];
    int m_iRoomId, m_uClientId;
    char m_szCustomId[257], m_szPassword[513];
    char m_iAuthType, m_iCltType;
    short m_iStsPort;
    char m_szStsAddr[65];
    short m_iVcPort;
    char m_szVcAddr[65], m_szAudioFilePath[513], m_szVideoFilePath[513];
    int m_audioType;
    char m_szPublicKey[129];
    int m_iPublicKeyVersion;
    char m_szExtensionParas[513], m_szAdaptParas[513];
    char m_iSupportHEVC, m_iEnableAACOPUS, m_iEnableStsDclog;
} BavClientStructureConfluenceParam;

typedef struct { /* jna.StructureRtcP2PParam */
    int m_iRoomId, m_uClientId;
    char m_szCustomId[257], m_szPassword[513], m_szSecretKey[41];
    char m_iCltType;
    char m_szFilePath[513], m_szExtensionParas[513];
} StructureRtcP2PParam;

typedef struct { /* jna.BavClientSpeedTestParams */
    short m_iStsPort;
    char m_szStsAddr[65], m_szPassword[513], m_szPublicKey[129];
    int m_iPublicKeyVersion, m_expectedUpBandwidth, m_expectedDownBandwidth, m_testInterval;
    char m_szExtensionParas[513];
} BavClientSpeedTestParams;

typedef struct { /* jna.BavClientSpeedTestResult (a JNA boolean is a C int) */
    int success, quality, upLostRate, downLostRate, rtt, availableUpBandwidth,
        availableDownBandwidth, stsConnect;
} BavClientSpeedTestResult;

typedef struct { unsigned int uClientId; char szMsg[1024]; int uMsgSize; } BavClientSBavCustomMsg;
typedef struct { int m_iMaxBitRate; } BavClientSBavEcodeParam;
typedef struct { /* jna.BavClientSBavCmd */
    int m_iVersion, m_enInfoType;
    BavClientSBavEcodeParam m_struEncode;
    int m_eStreamType;
    BavClientSBavCustomMsg m_stCustomMsg;
} BavClientSBavCmd;

typedef struct { char m_iType; int m_sResult; } BavClientScreenShare;
/* jna.BavClientVideoAvailable / AudioAvailable / ShareAvailable */
typedef struct { unsigned int m_uClientId; char m_sAvailable; } BavClientAvailable;
typedef struct { int m_sReason; } BavClientMoveOut;
typedef struct { int width, height, trackId; void *pData; int length; } VideoTalkDisPlayInfo;
typedef struct { int iRoomId; } BavClientEZTalkStatusParam;

typedef int (*MsgCallback)(int type, int code, void *data, int len, int64_t user, int clientId);
typedef void (*LogCallback)(void *log, int len, int64_t user);
typedef void (*PCMCallback)(void *data, int len);
typedef void (*DisplayCallback)(int uid, VideoTalkDisPlayInfo *info);

/* ---- engine state ---- */

/* StreamState bits, as in ConstVideoMeeting */
#define S_BIG 1
#define S_AUDIO 2
#define S_MIN 4
#define S_SHARE 8
/* channels MediaProcessor sends on */
#define CH_BIG 1
#define CH_AUDIO 2
#define CH_SHARE 7
#define CH_MIN 11
/* indexes of the per-stream counters: big, small, share video, audio */
#define I_BIG 0
#define I_MIN 1
#define I_SHARE 2
#define I_AUDIO 3
#define MEDIA_QUEUE_MAX 256
#define ANY_CLIENT (-1) /* view key of a window for whichever member sends (a P2P handle's only key) */

enum { K_TALK = 1, K_MEETING = 2 };
enum { E_MSG, E_LOG, E_PCM, E_DISPLAY };

typedef struct event {
    int kind, type, code, client, len, w, h;
    void *data;
    struct event *next;
} event;

typedef struct { long long frames, bytes; } counter;

typedef struct view { /* what a handle receives from one sender */
    int uid;
    int camWindow, shareWindow, camSub, shareSub, camSel; /* camSel: S_BIG or S_MIN */
    int audioOff, notified, hardDecode, trackCount;
    float scale;
    counter recv[4];
    struct view *next;
} view;

typedef struct room { int id, priv; struct room *next; } room;

typedef struct handle {
    int64_t id;
    int kind, alive, p2p, entered; /* entered: joined through ez_meeting_enter */
    MsgCallback cb;
    LogCallback logCb;
    PCMCallback pcm;
    DisplayCallback disp;
    pthread_cond_t cond;
    event *head, *tail;
    int qlen;
    room *room;
    int clientId, lastRoomId;
    EZ_TALK_PARAM talk;
    BavClientStructureConfluenceParam conf;
    StructureRtcP2PParam p2pParam;
    char localIp[64];
    int videoState, audioOn, shareOn, muted;
    int vw[4], vh[4];          /* size read from the SPS of each sent video stream */
    counter sent[4];
    long long enterMs, leaveMs;
    int pcmRate;               /* sample rate of the last "IMKH" header sent to the PCM callback */
    int soundMode, streamType, volumeInterval, playAgc, playAnr, roomSound, speedTest;
    char *statsBuf;
    view *views;
    struct handle *next;
} handle;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static handle *g_handles;
static room *g_rooms;
static int64_t g_nextHandle = 0x1001;
static int g_nextRoomId = 100001;
static int g_logOn = 1, g_hardDecode, g_logLevel, g_qualityInterval, g_sdkVersion;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void copy_str(char *dst, size_t cap, const char *src) {
    size_t n = strnlen(src, cap - 1);
    memcpy(dst, src, n);
    dst[n] = 0;
}

/* ---- queues and the delivery thread (g_lock is held by every caller below) ---- */

static event *push(handle *h, int kind, int type, int code, const void *data, int len, int client) {
    if (!h->alive) return NULL;
    if ((kind == E_PCM || kind == E_DISPLAY) && h->qlen >= MEDIA_QUEUE_MAX) return NULL;
    event *e = calloc(1, sizeof(event));
    if (!e) return NULL;
    e->kind = kind; e->type = type; e->code = code; e->len = len; e->client = client;
    if (data && len > 0) {
        e->data = malloc(len + 1);
        if (!e->data) { free(e); return NULL; }
        memcpy(e->data, data, len);
        ((char *) e->data)[len] = 0;
    }
    if (h->tail) h->tail->next = e; else h->head = e;
    h->tail = e;
    h->qlen++;
    pthread_cond_signal(&h->cond);
    return e;
}

static void post(handle *h, int type, int code, const void *data, int len, int client) {
    push(h, E_MSG, type, code, data, len, client);
}

static void hlog(handle *h, const char *fmt, ...) {
    if (!g_logOn || !h || !h->logCb) return;
    char line[512];
    int n = snprintf(line, sizeof line, "[ezwatch][%lld] ", (long long) h->id);
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line + n, sizeof line - n, fmt, ap);
    va_end(ap);
    push(h, E_LOG, 0, 0, line, (int) strlen(line), 0);
}

/* A call that names no handle is logged to every handle that has a log callback. */
static void glog(const char *fmt, ...) {
    char line[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    for (handle *h = g_handles; h; h = h->next) hlog(h, "%s", line);
}

static void *deliver(void *arg) {
    handle *h = arg;
    pthread_mutex_lock(&g_lock);
    for (;;) {
        while (h->alive && !h->head) pthread_cond_wait(&h->cond, &g_lock);
        if (!h->alive) break;
        event *e = h->head;
        h->head = e->next;
        if (!h->head) h->tail = NULL;
        h->qlen--;
        MsgCallback cb = h->cb;
        LogCallback logCb = h->logCb;
        PCMCallback pcm = h->pcm;
        DisplayCallback disp = h->disp;
        int64_t id = h->id;
        pthread_mutex_unlock(&g_lock);
        if (e->kind == E_MSG && cb) {
            cb(e->type, e->code, e->data, e->len, 0, e->client);
        } else if (e->kind == E_LOG && logCb) {
            logCb(e->data, e->len, id);
        } else if (e->kind == E_PCM && pcm) {
            pcm(e->data, e->len);
        } else if (e->kind == E_DISPLAY && disp) {
            VideoTalkDisPlayInfo info = { e->w, e->h, 0, e->data, e->len };
            disp(e->client, &info);
        }
        free(e->data);
        free(e);
        pthread_mutex_lock(&g_lock);
    }
    while (h->head) {
        event *e = h->head;
        h->head = e->next;
        free(e->data);
        free(e);
    }
    for (view *v = h->views, *n; v; v = n) { n = v->next; free(v); }
    free(h->statsBuf);
    pthread_cond_destroy(&h->cond);
    pthread_mutex_unlock(&g_lock);
    free(h);
    return NULL;
}

static handle *new_handle(int kind, MsgCallback cb, LogCallback logCb) {
    handle *h = calloc(1, sizeof(handle));
    if (!h) return NULL;
    h->kind = kind; h->cb = cb; h->logCb = logCb; h->alive = 1; h->roomSound = 1;
    pthread_cond_init(&h->cond, NULL);
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    pthread_t t;
    int rc = pthread_create(&t, &attr, deliver, h);
    pthread_attr_destroy(&attr);
    if (rc != 0) {
        pthread_cond_destroy(&h->cond);
        free(h);
        return NULL;
    }
    h->id = g_nextHandle++;
    h->next = g_handles;
    g_handles = h;
    return h;
}

static handle *find(int64_t id) {
    for (handle *h = g_handles; h; h = h->next) if (h->id == id) return h;
    return NULL;
}

/* ---- rooms ---- */

static room *find_room(int id) {
    for (room *r = g_rooms; r; r = r->next) if (r->id == id && !r->priv) return r;
    return NULL;
}

static int room_id_used(int id) {
    for (room *r = g_rooms; r; r = r->next) if (r->id == id) return 1;
    return 0;
}

static room *new_room(int id, int priv) {
    room *r = calloc(1, sizeof(room));
    if (!r) return NULL;
    if (id == 0) {
        while (room_id_used(g_nextRoomId)) g_nextRoomId++;
        id = g_nextRoomId++;
    }
    r->id = id; r->priv = priv;
    r->next = g_rooms;
    g_rooms = r;
    return r;
}

static void free_room_if_empty(room *r) {
    for (handle *h = g_handles; h; h = h->next) if (h->room == r) return;
    for (room **p = &g_rooms; *p; p = &(*p)->next) {
        if (*p == r) { *p = r->next; free(r); return; }
    }
}

static int client_used(room *r, int cid) {
    for (handle *h = g_handles; h; h = h->next) if (h->room == r && h->clientId == cid) return 1;
    return 0;
}

static void enter_room(handle *h, room *r, int wanted) {
    int cid = wanted;
    if (cid <= 0 || client_used(r, cid)) {
        cid = 1;
        while (client_used(r, cid)) cid++;
    }
    h->room = r;
    h->clientId = cid;
    h->lastRoomId = r->id;
    memset(h->sent, 0, sizeof h->sent);
    h->enterMs = now_ms();
    h->leaveMs = 0;
}

static const char *custom_id(handle *h) {
    if (h->entered) return h->conf.m_szCustomId;
    if (h->p2p) return h->p2pParam.m_szCustomId;
    return h->talk.m_szSelfId;
}

static void fill_join(handle *h, BavClientJoinInfo *ji) {
    memset(ji, 0, sizeof *ji);
    ji->m_uRoomId = h->lastRoomId;
    ji->m_uClientId = h->clientId;
    copy_str(ji->m_sCustomId, sizeof ji->m_sCustomId, custom_id(h));
    copy_str(ji->m_szUserName, sizeof ji->m_szUserName, custom_id(h));
    ji->m_iCltType = (char) (h->entered ? h->conf.m_iCltType
                             : h->p2p ? h->p2pParam.m_iCltType : h->talk.m_iCltType);
}

static view *get_view(handle *h, int uid, int create) {
    for (view *v = h->views; v; v = v->next) if (v->uid == uid) return v;
    if (!create) return NULL;
    view *v = calloc(1, sizeof(view));
    if (!v) return NULL;
    v->uid = uid; v->camSel = S_BIG; v->scale = 1.0f;
    v->next = h->views;
    h->views = v;
    return v;
}

/* the view that holds receiver r's settings for sender s (audio, counts) */
static view *view_of(handle *r, handle *s, int create) {
    return get_view(r, r->p2p ? ANY_CLIENT : s->clientId, create);
}

/* the StreamState bits of the video streams a view asks for */
static int wanted_mask(view *v) {
    if (!v) return 0;
    int m = 0;
    if (v->camWindow || v->camSub) m |= v->camSel;
    if (v->shareWindow || v->shareSub) m |= S_SHARE;
    return m;
}

/* the view through which r receives stream bit of sender s: its own, else a window for any client */
static view *video_view(handle *r, handle *s, int bit) {
    view *v = view_of(r, s, 0);
    if (wanted_mask(v) & bit) return v;
    v = get_view(r, ANY_CLIENT, 0);
    return (wanted_mask(v) & bit) ? v : NULL;
}

static int stream_index(int bit) {
    return bit == S_MIN ? I_MIN : bit == S_SHARE ? I_SHARE : I_BIG;
}

/* A receiver that starts asking for a stream that is being sent needs a key frame of it: the
 * sender (only, if given, else every member the view is for) is asked for one. */
static void request_key_frames(handle *r, view *v, int added, handle *only) {
    if (v->uid == 0 && added) added = S_SHARE; /* client 0: the screen being shared */
    for (handle *s = g_handles; added && r->room && s; s = s->next) {
        if (s == r || s->room != r->room || (only && s != only)
                || (v->uid != ANY_CLIENT && v->uid != 0 && v->uid != s->clientId)) continue;
        for (int bit = S_BIG; bit <= S_SHARE; bit <<= 1) {
            if (!(added & bit) || !s->sent[stream_index(bit)].frames) continue;
            BavClientSBavCmd cmd;
            memset(&cmd, 0, sizeof cmd);
            cmd.m_enInfoType = 1;
            cmd.m_eStreamType = bit;
            post(s, 0, 2, &cmd, sizeof cmd, s->clientId);
            hlog(s, "key frame requested for stream %d by client %d", bit, r->clientId);
        }
    }
}

/* After a window or subscription changed: a stream that changed is displayed anew. */
static void after_view_change(handle *r, view *v, int before) {
    int after = wanted_mask(v);
    if ((after & (S_BIG | S_MIN)) != (before & (S_BIG | S_MIN))) v->notified &= ~(S_BIG | S_MIN);
    if (!(after & S_SHARE)) v->notified &= ~S_SHARE;
    request_key_frames(r, v, after & ~before, NULL);
}

/* Availability (11/12/13) is a meeting event: only members that entered a meeting get it. */
static void post_available(handle *to, int code, handle *about, int value) {
    if (!to->entered) return;
    BavClientAvailable a;
    memset(&a, 0, sizeof a);
    a.m_uClientId = about->clientId;
    a.m_sAvailable = (char) value;
    post(to, 0, code, &a, sizeof a, about->clientId);
}

static void tell_others_available(handle *h, int code, int value) {
    if (!h->room) return;
    for (handle *m = g_handles; m; m = m->next) {
        if (m != h && m->room == h->room) post_available(m, code, h, value);
    }
}

/* Joins h to the others of its room: (0,4) both ways, then what the others already push. */
static void announce_join(handle *h) {
    BavClientJoinInfo mine, theirs;
    fill_join(h, &mine);
    for (handle *m = g_handles; m; m = m->next) {
        if (m == h || m->room != h->room) continue;
        fill_join(m, &theirs);
        post(h, 0, 4, &theirs, sizeof theirs, m->clientId);
        post(m, 0, 4, &mine, sizeof mine, h->clientId);
        if (m->videoState) post_available(h, 12, m, m->videoState);
        if (m->audioOn) post_available(h, 11, m, 1);
        if (m->shareOn) post_available(h, 13, m, 1);
        for (view *v = m->views; v; v = v->next) {
            if (v->uid == h->clientId || v->uid == ANY_CLIENT) request_key_frames(m, v, wanted_mask(v), h);
        }
    }
    for (view *v = h->views; v; v = v->next) request_key_frames(h, v, wanted_mask(v), NULL);
}

/* Takes h out of its room; unless told not to, the others get (0,5), and the last peer of a
 * two-party talk also (1,50010); the last peer of a call (another stream type, peer not of the
 * meeting SDK type 22) gets the stop reason as (1,50000+reason), e.g. 50021 user stops. */
static void leave_room(handle *h, int cause, int notify) {
    room *r = h->room;
    if (!r) return;
    BavClientJoinInfo ji;
    fill_join(h, &ji);
    ji.m_iExitCause = (char) cause;
    h->room = NULL;
    h->leaveMs = now_ms();
    h->videoState = h->shareOn = 0;
    int left = 0;
    handle *last = NULL;
    for (handle *m = g_handles; m && notify; m = m->next) {
        if (m->room != r) continue;
        post(m, 0, 5, &ji, sizeof ji, h->clientId);
        view *v = get_view(m, h->clientId, 0);
        if (v) v->notified = 0;
        v = get_view(m, ANY_CLIENT, 0);
        if (v) v->notified = 0;
        left++;
        last = m;
    }
    if (notify && h->kind == K_TALK && !h->p2p && h->talk.m_iStreamType == 0 && left == 1
            && last->kind == K_TALK && !last->p2p) {
        post(last, 1, 50010, NULL, 0, h->clientId);
    } else if (notify && h->kind == K_TALK && !h->p2p && h->talk.m_iOtherCltType != 22 && cause > 0
            && left == 1 && last->kind == K_TALK && !last->p2p) {
        post(last, 1, 50000 + cause, NULL, 0, h->clientId);
    }
    for (view *v = h->views, *n; v; v = n) { n = v->next; free(v); }
    h->views = NULL;
    h->pcmRate = 0;
    free_room_if_empty(r);
}

static void destroy(handle *h) {
    leave_room(h, 0, 1);
    for (handle **p = &g_handles; *p; p = &(*p)->next) {
        if (*p == h) { *p = h->next; break; }
    }
    h->alive = 0;
    pthread_cond_signal(&h->cond);
}

/* ---- SPS parsing (H.264 7.3.2.1.1, H.265 7.3.2.2) ---- */

typedef struct { const unsigned char *p; int n, pos, err; } bits;

static unsigned rb(bits *b, int k) {
    unsigned v = 0;
    while (k-- > 0) {
        if (b->pos >= b->n * 8) { b->err = 1; return 0; }
        v = (v << 1) | ((b->p[b->pos >> 3] >> (7 - (b->pos & 7))) & 1);
        b->pos++;
    }
    return v;
}

static unsigned ue(bits *b) {
    int z = 0;
    while (!rb(b, 1)) {
        if (b->err || ++z > 31) { b->err = 1; return 0; }
    }
    return ((1u << z) - 1) + rb(b, z);
}

static int se(bits *b) {
    unsigned k = ue(b);
    return (k & 1) ? (int) ((k + 1) / 2) : -(int) (k / 2);
}

static int parse_h264_sps(bits *b, int *w, int *h) {
    int profile = rb(b, 8);
    rb(b, 16);
    ue(b);
    int chroma = 1, separate = 0;
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
            || profile == 83 || profile == 86 || profile == 118 || profile == 128
            || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
        chroma = ue(b);
        if (chroma == 3) separate = rb(b, 1);
        ue(b); ue(b); rb(b, 1);
        if (rb(b, 1)) {
            for (int i = 0; i < (chroma != 3 ? 8 : 12) && !b->err; i++) {
                if (!rb(b, 1)) continue;
                int last = 8, next = 8;
                for (int j = 0; j < (i < 6 ? 16 : 64) && !b->err; j++) {
                    if (next) next = (last + se(b) + 256) % 256;
                    if (next) last = next;
                }
            }
        }
    }
    ue(b);
    unsigned poc = ue(b);
    if (poc == 0) {
        ue(b);
    } else if (poc == 1) {
        rb(b, 1); se(b); se(b);
        unsigned n = ue(b);
        for (unsigned i = 0; i < n && i < 256 && !b->err; i++) se(b);
    }
    ue(b); rb(b, 1);
    int wmb = ue(b) + 1, hmu = ue(b) + 1;
    int frameMbsOnly = rb(b, 1);
    if (!frameMbsOnly) rb(b, 1);
    rb(b, 1);
    int width = wmb * 16, height = (2 - frameMbsOnly) * hmu * 16;
    if (rb(b, 1)) {
        int l = ue(b), r = ue(b), t = ue(b), bo = ue(b);
        int arrayType = separate ? 0 : chroma;
        int cx = arrayType == 0 ? 1 : (chroma == 3 ? 1 : 2);
        int cy = (arrayType == 0 ? 1 : (chroma == 1 ? 2 : 1)) * (2 - frameMbsOnly);
        width -= cx * (l + r);
        height -= cy * (t + bo);
    }
    if (b->err) return -1;
    *w = width; *h = height;
    return 0;
}

static int parse_h265_sps(bits *b, int *w, int *h) {
    rb(b, 4);
    int maxSub = rb(b, 3);
    rb(b, 1);
    rb(b, 32); rb(b, 32); rb(b, 32);               /* general profile_tier_level, 96 bits */
    int prof[8] = {0}, lev[8] = {0};
    for (int i = 0; i < maxSub; i++) { prof[i] = rb(b, 1); lev[i] = rb(b, 1); }
    if (maxSub > 0) for (int i = maxSub; i < 8; i++) rb(b, 2);
    for (int i = 0; i < maxSub; i++) {
        if (prof[i]) { rb(b, 32); rb(b, 32); rb(b, 24); }
        if (lev[i]) rb(b, 8);
    }
    ue(b);
    int chroma = ue(b);
    if (chroma == 3) rb(b, 1);
    int width = ue(b), height = ue(b);
    if (b->err) return -1;
    if (rb(b, 1)) {
        int l = ue(b), r = ue(b), t = ue(b), bo = ue(b);
        int cx = (chroma == 1 || chroma == 2) ? 2 : 1, cy = chroma == 1 ? 2 : 1;
        int cw = width - cx * (l + r), ch = height - cy * (t + bo);
        if (!b->err && cw > 0 && ch > 0) { width = cw; height = ch; }
    }
    *w = width; *h = height;
    return 0;
}

/* Finds the SPS among the Annex-B NAL units of a frame and reads the picture size from it. */
static int frame_size(const unsigned char *d, int n, int hevc, int *w, int *h) {
    for (int i = 0; i + 3 < n; i++) {
        if (d[i] || d[i + 1] || d[i + 2] != 1) continue;
        int s = i + 3;
        int type = hevc ? (d[s] >> 1) & 0x3f : d[s] & 0x1f;
        if (type != (hevc ? 33 : 7)) continue;
        int e = s;
        while (e + 2 < n && !(d[e] == 0 && d[e + 1] == 0 && d[e + 2] <= 1)) e++;
        if (e + 2 >= n) e = n;
        int hdr = hevc ? 2 : 1;
        if (e - s <= hdr) return -1;
        unsigned char *rbsp = malloc(e - s);
        if (!rbsp) return -1;
        int m = 0, zeros = 0;
        for (int k = s + hdr; k < e; k++) {     /* drop emulation-prevention bytes */
            if (zeros >= 2 && d[k] == 3) { zeros = 0; continue; }
            zeros = d[k] == 0 ? zeros + 1 : 0;
            rbsp[m++] = d[k];
        }
        bits b = { rbsp, m, 0, 0 };
        int rc = hevc ? parse_h265_sps(&b, w, h) : parse_h264_sps(&b, w, h);
        free(rbsp);
        return (rc == 0 && *w > 0 && *h > 0 && *w <= 16384 && *h <= 16384) ? 0 : -1;
    }
    return -1;
}

/* ---- media ---- */

/* the window r bound to client 0, if any */
static view *share_window(handle *r) {
    view *v = get_view(r, 0, 0);
    return v && (v->camWindow || v->shareWindow) ? v : NULL;
}

/* Counts a frame of s's stream bit that r receives through v; its first is reported as client cid. */
static void view_frame(handle *r, view *v, handle *s, int bit, int n, int cid) {
    int idx = stream_index(bit);
    if (!v) return;
    v->recv[idx].frames++;
    v->recv[idx].bytes += n;
    int kind = bit == S_SHARE ? S_SHARE : (S_BIG | S_MIN);
    if (!(v->notified & kind) && s->vw[idx] > 0) {
        v->notified |= kind;
        VideoTalkDisPlayInfo info = { s->vw[idx], s->vh[idx], 0, NULL, 0 };
        post(r, 0, 1003, &info, sizeof info, cid);
        hlog(r, "first frame of client %d stream %d: %dx%d", s->clientId, bit, s->vw[idx], s->vh[idx]);
    }
}

static void video_in(int64_t id, const unsigned char *d, int n, int channel, int codec) {
    pthread_mutex_lock(&g_lock);
    handle *s = find(id);
    if (!s) goto out;
    int bit = channel == CH_MIN ? S_MIN : channel == CH_SHARE ? S_SHARE : S_BIG;
    int idx = stream_index(bit);
    int w = 0, h = 0;
    if (s->sent[idx].frames == 0) hlog(s, "first video frame on channel %d, %d bytes", channel, n);
    s->sent[idx].frames++;
    s->sent[idx].bytes += n;
    if (frame_size(d, n, codec == 5, &w, &h) == 0) { s->vw[idx] = w; s->vh[idx] = h; }
    if (!s->room) goto out;
    for (handle *r = g_handles; r; r = r->next) {
        if (r == s || r->room != s->room) continue;
        event *e = r->disp ? push(r, E_DISPLAY, 0, 0, d, n, s->clientId) : NULL;
        if (e) { e->w = s->vw[idx]; e->h = s->vh[idx]; }
        view_frame(r, video_view(r, s, bit), s, bit, n, s->clientId);
        /* a window of client 0 shows the screen being shared in the room, whoever shares it */
        if (bit == S_SHARE) view_frame(r, share_window(r), s, bit, n, 0);
    }
out:
    pthread_mutex_unlock(&g_lock);
}

static void audio_in(int64_t id, const unsigned char *d, int n) {
    pthread_mutex_lock(&g_lock);
    handle *s = find(id);
    if (!s) goto out;
    if (s->sent[I_AUDIO].frames == 0) hlog(s, "first audio frame, %d bytes", n);
    s->sent[I_AUDIO].frames++;
    s->sent[I_AUDIO].bytes += n;
    if (!s->room) goto out;
    /* OPUS is recorded at 48000 Hz, AAC at 16000 Hz */
    int rate = s->entered && s->conf.m_iEnableAACOPUS ? 48000 : 16000;
    for (handle *r = g_handles; r; r = r->next) {
        if (r == s || r->room != s->room) continue;
        view *v = view_of(r, s, 1);
        if (v && v->audioOff) continue;
        if (v) { v->recv[I_AUDIO].frames++; v->recv[I_AUDIO].bytes += n; }
        if (!r->pcm) continue;
        if (r->entered && r->pcmRate != rate) {
            unsigned char head[40] = { 'I', 'M', 'K', 'H' };
            memcpy(head + 16, &rate, 4);
            push(r, E_PCM, 0, 0, head, sizeof head, s->clientId);
            r->pcmRate = rate;
        }
        push(r, E_PCM, 0, 0, d, n, s->clientId);
    }
out:
    pthread_mutex_unlock(&g_lock);
}

/* ---- JSON ---- */

typedef struct { char *s; size_t n, cap; } sbuf;

static void sb(sbuf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int need = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (need < 0) return;
    if (b->n + need + 1 > b->cap) {
        size_t cap = (b->n + need + 1) * 2;
        char *p = realloc(b->s, cap);
        if (!p) return;
        b->s = p;
        b->cap = cap;
    }
    va_start(ap, fmt);
    vsnprintf(b->s + b->n, b->cap - b->n, fmt, ap);
    va_end(ap);
    b->n += need;
}

static void json_text(sbuf *b, const char *t) {
    sb(b, "\"");
    for (; *t; t++) {
        unsigned char c = *t;
        if (c == '"' || c == '\\') sb(b, "\\%c", c);
        else if (c < 0x20) sb(b, "\\u%04x", c);
        else sb(b, "%c", c);
    }
    sb(b, "\"");
}

static void json_recv_fields(sbuf *b, view *v, int streamType) {
    long long vf = v->recv[I_BIG].frames + v->recv[I_MIN].frames + v->recv[I_SHARE].frames;
    long long vb = v->recv[I_BIG].bytes + v->recv[I_MIN].bytes + v->recv[I_SHARE].bytes;
    sb(b, "\"clientId\":%d,\"streamType\":%d,\"videoFrames\":%lld,\"videoBytes\":%lld,"
          "\"audioFrames\":%lld,\"audioBytes\":%lld,\"videoFrozenRate\":0,"
          "\"videoRenderFrozenRate\":0,\"videoAverageDelay\":0,\"audioFrozenRate\":0,"
          "\"audioRenderFrozenRate\":0,\"audioAverageDelay\":0",
       v->uid, streamType, vf, vb, v->recv[I_AUDIO].frames, v->recv[I_AUDIO].bytes);
}

static void json_statistics(sbuf *b, handle *h) {
    long long recvBytes = 0, recvVideo = 0, recvAudio = 0;
    for (view *v = h->views; v; v = v->next) {
        for (int i = 0; i < 4; i++) recvBytes += v->recv[i].bytes;
        recvVideo += v->recv[I_BIG].frames + v->recv[I_MIN].frames + v->recv[I_SHARE].frames;
        recvAudio += v->recv[I_AUDIO].frames;
    }
    sb(b, "{\"roomId\":%d,\"clientId\":%d,\"userId\":", h->lastRoomId, h->clientId);
    json_text(b, custom_id(h));
    sb(b, ",\"clnType\":%d,\"systemName\":\"Android\",\"startTime\":%lld,\"endTime\":%lld,"
          "\"sendBigVideoBytes\":%lld,\"sendBigVideoFrames\":%lld,"
          "\"sendSmallVideoBytes\":%lld,\"sendSmallVideoFrames\":%lld,"
          "\"sendShareVideoBytes\":%lld,\"sendShareVideoFrames\":%lld,"
          "\"sendAudioBytes\":%lld,\"sendAudioFrames\":%lld,"
          "\"recvBytes\":\"%lld\",\"recvVideoFrames\":%lld,\"recvAudioFrames\":%lld,\"recv\":[",
       h->entered ? h->conf.m_iCltType : h->talk.m_iCltType, h->enterMs,
       h->leaveMs ? h->leaveMs : now_ms(),
       h->sent[I_BIG].bytes, h->sent[I_BIG].frames, h->sent[I_MIN].bytes, h->sent[I_MIN].frames,
       h->sent[I_SHARE].bytes, h->sent[I_SHARE].frames, h->sent[I_AUDIO].bytes,
       h->sent[I_AUDIO].frames, recvBytes, recvVideo, recvAudio);
    for (view *v = h->views; v; v = v->next) {
        sb(b, "{");
        json_recv_fields(b, v, v->camSel);
        sb(b, v->next ? "}," : "}");
    }
    sb(b, "]}");
}

/* ================================ JNA functions ================================ */

int64_t ez_meeting_create(MsgCallback cb, LogCallback logCb) {
    pthread_mutex_lock(&g_lock);
    handle *h = new_handle(K_MEETING, cb, logCb);
    if (h) hlog(h, "ez_meeting_create");
    pthread_mutex_unlock(&g_lock);
    return h ? h->id : 0;
}

int ez_meeting_enter(int64_t id, BavClientStructureConfluenceParam *param) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    int rc = -1;
    if (h && param) {
        leave_room(h, 0, 1);
        h->conf = *param;
        h->entered = 1;
        h->p2p = 0;
        room *r = find_room(param->m_iRoomId);
        if (!r) r = new_room(param->m_iRoomId, 0);
        if (r) {
            enter_room(h, r, param->m_uClientId);
            BavClientRoomInfo info;
            memset(&info, 0, sizeof info);
            info.m_iStsPort = param->m_iStsPort;
            info.m_iRoomId = r->id;
            info.m_uClientId = h->clientId;
            info.m_iStreamPort = param->m_iVcPort;
            copy_str(info.m_szStsAddr, sizeof info.m_szStsAddr, param->m_szStsAddr);
            copy_str(info.m_szStreamAddr, sizeof info.m_szStreamAddr, param->m_szVcAddr);
            hlog(h, "ez_meeting_enter room %d client %d", r->id, h->clientId);
            post(h, 0, 21, &info, sizeof info, h->clientId);
            post(h, 0, 1, NULL, 0, h->clientId);
            announce_join(h);
            rc = 0;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return rc;
}

int ez_meeting_startSpeedTest(int64_t id, BavClientSpeedTestParams *param) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h && param) {
        /* loop-back: nothing is lost and the requested bandwidth is available */
        BavClientSpeedTestResult res = { 1, 1, 0, 0, 0, param->m_expectedUpBandwidth,
                                         param->m_expectedDownBandwidth, 1 };
        h->speedTest = 1;
        hlog(h, "ez_meeting_startSpeedTest up %d down %d", param->m_expectedUpBandwidth,
             param->m_expectedDownBandwidth);
        post(h, 0, 28, &res, sizeof res, h->clientId);
    }
    pthread_mutex_unlock(&g_lock);
    return h && param ? 0 : -1;
}

int ez_meeting_stopSpeedTest(int64_t id) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { h->speedTest = 0; hlog(h, "ez_meeting_stopSpeedTest"); }
    pthread_mutex_unlock(&g_lock);
    return h ? 0 : -1;
}

int ez_meeting_exit(int64_t id, int action) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { hlog(h, "ez_meeting_exit %d", action); leave_room(h, action, 1); }
    pthread_mutex_unlock(&g_lock);
    return h ? 0 : -1;
}

int ez_meeting_setRemoteVideoStreamType(int64_t id, int clientId, int streamType) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    view *v = h ? get_view(h, clientId, 1) : NULL;
    if (v && (streamType & (S_BIG | S_MIN))) {
        int before = wanted_mask(v);
        v->camSel = (streamType & S_BIG) ? S_BIG : S_MIN;
        after_view_change(h, v, before);
        hlog(h, "ez_meeting_setRemoteVideoStreamType client %d stream %d", clientId, streamType);
    }
    pthread_mutex_unlock(&g_lock);
    return v ? 0 : -1;
}

int ez_meeting_sync_stream_state(int64_t id, int state) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) {
        hlog(h, "ez_meeting_sync_stream_state %d", state);
        h->videoState = state & (S_BIG | S_MIN);
        tell_others_available(h, 12, h->videoState);
        if ((state & S_AUDIO) && !h->audioOn) { h->audioOn = 1; tell_others_available(h, 11, 1); }
        if ((state & S_SHARE) && !h->shareOn) { h->shareOn = 1; tell_others_available(h, 13, 1); }
    }
    pthread_mutex_unlock(&g_lock);
    return h ? 0 : -1;
}

int ez_meeting_send_transport_bitrate(int64_t id, int streamType, int bitrate) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) {
        hlog(h, "ez_meeting_send_transport_bitrate stream %d bps %d", streamType, bitrate);
        if (streamType == S_BIG || streamType == S_MIN || streamType == S_SHARE) {
            /* loop-back: the transport grants the bitrate asked for */
            BavClientSBavCmd cmd;
            memset(&cmd, 0, sizeof cmd);
            cmd.m_struEncode.m_iMaxBitRate = bitrate;
            cmd.m_eStreamType = streamType;
            post(h, 0, 2, &cmd, sizeof cmd, h->clientId);
        }
    }
    pthread_mutex_unlock(&g_lock);
    return h ? 0 : -1;
}

void ez_meeting_dissolve(int64_t id) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h && h->room) {
        hlog(h, "ez_meeting_dissolve room %d", h->room->id);
        BavClientMoveOut out = { 2 };   /* MoveRoomReason: room dissolved */
        for (handle *m = g_handles; m; m = m->next) {
            if (m == h || m->room != h->room) continue;
            post(m, 0, 22, &out, sizeof out, m->clientId);
        }
        for (handle *m = g_handles; m; m = m->next) {
            if (m != h && m->room == h->room) leave_room(m, 2, 0);
        }
    }
    pthread_mutex_unlock(&g_lock);
}

void ez_meeting_setScaleType(int64_t id, int clientId, int scaleType) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) hlog(h, "ez_meeting_setScaleType client %d type %d", clientId, scaleType);
    pthread_mutex_unlock(&g_lock);
}

const char *ez_meeting_get_statistics(int64_t id) {
    const char *s = "{}";
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) {
        sbuf b = { 0 };
        json_statistics(&b, h);
        if (b.s) { free(h->statsBuf); h->statsBuf = b.s; s = b.s; }
        hlog(h, "ez_meeting_get_statistics");
    }
    pthread_mutex_unlock(&g_lock);
    return s;
}

void ez_meeting_enableAudioVolumeEvaluation(int64_t id, int interval) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { h->volumeInterval = interval; hlog(h, "ez_meeting_enableAudioVolumeEvaluation %d", interval); }
    pthread_mutex_unlock(&g_lock);
}

void ez_meeting_setPCMCallback(int64_t id, PCMCallback cb) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) {
        h->pcm = cb;
        h->pcmRate = 0;
        hlog(h, "ez_meeting_setPCMCallback %s", cb ? "set" : "cleared");
    }
    pthread_mutex_unlock(&g_lock);
}

void ez_set_play_agc_enable(int64_t id, int enable) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { h->playAgc = enable; hlog(h, "ez_set_play_agc_enable %d", enable); }
    pthread_mutex_unlock(&g_lock);
}

void ez_set_play_anr_enable(int64_t id, int enable) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { h->playAnr = enable; hlog(h, "ez_set_play_anr_enable %d", enable); }
    pthread_mutex_unlock(&g_lock);
}

void ez_meeting_setDisplayCallback(int64_t id, DisplayCallback cb) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { h->disp = cb; hlog(h, "ez_meeting_setDisplayCallback %s", cb ? "set" : "cleared"); }
    pthread_mutex_unlock(&g_lock);
}

int ez_meeting_get_decode_engine(int64_t id, int clientId) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    view *v = h ? get_view(h, clientId, 0) : NULL;
    int engine = v ? v->hardDecode : g_hardDecode;
    pthread_mutex_unlock(&g_lock);
    return engine;
}

void ez_meeting_check_hard_condition(int recheck) {
    pthread_mutex_lock(&g_lock);
    glog("ez_meeting_check_hard_condition %d", recheck);
    pthread_mutex_unlock(&g_lock);
}

void ez_meeting_enable_room_sound(int64_t id, int enable) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { h->roomSound = enable; hlog(h, "ez_meeting_enable_room_sound %d", enable); }
    pthread_mutex_unlock(&g_lock);
}

int64_t ez_talk_create(EZ_TALK_PARAM *param, MsgCallback cb, LogCallback logCb) {
    if (!param) return 0;
    pthread_mutex_lock(&g_lock);
    handle *h = new_handle(K_TALK, cb, logCb);
    if (h) {
        h->talk = *param;
        hlog(h, "ez_talk_create role %d room %d reason %d", param->m_iCltRole, param->m_iRoomId,
             param->m_iReason);
    }
    pthread_mutex_unlock(&g_lock);
    return h ? h->id : 0;
}

int ez_talk_start(int64_t id) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    int rc = -1;
    if (h && h->kind == K_TALK) {
        rc = 0;
        int reason = h->talk.m_iReason;
        if (reason == 101 || reason == 102) {
            /* a listener that refuses or does not answer: the room hears of it, nobody joins */
            room *r = find_room(h->talk.m_iRoomId);
            hlog(h, "ez_talk_start answers room %d with reason %d", h->talk.m_iRoomId, reason);
            for (handle *m = g_handles; r && m; m = m->next) {
                if (m->room == r) post(m, 1, reason == 101 ? 50009 : 50023, NULL, 0, h->talk.m_iClientId);
            }
        } else if (!h->room) {
            room *r = h->talk.m_iRoomId ? find_room(h->talk.m_iRoomId) : NULL;
            if (!r) r = new_room(h->talk.m_iRoomId, 0);
            if (r) {
                enter_room(h, r, h->talk.m_iClientId);
                hlog(h, "ez_talk_start room %d client %d", r->id, h->clientId);
                post(h, 0, 3, NULL, 0, h->clientId);
                post(h, 0, 1, NULL, 0, h->clientId);
                announce_join(h);
            } else {
                rc = -1;
            }
        }
    }
    pthread_mutex_unlock(&g_lock);
    return rc;
}

void ez_talk_stop(int64_t id, int reason) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { hlog(h, "ez_talk_stop %d", reason); leave_room(h, reason, 1); }
    pthread_mutex_unlock(&g_lock);
}

void ez_talk_destroy(int64_t id) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { hlog(h, "ez_talk_destroy"); destroy(h); }
    pthread_mutex_unlock(&g_lock);
}

void ez_talk_setLogPrintEnable(int enable) {
    pthread_mutex_lock(&g_lock);
    g_logOn = enable != 0;
    glog("ez_talk_setLogPrintEnable %d", enable);
    pthread_mutex_unlock(&g_lock);
}

BavClientEZTalkStatusParam ez_talk_getStatusParam(int64_t id) {
    BavClientEZTalkStatusParam p = { 0 };
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) p.iRoomId = h->room ? h->room->id : h->lastRoomId;
    pthread_mutex_unlock(&g_lock);
    return p;
}

void ez_talk_setSoundMode(int64_t id, int streamType, int soundMode) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) {
        h->streamType = streamType;
        h->soundMode = soundMode;
        hlog(h, "ez_talk_setSoundMode stream %d mode %d", streamType, soundMode);
    }
    pthread_mutex_unlock(&g_lock);
}

int ez_talk_setDisplayRegion(int64_t id, int left, int top, int right, int bottom, int clientId, int regionId) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) hlog(h, "ez_talk_setDisplayRegion client %d region %d (%d,%d,%d,%d)", clientId, regionId,
                left, top, right, bottom);
    pthread_mutex_unlock(&g_lock);
    return h ? 0 : -1;
}

float ez_get_last_scale(int64_t id, int clientId, int regionId) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    view *v = h ? get_view(h, clientId, 0) : NULL;
    float s = v ? v->scale : 1.0f;
    pthread_mutex_unlock(&g_lock);
    return s;
}

int ez_talk_zoom_move(int64_t id, int clientId, int regionId, float x, float y, int w, int hgt) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) hlog(h, "ez_talk_zoom_move client %d region %d", clientId, regionId);
    pthread_mutex_unlock(&g_lock);
    return h ? 0 : -1;
}

int ez_talk_zoom_scale(int64_t id, int clientId, int regionId, float scale, float x, float y, int w, int hgt) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    view *v = h ? get_view(h, clientId, 1) : NULL;
    if (v) {
        v->scale = scale;
        hlog(h, "ez_talk_zoom_scale client %d region %d scale %.2f", clientId, regionId, scale);
    }
    pthread_mutex_unlock(&g_lock);
    return v ? 0 : -1;
}

void ez_talk_setHardDecode(int enable) {
    pthread_mutex_lock(&g_lock);
    g_hardDecode = enable;
    glog("ez_talk_setHardDecode %d", enable);
    pthread_mutex_unlock(&g_lock);
}

void ez_talk_setHardDecodeForPlayer(int64_t id, int clientId, int enable) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    view *v = h ? get_view(h, clientId, 1) : NULL;
    if (v) { v->hardDecode = enable; hlog(h, "ez_talk_setHardDecodeForPlayer client %d %d", clientId, enable); }
    pthread_mutex_unlock(&g_lock);
}

void ez_talk_mute(int64_t id, int mute, int clientId) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { h->muted = mute; hlog(h, "ez_talk_mute %d client %d", mute, clientId); }
    pthread_mutex_unlock(&g_lock);
}

void ez_talk_refreshWindow(int64_t id, int clientId) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) hlog(h, "ez_talk_refreshWindow client %d", clientId);
    pthread_mutex_unlock(&g_lock);
}

/* type 1: start sharing, 0: stop, 3: make the others stop theirs */
void ez_talk_shareScreen(int64_t id, const char *name, int type) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) {
        hlog(h, "ez_talk_shareScreen %s type %d", name ? name : "", type);
        BavClientScreenShare answer = { (char) type, 1 };
        if (type == 1 || type == 0) {
            post(h, 0, 17, &answer, sizeof answer, h->clientId);
            if (h->shareOn != type) { h->shareOn = type; tell_others_available(h, 13, type); }
        } else if (type == 3 && h->room) {
            for (handle *m = g_handles; m; m = m->next) {
                if (m == h || m->room != h->room || !m->shareOn) continue;
                post(m, 0, 17, &answer, sizeof answer, m->clientId);
                m->shareOn = 0;
                tell_others_available(m, 13, 0);
            }
        }
    }
    pthread_mutex_unlock(&g_lock);
}

void ez_set_bavLogLevel(int level) {
    pthread_mutex_lock(&g_lock);
    g_logLevel = level;
    glog("ez_set_bavLogLevel %d", level);
    pthread_mutex_unlock(&g_lock);
}

void ez_set_qualityInterval(int ms) {
    pthread_mutex_lock(&g_lock);
    g_qualityInterval = ms;
    glog("ez_set_qualityInterval %d", ms);
    pthread_mutex_unlock(&g_lock);
}

int ez_p2p_start(int64_t id, StructureRtcP2PParam *param) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h && param) {
        h->p2pParam = *param;
        h->p2p = 1;
        /* a window set before this start stands for the peer; a P2P handle has no other view */
        if (h->views && !get_view(h, ANY_CLIENT, 0)) h->views->uid = ANY_CLIENT;
        for (view **v = &h->views; *v;) {
            if ((*v)->uid == ANY_CLIENT) { v = &(*v)->next; continue; }
            view *gone = *v;
            *v = gone->next;
            free(gone);
        }
        hlog(h, "ez_p2p_start room %d client %d", param->m_iRoomId, param->m_uClientId);
    }
    pthread_mutex_unlock(&g_lock);
    return h && param ? 0 : -1;
}

int ez_p2p_stop(int64_t id, int reason) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { hlog(h, "ez_p2p_stop %d", reason); leave_room(h, reason, 1); }
    pthread_mutex_unlock(&g_lock);
    return h ? 0 : -1;
}

int ez_p2p_set_local_ip(int64_t id, const char *ip) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) { copy_str(h->localIp, 46, ip ? ip : ""); hlog(h, "ez_p2p_set_local_ip %s", h->localIp); }
    pthread_mutex_unlock(&g_lock);
    return h ? 0 : -1;
}

/* The punch info names the handle, so that the peer's engine (this one) can find it. */
int ez_p2p_getPunchInfo(int64_t id, int role, unsigned char *buf, int *len) {
    if (!buf || !len) return -1;
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    int rc = -1;
    if (h) {
        char info[160];
        int n = snprintf(info, sizeof info, "EZP2P;handle=%lld;role=%d;ip=%s;room=%d;client=%d",
                         (long long) h->id, role, h->localIp, h->p2pParam.m_iRoomId,
                         h->p2pParam.m_uClientId);
        if (n < *len) {
            memcpy(buf, info, n + 1);
            rc = 0;
        }
        *len = n;
        hlog(h, "ez_p2p_getPunchInfo role %d: %s", role, info);
    }
    pthread_mutex_unlock(&g_lock);
    return rc;
}

int ez_p2p_setPeerConnectInfo(int64_t id, const char *data, int len) {
    char info[160];
    if (!data || len <= 0) return -1;
    copy_str(info, len < (int) sizeof info ? len + 1 : sizeof info, data);
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    int rc = -1;
    const char *p = strstr(info, "handle=");
    handle *peer = (!strncmp(info, "EZP2P;", 6) && p) ? find(strtoll(p + 7, NULL, 10)) : NULL;
    if (h) hlog(h, "ez_p2p_setPeerConnectInfo %s", info);
    if (h && peer && peer != h) {
        rc = 0;
        if (!(h->room && h->room == peer->room)) {
            leave_room(h, 0, 1);
            leave_room(peer, 0, 1);
            h->p2p = peer->p2p = 1;
            h->entered = peer->entered = 0;
            room *r = new_room(h->p2pParam.m_iRoomId ? h->p2pParam.m_iRoomId
                               : peer->p2pParam.m_iRoomId, 1);
            if (r) {
                enter_room(h, r, h->p2pParam.m_uClientId);
                enter_room(peer, r, peer->p2pParam.m_uClientId);
                BavClientJoinInfo a, b;
                fill_join(h, &a);
                fill_join(peer, &b);
                post(h, 0, 4, &b, sizeof b, peer->clientId);
                post(peer, 0, 4, &a, sizeof a, h->clientId);
                post(h, 0, 1, NULL, 0, h->clientId);
                post(peer, 0, 1, NULL, 0, peer->clientId);
                view *v = get_view(h, ANY_CLIENT, 0);
                if (v) request_key_frames(h, v, wanted_mask(v), NULL);
                v = get_view(peer, ANY_CLIENT, 0);
                if (v) request_key_frames(peer, v, wanted_mask(v), NULL);
            } else {
                rc = -1;
            }
        }
    }
    pthread_mutex_unlock(&g_lock);
    return rc;
}

int initPlayerSDKLog(int level) {
    pthread_mutex_lock(&g_lock);
    glog("initPlayerSDKLog %d", level);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* type 1: summary of what this handle receives from the "clientId" of the request JSON;
 * type 2: the same for every sender it receives from */
int ez_get_bav_TransApi(int64_t id, int type, const char *in, char **out, int *outLen) {
    if (!out || !outLen) return -1;
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    sbuf b = { 0 };
    if (h && type == 1 && in) {
        const char *p = strstr(in, "\"clientId\"");
        p = p ? strchr(p, ':') : NULL;
        view *v = p ? get_view(h, (int) strtol(p + 1, NULL, 10), 0) : NULL;
        if (v) {
            sb(&b, "{\"code\":0,");
            json_recv_fields(&b, v, v->camSel);
            sb(&b, "}");
        }
    } else if (h && type == 2) {
        sb(&b, "{\"code\":0,\"list\":[");
        int first = 1;
        for (view *v = h->views; v; v = v->next) {
            int video = v->recv[I_BIG].frames || v->recv[I_MIN].frames || v->recv[I_SHARE].frames;
            if (!video && !v->recv[I_AUDIO].frames) continue;
            sb(&b, first ? "{" : ",{");
            first = 0;
            json_recv_fields(&b, v, video ? v->camSel : S_AUDIO);
            sb(&b, "}");
        }
        sb(&b, "]}");
    }
    if (h) hlog(h, "ez_get_bav_TransApi type %d", type);
    pthread_mutex_unlock(&g_lock);
    if (!b.s) return -1;
    *out = b.s;
    *outLen = (int) b.n;
    return 0;
}

void ez_free_bav_TransBuf(int64_t id, char *buf) {
    free(buf);
}

/* ================================ JNI: NativeAPI ================================ */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_oblatix_videotalk_NativeAPI_##name

/* copies data[off, off+len) out of the Java array, or returns NULL */
static unsigned char *java_bytes(JNIEnv *env, jbyteArray data, jint off, jint len) {
    if (!data || off < 0 || len <= 0 || off > (*env)->GetArrayLength(env, data) - len) return NULL;
    unsigned char *buf = malloc(len);
    if (buf) (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *) buf);
    return buf;
}

JNI(void, initSDK)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    glog("initSDK");
    pthread_mutex_unlock(&g_lock);
}

JNI(void, setSDKVersion)(JNIEnv *env, jclass cls, jint version) {
    pthread_mutex_lock(&g_lock);
    g_sdkVersion = version;
    glog("setSDKVersion %d", version);
    pthread_mutex_unlock(&g_lock);
}

JNI(void, inputData)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint off, jint len, jint channel, jlong pts) {
    unsigned char *buf = java_bytes(env, data, off, len);
    if (!buf) return;
    if (channel == CH_AUDIO) audio_in(h, buf, len); else video_in(h, buf, len, channel, 4);
    free(buf);
}

JNI(void, inputAudioData)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint off, jint len,
                          jint channel, jlong pts, jint db, jint codec) {
    unsigned char *buf = java_bytes(env, data, off, len);
    if (!buf) return;
    audio_in(h, buf, len);
    free(buf);
}

JNI(void, inputVideoData)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint off, jint len,
                          jint channel, jlong pts, jint rotate, jint codec) {
    unsigned char *buf = java_bytes(env, data, off, len);
    if (!buf) return;
    video_in(h, buf, len, channel, codec);
    free(buf);
}

/* A window for a client's video: stream <= 0 means every stream of that client, client -1 any
 * client; a P2P handle's window is for its peer, whatever id it names. */
static int set_window(jlong id, int on, int clientId, int stream, int ex) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    view *v = h ? get_view(h, h->p2p ? ANY_CLIENT : clientId, 1) : NULL;
    if (v) {
        int before = wanted_mask(v);
        if (ex || stream <= 0 || (stream & (S_BIG | S_MIN))) {
            v->camWindow = on;
            if (!ex && stream > 0) v->camSel = (stream & S_BIG) ? S_BIG : S_MIN;
        }
        if (!ex && (stream <= 0 || (stream & S_SHARE))) v->shareWindow = on;
        hlog(h, "setDisplay%s client %d stream %d %s", ex ? "Ex" : "", clientId, stream,
             on ? "set" : "cleared");
        after_view_change(h, v, before);
    }
    pthread_mutex_unlock(&g_lock);
    return v ? 0 : -1;
}

JNI(jint, setDisplay)(JNIEnv *env, jclass cls, jlong h, jobject surface, jint clientId, jint stream) {
    return set_window(h, surface != NULL, clientId, stream, 0);
}

JNI(jint, setDisplayEx)(JNIEnv *env, jclass cls, jlong h, jobject surface, jint clientId, jint trackId,
                        jint regionId) {
    return set_window(h, surface != NULL, clientId, trackId, 1);
}

JNI(jint, sendTransferData)(JNIEnv *env, jclass cls, jlong id, jbyteArray data, jint len) {
    unsigned char *buf = java_bytes(env, data, 0, len);
    if (!buf) return -1;
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    int rc = h && h->room ? 0 : -1;
    if (rc == 0) {
        hlog(h, "sendTransferData %d bytes", len);
        for (handle *m = g_handles; m; m = m->next) {
            if (m != h && m->room == h->room) post(m, 0, 6, buf, len, h->clientId);
        }
    }
    pthread_mutex_unlock(&g_lock);
    free(buf);
    return rc;
}

/* The level in dB of the PCM's RMS (16-bit samples): 0 for silence, about 90 at full scale. */
JNI(jint, getAudioLevel)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint len) {
    unsigned char *buf = java_bytes(env, data, 0, len & ~1);
    if (!buf) return 0;
    double sum = 0;
    int n = len / 2;
    for (int i = 0; i < n; i++) {
        double s = (short) (buf[2 * i] | (buf[2 * i + 1] << 8));
        sum += s * s;
    }
    free(buf);
    double power = sum / n, t = 1.0;
    int db = 0;
    while (db < 100 && t * 1.2589254117941673 <= power) { t *= 1.2589254117941673; db++; }
    return db;
}

JNI(jint, sendCustomMsg)(JNIEnv *env, jclass cls, jlong id, jbyteArray data, jint len) {
    if (len > 1024) return -1;
    unsigned char *buf = java_bytes(env, data, 0, len);
    if (!buf) return -1;
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    int rc = h && h->room ? 0 : -1;
    if (rc == 0) {
        BavClientSBavCustomMsg msg;
        memset(&msg, 0, sizeof msg);
        msg.uClientId = h->clientId;
        memcpy(msg.szMsg, buf, len);
        msg.uMsgSize = len;
        hlog(h, "sendCustomMsg %d bytes", len);
        for (handle *m = g_handles; m; m = m->next) {
            if (m != h && m->room == h->room) post(m, 0, 29, &msg, sizeof msg, h->clientId);
        }
    }
    pthread_mutex_unlock(&g_lock);
    free(buf);
    return rc;
}

JNI(jint, subScribe)(JNIEnv *env, jclass cls, jlong id, jint clientId, jint mask, jint sub) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    view *v = h ? get_view(h, clientId, 1) : NULL;
    if (v) {
        int before = wanted_mask(v);
        if (mask & (S_BIG | S_MIN)) {
            v->camSub = sub != 0;
            if (sub) v->camSel = (mask & S_BIG) ? S_BIG : S_MIN;
        }
        if (mask & S_SHARE) v->shareSub = sub != 0;
        hlog(h, "subScribe client %d mask %d %d", clientId, mask, sub);
        after_view_change(h, v, before);
    }
    pthread_mutex_unlock(&g_lock);
    return v ? 0 : -1;
}

JNI(void, subScribeAudio)(JNIEnv *env, jclass cls, jlong id, jint clientId, jint sub) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    view *v = h ? get_view(h, clientId, 1) : NULL;
    if (v) { v->audioOff = !sub; hlog(h, "subScribeAudio client %d %d", clientId, sub); }
    pthread_mutex_unlock(&g_lock);
}

JNI(void, syncMuteStat)(JNIEnv *env, jclass cls, jlong id, jboolean mute) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    if (h) {
        hlog(h, "syncMuteStat %d", mute);
        if (h->audioOn != !mute) { h->audioOn = !mute; tell_others_available(h, 11, h->audioOn); }
    }
    pthread_mutex_unlock(&g_lock);
}

JNI(jint, setVideoTrackCount)(JNIEnv *env, jclass cls, jlong id, jint clientId, jint count) {
    pthread_mutex_lock(&g_lock);
    handle *h = find(id);
    view *v = h ? get_view(h, clientId, 1) : NULL;
    if (v) { v->trackCount = count; hlog(h, "setVideoTrackCount client %d %d", clientId, count); }
    pthread_mutex_unlock(&g_lock);
    return v ? 0 : -1;
}
