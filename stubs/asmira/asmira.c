/*
 * Stand-in for libasmira, the video server's client library (the maker's, not to be had).
 * It speaks the small wire format of the video server stand-in, stubs/server/stub/VideoServer.java:
 *   client -> server: u16 length + user name, u16 length + password (big endian)
 *   server -> client: a u8 type, then
 *     1 STATE    u8 AsmiraJNInterface.VideoServerState code
 *     2 FRAME    u16 width, u16 height, then the Y, U and V planes of a YUV420P frame
 *     3 PING
 *     4 LOCATION 6 floats: latitude, longitude, altitude, compass, declination, accuracy
 *     5 METEO    3 floats: temperature, atmospheric pressure, humidity
 * One client per process: a new connect ends the previous one. The client runs on a thread of
 * its own, attached to the JVM, and calls back the AsmiraJNInterface that connected it.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum { STATE_DISCONNECTED = 1, STATE_CONNECTED = 2 };
enum { MSG_STATE = 1, MSG_FRAME, MSG_PING, MSG_LOCATION, MSG_METEO };

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static int running, stopping, sock = -1;

struct client {
	jobject target;
	char host[256], port[8], user[256], password[256];
};

static int read_full(int fd, void *buf, size_t n) {
	for (size_t done = 0; done < n;) {
		ssize_t r = read(fd, (char *)buf + done, n - done);
		if (r <= 0) return -1;
		done += (size_t)r;
	}
	return 0;
}

static int read_u16(int fd, int *value) {
	uint8_t b[2];
	if (read_full(fd, b, 2)) return -1;
	*value = b[0] << 8 | b[1];
	return 0;
}

static int read_floats(int fd, float *values, int count) {
	uint8_t b[4];
	for (int i = 0; i < count; i++) {
		if (read_full(fd, b, 4)) return -1;
		uint32_t bits = (uint32_t)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
		memcpy(&values[i], &bits, 4);
	}
	return 0;
}

static int write_string(int fd, const char *s) {
	size_t n = strlen(s);
	uint8_t len[2] = { (uint8_t)(n >> 8), (uint8_t)n };
	return write(fd, len, 2) == 2 && write(fd, s, n) == (ssize_t)n ? 0 : -1;
}

static void call(JNIEnv *env, jobject target, const char *name, const char *sig, ...) {
	va_list args;
	va_start(args, sig);
	jclass cls = (*env)->GetObjectClass(env, target);
	jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->CallVoidMethodV(env, target, method, args);
	va_end(args);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, cls);
}

static int connect_to(const char *host, const char *port) {
	struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *found, *a;
	if (getaddrinfo(host, port, &hints, &found)) return -1;
	int fd = -1;
	for (a = found; a; a = a->ai_next) {
		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd < 0) continue;
		pthread_mutex_lock(&lock);
		sock = fd;
		pthread_mutex_unlock(&lock);
		if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(found);
	return fd;
}

/* Turns the server's messages into callbacks until the connection ends. */
static void receive(JNIEnv *env, jobject target, int fd) {
	uint8_t type, state;
	int width, height;
	float f[6];
	uint8_t *planes = NULL;
	while (read_full(fd, &type, 1) == 0) {
		if (type == MSG_STATE) {
			if (read_full(fd, &state, 1)) break;
			call(env, target, "onServerStateUpdate", "(B)V", (jbyte)state);
		} else if (type == MSG_FRAME) {
			if (read_u16(fd, &width) || read_u16(fd, &height)) break;
			size_t luma = (size_t)width * height, chroma = luma / 4;
			uint8_t *grown = realloc(planes, luma + 2 * chroma);
			if (!grown || read_full(fd, grown, luma + 2 * chroma)) { planes = grown ? grown : planes; break; }
			planes = grown;
			jobject y = (*env)->NewDirectByteBuffer(env, planes, (jlong)luma);
			jobject u = (*env)->NewDirectByteBuffer(env, planes + luma, (jlong)chroma);
			jobject v = (*env)->NewDirectByteBuffer(env, planes + luma + chroma, (jlong)chroma);
			call(env, target, "receiveFrameYUV420P", "(IILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)V",
			     (jint)width, (jint)height, y, u, v);
			(*env)->DeleteLocalRef(env, y);
			(*env)->DeleteLocalRef(env, u);
			(*env)->DeleteLocalRef(env, v);
		} else if (type == MSG_PING) {
			call(env, target, "onPing", "()V");
		} else if (type == MSG_LOCATION) {
			if (read_floats(fd, f, 6)) break;
			call(env, target, "onLocationUpdate", "(FFFFFF)V",
			     (double)f[0], (double)f[1], (double)f[2], (double)f[3], (double)f[4], (double)f[5]);
		} else if (type == MSG_METEO) {
			if (read_floats(fd, f, 3)) break;
			call(env, target, "onMeteoUpdate", "(FFF)V", (double)f[0], (double)f[1], (double)f[2]);
		} else {
			break;
		}
	}
	free(planes);
}

