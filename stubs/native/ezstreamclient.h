/*
 * Part of the stand-in for the vendor's native stream client (libEZStreamController +
 * libezstreamclient): the C interface of libezstreamclient (ezstreamclient.c), which
 * libEZStreamController (EZStreamController.c), the JNI layer of StreamCtrlNativeApi, calls. The two
 * libraries are built and loaded separately, so the JNI layer finds this interface at run time
 * through esc_get_api().
 */
#ifndef EZSTREAMCLIENT_H
#define EZSTREAMCLIENT_H

#include <stdint.h>

/* errorCode of a message */
#define ESC_OK 0
#define ESC_ERR_SEGMENT 1        /* no segment, a time not in yyyyMMddTHHmmssZ, or a segment that ends before it begins */
#define ESC_ERR_NO_ROUTE 2       /* every route to the device is inhibited */
#define ESC_ERR_TOKEN_INVALID 7  /* no stream token */
#define ESC_ERR_TOKEN_EXPIRED 8

/* msgType of a message: the request it answers */
#define ESC_MSG_START 1
#define ESC_MSG_SEEK 2

/* dataType of data */
#define ESC_DATA_HEADER 1  /* text "serial=S;channel=N;route=T;begin=B;end=E", first for each start or seek */
#define ESC_DATA_FRAME 2   /* 16 bytes, big-endian: int64 media time (ms since the epoch),
                              uint32 sequence number since the start or seek, int32 rate */

#define ESC_FRAME_MS 40       /* media time per frame */
#define ESC_MAX_SEGMENTS 16
#define ESC_TIME_LEN 32       /* room for a time string */

typedef void (*esc_data_fn)(void *user, int dataType, const unsigned char *data, int size);
typedef void (*esc_msg_fn)(void *user, int msgType, int errorCode);
typedef void (*esc_free_fn)(void *user);

typedef struct {
    /* a client id, 0 on failure */
    int64_t (*create)(const char *serial, int channel, const char *server, int port, int inhibit, int need_proxy);
    int (*destroy)(int64_t id);
    /* messages and data wait until a callback is set; on_free(user) runs when it is replaced or destroyed */
    int (*set_callback)(int64_t id, esc_data_fn on_data, esc_msg_fn on_msg, esc_free_fn on_free, void *user);
    int (*start_playback)(int64_t id, const char *const *begins, const char *const *ends, int n);
    int (*stop_playback)(int64_t id);
    int (*seek)(int64_t id, const char *const *begins, const char *const *ends, int n);
    int (*set_rate)(int64_t id, int rate, const char *current_time);
    int (*client_type)(int64_t id);
} esc_api;

const esc_api *esc_get_api(void);

#endif
