/*
 * Stand-in for librt2, the game's native engine, which is not here. It implements each native
 * method that the Java code declares, logs every call but FuseOnDraw with its arguments through
 * android.util.Log under the tag "librt2", and draws nothing: FuseOnCreate fails when it can't
 * open its save file in the data path, and FuseOnDraw waits about a frame and returns 2, the
 * engine's quit, once BACK (key 4) went down.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define TAG "librt2"
#define KEY_BACK 4

static volatile int quit = 0;

static void logf_(JNIEnv *env, const char *fmt, ...)
{
	char buf[2048];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, TAG);
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* String.valueOf(o), copied into out. */
static const char *text(JNIEnv *env, jobject o, char *out, size_t n)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring s = (jstring)(*env)->CallStaticObjectMethod(env, string, valueOf, o);
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, n, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, string);
	return out;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnInit(JNIEnv *env, jclass c, jobject context, jobject sensor, jobject utils, jobject audio)
{
	char a[256], b[256], d[256], e[256];
	quit = 0;
	logf_(env, "FuseOnInit %s %s %s %s", text(env, context, a, sizeof a), text(env, sensor, b, sizeof b),
		text(env, utils, d, sizeof d), text(env, audio, e, sizeof e));
}

JNIEXPORT jboolean JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnCreate(JNIEnv *env, jclass c, jobject context, jstring appPath, jstring dataPath,
	jstring device, jstring version, jstring platform, jint width, jint height)
{
	char a[256], b[512], d[512], e[128], f[64], g[64];
	logf_(env, "FuseOnCreate %s %s %s %s %s %s %d %d", text(env, context, a, sizeof a), text(env, appPath, b, sizeof b),
		text(env, dataPath, d, sizeof d), text(env, device, e, sizeof e), text(env, version, f, sizeof f),
		text(env, platform, g, sizeof g), width, height);
	char save[600];
	snprintf(save, sizeof save, "%ssave", d);
	FILE *file = fopen(save, "a");
	if (file == NULL)
		return JNI_FALSE;
	fclose(file);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnDraw(JNIEnv *env, jclass c)
{
	usleep(16000);
	return quit ? 2 : 0;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnPause(JNIEnv *env, jclass c, jint lastPause)
{
	logf_(env, "FuseOnPause %d", lastPause);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnResume(JNIEnv *env, jclass c)
{
	logf_(env, "FuseOnResume");
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnLeave(JNIEnv *env, jclass c)
{
	logf_(env, "FuseOnLeave");
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnResize(JNIEnv *env, jclass c, jint width, jint height)
{
	logf_(env, "FuseOnResize %d %d", width, height);
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnInput(JNIEnv *env, jclass c, jint keyCode, jint state)
{
	logf_(env, "FuseOnInput %d %d", keyCode, state);
	if (keyCode == KEY_BACK && state == 1)
		quit = 1;
	return 0;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnEvent(JNIEnv *env, jclass c, jint type, jint x, jint y, jint doubleBuffered)
{
	logf_(env, "MainTask.FuseOnEvent %d %d %d %d", type, x, y, doubleBuffered);
}

JNIEXPORT jboolean JNICALL Java_com_lorvibex_fuse_MainTask_processTouchpadAsPointer(JNIEnv *env, jclass c, jint instance, jobject parent, jboolean check)
{
	char a[256];
	logf_(env, "processTouchpadAsPointer %d %s %d", instance, text(env, parent, a, sizeof a), check);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseAudio_FuseAudioUpdate(JNIEnv *env, jclass c, jobject audio)
{
	char a[256];
	logf_(env, "FuseAudioUpdate %s", text(env, audio, a, sizeof a));
}

/* A square wave around silence, for 8-bit unsigned and 16-bit signed samples alike. */
JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseAudio_FuseAudioMix(JNIEnv *env, jclass c, jobject buf, jint len)
{
	unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
	jlong n = (*env)->GetDirectBufferCapacity(env, buf);
	for (jlong k = 0; p != NULL && k < n; k++)
		p[k] = (k / 64) & 1 ? 0x40 : 0xC0;
	logf_(env, "FuseAudioMix %lld %d", (long long)n, len);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseSensor_FuseOnEvent(JNIEnv *env, jclass c, jint type, jint key, jint x, jint y)
{
	logf_(env, "FuseSensor.FuseOnEvent %d %d %d %d", type, key, x, y);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseTouch_FuseOnTouch(JNIEnv *env, jclass c, jint message, jint x, jint y, jint multiTouch)
{
	logf_(env, "FuseOnTouch %d %d %d %d", message, x, y, multiTouch);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseTouch_FuseOnEvent(JNIEnv *env, jclass c, jint type, jint x, jint y, jint doubleBuffered)
{
	logf_(env, "FuseTouch.FuseOnEvent %d %d %d %d", type, x, y, doubleBuffered);
}