static void *client_main(void *arg) {
	struct client *c = arg;
	JNIEnv *env;
	(*vm)->AttachCurrentThread(vm, (void **)&env, NULL);

	int fd = connect_to(c->host, c->port);
	if (fd >= 0) {
		call(env, c->target, "onServerStateUpdate", "(B)V", (jbyte)STATE_CONNECTED);
		if (write_string(fd, c->user) == 0 && write_string(fd, c->password) == 0) {
			receive(env, c->target, fd);
		}
	}
	pthread_mutex_lock(&lock);
	int user_stopped = stopping;
	if (sock >= 0) close(sock);
	sock = -1;
	pthread_mutex_unlock(&lock);
	/* Only a connection that failed or that the server closed is reported. */
	if (!user_stopped) {
		call(env, c->target, "onServerStateUpdate", "(B)V", (jbyte)STATE_DISCONNECTED);
	}
	(*env)->DeleteGlobalRef(env, c->target);
	free(c);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* Ends the running client, if any, and waits for its thread. */
static jboolean stop_client(void) {
	if (!running) return JNI_FALSE;
	pthread_mutex_lock(&lock);
	stopping = 1;
	if (sock >= 0) shutdown(sock, SHUT_RDWR);
	pthread_mutex_unlock(&lock);
	pthread_join(thread, NULL);
	running = 0;
	return JNI_TRUE;
}

static void copy_string(JNIEnv *env, jstring s, char *to, size_t size) {
	const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(to, size, "%s", chars ? chars : "");
	if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL Java_galdeto_asmira_viewer_jni_AsmiraJNInterface_initJNI(JNIEnv *env, jobject self) {
	(*env)->GetJavaVM(env, &vm);
}

JNIEXPORT jboolean JNICALL Java_galdeto_asmira_viewer_jni_AsmiraJNInterface_connectVideoClient(
		JNIEnv *env, jobject self, jstring host, jshort port, jstring user, jstring password) {
	stop_client();
	struct client *c = calloc(1, sizeof *c);
	if (!c) return JNI_FALSE;
	copy_string(env, host, c->host, sizeof c->host);
	snprintf(c->port, sizeof c->port, "%u", (unsigned)(uint16_t)port);
	copy_string(env, user, c->user, sizeof c->user);
	copy_string(env, password, c->password, sizeof c->password);
	c->target = (*env)->NewGlobalRef(env, self);
	stopping = 0;
	if (pthread_create(&thread, NULL, client_main, c)) {
		(*env)->DeleteGlobalRef(env, c->target);
		free(c);
		return JNI_FALSE;
	}
	running = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_galdeto_asmira_viewer_jni_AsmiraJNInterface_disconnect(JNIEnv *env, jobject self) {
	return stop_client();
}
