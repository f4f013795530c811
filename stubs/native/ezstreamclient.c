/*
 * Stand-in for the vendor's native stream client library (libezstreamclient): the client core that
 * libEZStreamController (the JNI layer of StreamCtrlNativeApi) drives through the interface in
 * ezstreamclient.h, plus the token store that the Open SDK stand-in's StreamTokenManager fills.
 *
 * A client picks a route to the device (the first of the client types 1 direct, 2 P2P, 4 relay
 * that iStreamInhibit does not mask; relay only with iNeedProxy and a stream server), then opens its
 * stream with the token in the store. Each token opens one stream: with no token the client reports
 * ESC_ERR_TOKEN_INVALID (7), with an expired one ESC_ERR_TOKEN_EXPIRED (8), and waits for a new token
 * (at most three times). Then each request (startPlayback, seek) is answered with a header and one
 * frame per 40 ms of media time of its segments, at the pace of the rate (rate 2: twice as fast),
 * a start with message 0 before them; a request with a bad segment is answered with
 * ESC_ERR_SEGMENT. After the last frame the client sends nothing until a seek or stop. Messages
 * and data come from the client's own thread.
 */
#define _GNU_SOURCE
#include "ezstreamclient.h"

#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_CLIENTS 64
#define MAX_TOKEN_ROUNDS 3

typedef struct {
    int64_t begin;
    int64_t end;
} segment_t;

typedef struct {
    int64_t id; /* 0: free slot */
    char serial[64];
    int channel;
    char server[64];
    int port;
    int inhibit;
    int need_proxy;
    int type; /* route of the last start, 0 before */

    pthread_mutex_t mu;    /* guards the fields below */
    pthread_cond_t cv;
    pthread_mutex_t cb_mu; /* held while a callback runs and while it is replaced */
    esc_data_fn on_data;
    esc_msg_fn on_msg;
    esc_free_fn on_free;
    void *user;

    int running;
    int stop; /* also read without mu: atomic */
    pthread_t thread;

    /* the request of the last start or seek, until the session takes it */
    int req_pending;
    int req_type;
    int req_err;
    int req_n;
    segment_t req_segs[ESC_MAX_SEGMENTS];
    char req_begin[ESC_TIME_LEN];
    char req_end[ESC_TIME_LEN];

    /* what the session plays */
    int nsegs;
    segment_t segs[ESC_MAX_SEGMENTS];
    int cur;
    int64_t pos;
    int rate;
} client_t;

static client_t g_clients[MAX_CLIENTS];
static pthread_mutex_t g_table_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_once_t g_init_once = PTHREAD_ONCE_INIT;
static int64_t g_next_id = 1;

static pthread_mutex_t g_token_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_token_cv = PTHREAD_COND_INITIALIZER;
static char *g_token;
static int64_t g_token_expire; /* ms since the epoch */
static unsigned long g_token_gen;

static void init_clients(void)
{
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    for (int i = 0; i < MAX_CLIENTS; i++) {
        pthread_mutex_init(&g_clients[i].mu, NULL);
        pthread_mutex_init(&g_clients[i].cb_mu, NULL);
        pthread_cond_init(&g_clients[i].cv, &attr);
    }
    pthread_condattr_destroy(&attr);
}

static int64_t now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int is_stopped(client_t *c)
{
    return __atomic_load_n(&c->stop, __ATOMIC_SEQ_CST);
}

static client_t *find(int64_t id)
{
    client_t *found = NULL;
    pthread_mutex_lock(&g_table_mu);
    for (int i = 0; id > 0 && i < MAX_CLIENTS && !found; i++) {
        if (g_clients[i].id == id) {
            found = &g_clients[i];
        }
    }
    pthread_mutex_unlock(&g_table_mu);
    return found;
}

/* "yyyyMMddTHHmmssZ" to ms since the epoch (read as UTC) */
static int parse_time(const char *s, int64_t *ms)
{
    struct tm tm;
    int n = 0;
    memset(&tm, 0, sizeof tm);
    if (s == NULL || strlen(s) != 16
        || sscanf(s, "%4d%2d%2dT%2d%2d%2dZ%n", &tm.tm_year, &tm.tm_mon, &tm.tm_mday,
                  &tm.tm_hour, &tm.tm_min, &tm.tm_sec, &n) != 6
        || n != 16 || tm.tm_mon < 1 || tm.tm_mon > 12 || tm.tm_mday < 1 || tm.tm_mday > 31
        || tm.tm_hour < 0 || tm.tm_hour > 23 || tm.tm_min < 0 || tm.tm_min > 59
        || tm.tm_sec < 0 || tm.tm_sec > 59) {
        return -1;
    }
    tm.tm_year -= 1900;
    tm.tm_mon -= 1;
    *ms = (int64_t) timegm(&tm) * 1000;
    return 0;
}

