/*
 * Stand-in for the game's native engine (libAndroid_main.so), which can't be had here.
 * It implements every native method of com.evvorix.game.LodActivity plainly, and writes one
 * line naming each call that hands the engine something, with its arguments, to
 * android.util.Log under tag "LOD".
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) JNICALL Java_com_evvorix_game_LodActivity_##name

static void logLine(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "LOD");
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
}

static jobjectArray strings(JNIEnv *env, const char *a, const char *b)
{
	jobjectArray array = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, array, 0, (*env)->NewStringUTF(env, a));
	(*env)->SetObjectArrayElement(env, array, 1, (*env)->NewStringUTF(env, b));
	return array;
}

JNIEXPORT void FN(CleanNative)(JNIEnv *env, jobject self)
{
	logLine(env, "CleanNative()");
}

JNIEXPORT jboolean FN(init)(JNIEnv *env, jobject self, jint width, jint height)
{
	char line[64];
	snprintf(line, sizeof line, "init(%d, %d)", width, height);
	logLine(env, line);
	return JNI_TRUE;
}

JNIEXPORT jboolean FN(render)(JNIEnv *env, jobject self, jfloat deltaTime, jint width, jint height, jboolean force)
{
	char line[96];
	snprintf(line, sizeof line, "render(%g, %d, %d, %s)", deltaTime, width, height, force ? "true" : "false");
	logLine(env, line);
	return JNI_TRUE;
}

JNIEXPORT void FN(onSetSound)(JNIEnv *env, jobject self, jboolean enabled)
{
	logLine(env, enabled ? "onSetSound(true)" : "onSetSound(false)");
}

JNIEXPORT void FN(onResponseRequestPurchase)(JNIEnv *env, jobject self, jint action)
{
	char line[64];
	snprintf(line, sizeof line, "onResponseRequestPurchase(%d)", action);
	logLine(env, line);
}

JNIEXPORT void FN(pushCreateAccountRequest)(JNIEnv *env, jobject self, jstring id, jint type)
{
	char line[256];
	const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
	snprintf(line, sizeof line, "pushCreateAccountRequest(%s, %d)", chars, type);
	(*env)->ReleaseStringUTFChars(env, id, chars);
	logLine(env, line);
}

JNIEXPORT void FN(pushCreateAccountBtn)(JNIEnv *env, jobject self)
{
	logLine(env, "pushCreateAccountBtn()");
}

JNIEXPORT jboolean FN(multitouchEvent)(JNIEnv *env, jobject self, jint action, jint touchCount,
		jfloatArray coords, jint stride, jobject event)
{
	char line[160];
	jfloat record[8];
	(*env)->GetFloatArrayRegion(env, coords, 0, 8, record);
	snprintf(line, sizeof line, "multitouchEvent(%d, %g, %g, %g, %g)",
			action, record[0], record[1], record[2], record[7]);
	logLine(env, line);
	return JNI_TRUE;
}

JNIEXPORT jstring FN(GetFlurryEventName)(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "stage_clear");
}

JNIEXPORT jint FN(GetFlurryLogParamSize)(JNIEnv *env, jobject self)
{
	return 2;
}

JNIEXPORT jobjectArray FN(GetFlurryLogParam1)(JNIEnv *env, jobject self)
{
	return strings(env, "stage", "level");
}

JNIEXPORT jobjectArray FN(GetFlurryLogParam2)(JNIEnv *env, jobject self)
{
	return strings(env, "3", "12");
}

JNIEXPORT jstring FN(GetExpansionFileName)(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "main.1.com.evvorix.game.obb");
}
