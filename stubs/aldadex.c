/*
 * Stand-in for the native VPN core libaldadex, which cannot be had here. It exports the
 * functions of AldadexLib and keeps the core's state in memory behind one mutex: no server and no
 * packets. Every answer is computed from its inputs: the server config is derived from the
 * username, and the stats count the bytes that each login sends and receives.
 * The Maven build compiles it into target/native/libaldadex.so for JNA (jna.library.path).
 */
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* 0 not connected, 2 logged in, 3 tunnel running */
enum { ST_NONE = 0, ST_LOGGED_IN = 2, ST_RUNNING = 3 };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int inited, state, auto_reconnect = 1, lost_session;
static char *server, *listen_addr, *iface, *user, *pass, *config, *last_error;
static int if_index = -1, mtu, tun_fd = -1, core_fd = -1;
static int64_t rx_bytes, tx_bytes;

static void set_str(char **slot, const char *v) {
    free(*slot);
    *slot = v ? strdup(v) : NULL;
}

static int fail(int rc, const char *fmt, ...) {
    char buf[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    set_str(&last_error, buf);
    return rc;
}

static int ok(void) {
    set_str(&last_error, NULL);
    return 0;
}

/* The session: a config whose vip and dns come from the username (FNV-1a), counted as traffic. */
static void do_login(void) {
    uint32_t h = 2166136261u;
    for (const char *p = user; *p; p++) h = (h ^ (unsigned char) *p) * 16777619u;
    unsigned a = (h >> 16) & 255, b = (h >> 8) & 255, c = 2 + h % 253;
    char buf[160];
    snprintf(buf, sizeof buf, "{\"vip\":\"10.%u.%u.%u\",\"mtu\":%d,\"dns\":[\"10.%u.%u.1\"]}", a, b, c, mtu, a, b);
    set_str(&config, buf);
    tx_bytes += strlen(user) + strlen(pass);
    rx_bytes += strlen(config);
    state = ST_LOGGED_IN;
}

static void close_core_fd(void) {
    if (core_fd >= 0) close(core_fd);
    core_fd = -1;
}

int ALDADEXGetState(void) {
    pthread_mutex_lock(&mu);
    int s = state;
    pthread_mutex_unlock(&mu);
    return s;
}

int ALDADEXInit(const char *serverAddr, const char *listenAddr, const char *interfaceName, int isMobile) {
    (void) isMobile;
    pthread_mutex_lock(&mu);
    int rc;
    if (!serverAddr || !*serverAddr) {
        rc = fail(-1, "init: empty server address");
    } else {
        set_str(&server, serverAddr);
        set_str(&listen_addr, listenAddr);
        set_str(&iface, interfaceName ? interfaceName : "");
        inited = 1;
        close_core_fd();
        set_str(&config, NULL);
        state = ST_NONE;
        lost_session = 0;
        rc = ok();
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

void ALDADEXSetAutoReconnect(int enabled) {
    pthread_mutex_lock(&mu);
    auto_reconnect = enabled;
    pthread_mutex_unlock(&mu);
}

int ALDADEXLogin(const char *username, const char *password, int mtuValue) {
    pthread_mutex_lock(&mu);
    int rc;
    if (!inited) {
        rc = fail(-2, "login: core not initialised");
    } else if (!username || !*username || !password || !*password) {
        rc = fail(-3, "login: empty username or password");
    } else if (!iface || !*iface) {
        rc = fail(-4, "login: no network interface");
    } else {
        set_str(&user, username);
        set_str(&pass, password);
        mtu = mtuValue;
        lost_session = 0;
        do_login();
        rc = ok();
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

char *ALDADEXGetSrvConfig(void) {
    pthread_mutex_lock(&mu);
    char *c = config ? strdup(config) : NULL;
    pthread_mutex_unlock(&mu);
    return c;
}

char *ALDADEXGetLastError(void) {
    pthread_mutex_lock(&mu);
    char *e = last_error ? strdup(last_error) : NULL;
    pthread_mutex_unlock(&mu);
    return e;
}

void ALDADEXFreeString(char *s) {
    free(s);
}

void ALDADEXSetTunFd(int fd) {
    pthread_mutex_lock(&mu);
    tun_fd = fd;
    pthread_mutex_unlock(&mu);
}

int ALDADEXStart(void) {
    pthread_mutex_lock(&mu);
    int rc;
    if (state < ST_LOGGED_IN) {
        rc = fail(-5, "start: not logged in");
    } else if (tun_fd < 0) {
        rc = fail(-6, "start: no tun fd");
    } else {
        int fd = dup(tun_fd);
        if (fd < 0) {
            rc = fail(-7, "start: cannot dup tun fd %d", tun_fd);
        } else {
            close_core_fd();
            core_fd = fd;
            state = ST_RUNNING;
            rc = ok();
        }
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

int ALDADEXStop(void) {
    pthread_mutex_lock(&mu);
    int rc;
    if (state != ST_RUNNING) {
        rc = fail(-8, "stop: tunnel not running");
    } else {
        close_core_fd();
        state = ST_LOGGED_IN;
        rc = ok();
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

int ALDADEXLogout(void) {
    pthread_mutex_lock(&mu);
    int rc;
    if (state < ST_LOGGED_IN) {
        rc = fail(-9, "logout: not logged in");
    } else {
        close_core_fd();
        set_str(&config, NULL);
        state = ST_NONE;
        rc = ok();
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

void ALDADEXUpdateInterface(const char *name, int index) {
    pthread_mutex_lock(&mu);
    set_str(&iface, name ? name : "");
    if_index = index;
    if (!*iface) {
        if (state != ST_NONE) {
            set_str(&config, NULL);
            state = ST_NONE;
            lost_session = 1;
        }
    } else if (lost_session && auto_reconnect) {
        lost_session = 0;
        do_login();
        if (core_fd >= 0) state = ST_RUNNING;
    }
    pthread_mutex_unlock(&mu);
}

void ALDADEXReadStats(int64_t *rx, int64_t *tx) {
    pthread_mutex_lock(&mu);
    if (rx) *rx = rx_bytes;
    if (tx) *tx = tx_bytes;
    pthread_mutex_unlock(&mu);
}