/* called with c->mu held */
static void set_request(client_t *c, int type, const char *const *begins, const char *const *ends, int n)
{
    c->req_pending = 1;
    c->req_type = type;
    c->req_err = n > 0 ? ESC_OK : ESC_ERR_SEGMENT;
    c->req_n = 0;
    for (int i = 0; i < n && c->req_err == ESC_OK; i++) {
        segment_t *s = &c->req_segs[c->req_n++];
        if (parse_time(begins[i], &s->begin) != 0 || parse_time(ends[i], &s->end) != 0 || s->end < s->begin) {
            c->req_err = ESC_ERR_SEGMENT;
        }
    }
    snprintf(c->req_begin, sizeof c->req_begin, "%s", n > 0 && begins[0] ? begins[0] : "");
    snprintf(c->req_end, sizeof c->req_end, "%s", n > 0 && ends[n - 1] ? ends[n - 1] : "");
}

static void report(client_t *c, int type, int code)
{
    pthread_mutex_lock(&c->cb_mu);
    if (c->on_msg) {
        c->on_msg(c->user, type, code);
    }
    pthread_mutex_unlock(&c->cb_mu);
}

static void deliver(client_t *c, int type, const unsigned char *data, int size)
{
    pthread_mutex_lock(&c->cb_mu);
    if (c->on_data) {
        c->on_data(c->user, type, data, size);
    }
    pthread_mutex_unlock(&c->cb_mu);
}

static int choose_route(const client_t *c)
{
    static const int types[] = {1, 2, 4};
    for (int i = 0; i < 3; i++) {
        if (types[i] == 4 && !(c->need_proxy && c->server[0])) {
            continue;
        }
        if (!(c->inhibit & types[i])) {
            return types[i];
        }
    }
    return 0;
}

/* takes the stored token for this stream; 0 when stopped or no good token came */
static int authorize(client_t *c)
{
    for (int round = 0;; round++) {
        int code = ESC_ERR_TOKEN_INVALID;
        pthread_mutex_lock(&g_token_mu);
        if (g_token != NULL) {
            int expired = g_token_expire <= now_ms();
            free(g_token);
            g_token = NULL;
            if (!expired) {
                pthread_mutex_unlock(&g_token_mu);
                return 1;
            }
            code = ESC_ERR_TOKEN_EXPIRED;
        }
        unsigned long gen = g_token_gen;
        pthread_mutex_unlock(&g_token_mu);
        if (round == MAX_TOKEN_ROUNDS) {
            return 0;
        }
        report(c, ESC_MSG_START, code);
        pthread_mutex_lock(&g_token_mu);
        while (g_token_gen == gen && !is_stopped(c)) {
            pthread_cond_wait(&g_token_cv, &g_token_mu);
        }
        pthread_mutex_unlock(&g_token_mu);
        if (is_stopped(c)) {
            return 0;
        }
    }
}

static void put_be(unsigned char *p, uint64_t v, int bytes)
{
    for (int i = bytes - 1; i >= 0; i--, v >>= 8) {
        p[i] = (unsigned char) v;
    }
}

static void *session(void *arg)
{
    client_t *c = arg;
    pthread_mutex_lock(&c->mu);
    while (!c->stop && c->on_msg == NULL) {
        pthread_cond_wait(&c->cv, &c->mu);
    }
    c->type = choose_route(c);
    int route = c->type;
    pthread_mutex_unlock(&c->mu);
    if (is_stopped(c)) {
        return NULL;
    }
    if (route == 0) {
        report(c, ESC_MSG_START, ESC_ERR_NO_ROUTE);
        return NULL;
    }
    if (!authorize(c)) {
        return NULL;
    }

    pthread_mutex_lock(&c->mu);
    while (!c->stop) {
        if (!c->req_pending) {
            pthread_cond_wait(&c->cv, &c->mu);
            continue;
        }
        int type = c->req_type;
        int err = c->req_err;
        char header[256];
        c->req_pending = 0;
        if (err == ESC_OK) {
            c->nsegs = c->req_n;
            memcpy(c->segs, c->req_segs, sizeof c->segs);
            c->cur = 0;
            c->pos = c->segs[0].begin;
        }
        snprintf(header, sizeof header, "serial=%s;channel=%d;route=%d;begin=%s;end=%s",
                 c->serial, c->channel, route, c->req_begin, c->req_end);
        pthread_mutex_unlock(&c->mu);
        /* a seek that succeeds is answered with the new position's data alone */
        if (type != ESC_MSG_SEEK || err != ESC_OK) {
            report(c, type, err);
        }
        if (err == ESC_OK) {
            deliver(c, ESC_DATA_HEADER, (const unsigned char *) header, (int) strlen(header));
        }
        pthread_mutex_lock(&c->mu);
        if (err != ESC_OK) {
            continue;
        }
        uint32_t seq = 0;
        while (!c->stop && !c->req_pending && c->cur < c->nsegs) {
            if (c->pos >= c->segs[c->cur].end) {
                if (++c->cur < c->nsegs) {
                    c->pos = c->segs[c->cur].begin;
                }
                continue;
            }
            unsigned char frame[16];
            put_be(frame, (uint64_t) c->pos, 8);
            put_be(frame + 8, seq++, 4);
            put_be(frame + 12, (uint32_t) c->rate, 4);
            c->pos += ESC_FRAME_MS;
            pthread_mutex_unlock(&c->mu);
            deliver(c, ESC_DATA_FRAME, frame, sizeof frame);
            pthread_mutex_lock(&c->mu);
            /* one frame's time at the current rate; a stop or seek ends the wait early */
            struct timespec until;
            clock_gettime(CLOCK_MONOTONIC, &until);
            long ns = until.tv_nsec + ESC_FRAME_MS * 1000000L / c->rate;
            until.tv_sec += ns / 1000000000L;
            until.tv_nsec = ns % 1000000000L;
            while (!c->stop && !c->req_pending
                   && pthread_cond_timedwait(&c->cv, &c->mu, &until) != ETIMEDOUT) {
            }
        }
    }
    pthread_mutex_unlock(&c->mu);
    return NULL;
}

static int64_t esc_create(const char *serial, int channel, const char *server, int port, int inhibit, int need_proxy)
{
    int64_t id = 0;
    pthread_once(&g_init_once, init_clients);
    if (serial == NULL || serial[0] == '\0') {
        return 0;
    }
    pthread_mutex_lock(&g_table_mu);
    for (int i = 0; i < MAX_CLIENTS && id == 0; i++) {
        client_t *c = &g_clients[i];
        if (c->id != 0) {
            continue;
        }
        pthread_mutex_lock(&c->mu);
        snprintf(c->serial, sizeof c->serial, "%s", serial);
        snprintf(c->server, sizeof c->server, "%s", server ? server : "");
        c->channel = channel;
        c->port = port;
        c->inhibit = inhibit;
        c->need_proxy = need_proxy;
        c->type = 0;
        c->running = 0;
        c->id = id = g_next_id++;
        pthread_mutex_unlock(&c->mu);
    }
    pthread_mutex_unlock(&g_table_mu);
    return id;
}

static int esc_stop_playback(int64_t id)
{
    client_t *c = find(id);
    if (c == NULL) {
        return -1;
    }
    pthread_mutex_lock(&c->mu);
    if (!c->running) {
        pthread_mutex_unlock(&c->mu);
        return 0;
    }
    __atomic_store_n(&c->stop, 1, __ATOMIC_SEQ_CST);
    pthread_cond_broadcast(&c->cv);
    pthread_t thread = c->thread;
    c->running = 0;
    pthread_mutex_unlock(&c->mu);
    pthread_mutex_lock(&g_token_mu);
    pthread_cond_broadcast(&g_token_cv);
    pthread_mutex_unlock(&g_token_mu);
    if (pthread_equal(thread, pthread_self())) {
        pthread_detach(thread);
    } else {
        pthread_join(thread, NULL);
    }
    return 0;
}

static int esc_destroy(int64_t id)
{
    client_t *c = find(id);
    if (c == NULL) {
        return -1;
    }
    esc_stop_playback(id);
    pthread_mutex_lock(&c->cb_mu);
    pthread_mutex_lock(&c->mu);
    esc_free_fn on_free = c->on_free;
    void *user = c->user;
    c->on_data = NULL;
    c->on_msg = NULL;
    c->on_free = NULL;
    c->user = NULL;
    pthread_mutex_unlock(&c->mu);
    pthread_mutex_unlock(&c->cb_mu);
    pthread_mutex_lock(&g_table_mu);
    c->id = 0;
    pthread_mutex_unlock(&g_table_mu);
    if (on_free) {
        on_free(user);
    }
    return 0;
}

static int esc_set_callback(int64_t id, esc_data_fn on_data, esc_msg_fn on_msg, esc_free_fn on_free, void *user)
{
    client_t *c = find(id);
    if (c == NULL) {
        return -1;
    }
    pthread_mutex_lock(&c->cb_mu);
    pthread_mutex_lock(&c->mu);
    esc_free_fn old_free = c->on_free;
    void *old_user = c->user;
    c->on_data = on_data;
    c->on_msg = on_msg;
    c->on_free = on_free;
    c->user = user;
    pthread_cond_broadcast(&c->cv);
    pthread_mutex_unlock(&c->mu);
    pthread_mutex_unlock(&c->cb_mu);
    if (old_free) {
        old_free(old_user);
    }
    return 0;
}

static int esc_start_playback(int64_t id, const char *const *begins, const char *const *ends, int n)
{
    client_t *c = find(id);
    if (c == NULL) {
        return -1;
    }
    esc_stop_playback(id);
    pthread_mutex_lock(&c->mu);
    set_request(c, ESC_MSG_START, begins, ends, n);
    c->rate = 1;
    c->nsegs = 0;
    __atomic_store_n(&c->stop, 0, __ATOMIC_SEQ_CST);
    c->running = pthread_create(&c->thread, NULL, session, c) == 0;
    int ret = c->running ? 0 : -1;
    pthread_mutex_unlock(&c->mu);
    return ret;
}

static int esc_seek(int64_t id, const char *const *begins, const char *const *ends, int n)
{
    client_t *c = find(id);
    if (c == NULL) {
        return -1;
    }
    pthread_mutex_lock(&c->mu);
    int ret = -1;
    if (c->running) {
        set_request(c, ESC_MSG_SEEK, begins, ends, n);
        pthread_cond_broadcast(&c->cv);
        ret = c->req_err;
    }
    pthread_mutex_unlock(&c->mu);
    return ret;
}

/* a parseable current_time inside the segments also moves the play position there */
static int esc_set_rate(int64_t id, int rate, const char *current_time)
{
    client_t *c = find(id);
    int64_t t;
    if (c == NULL || rate < 1) {
        return -1;
    }
    pthread_mutex_lock(&c->mu);
    int ret = -1;
    if (c->running) {
        c->rate = rate;
        for (int i = 0; current_time != NULL && parse_time(current_time, &t) == 0 && i < c->nsegs; i++) {
            if (c->segs[i].begin <= t && t <= c->segs[i].end) {
                c->cur = i;
                c->pos = t;
                break;
            }
        }
        ret = 0;
    }
    pthread_mutex_unlock(&c->mu);
    return ret;
}

static int esc_client_type(int64_t id)
{
    client_t *c = find(id);
    if (c == NULL) {
        return 0;
    }
    pthread_mutex_lock(&c->mu);
    int type = c->type;
    pthread_mutex_unlock(&c->mu);
    return type;
}

static const esc_api g_api = {
    esc_create, esc_destroy, esc_set_callback, esc_start_playback,
    esc_stop_playback, esc_seek, esc_set_rate, esc_client_type,
};

const esc_api *esc_get_api(void)
{
    pthread_once(&g_init_once, init_clients);
    return &g_api;
}

/* com.videogo.stream.StreamTokenManager.nativeSetToken: the token for the next stream */
JNIEXPORT void JNICALL
Java_com_videogo_stream_StreamTokenManager_nativeSetToken(JNIEnv *env, jclass cls, jstring token, jlong expire_time)
{
    const char *s = token ? (*env)->GetStringUTFChars(env, token, NULL) : NULL;
    pthread_mutex_lock(&g_token_mu);
    free(g_token);
    g_token = s && s[0] ? strdup(s) : NULL;
    g_token_expire = expire_time;
    g_token_gen++;
    pthread_cond_broadcast(&g_token_cv);
    pthread_mutex_unlock(&g_token_mu);
    if (s) {
        (*env)->ReleaseStringUTFChars(env, token, s);
    }
}
