/*
 * Stand-in for the game's native engine (libVirtualFamilies2.so), which is not part of this
 * project. Every native method that VirtualFamilies2 declares logs its call and arguments through
 * android.util.Log under the tag "VF2Engine"; nativeSwrveAction answers false. Nothing else is
 * done.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define TAG "VF2Engine"
#define FN(name) Java_com_ralvazo_virtualfamilies2_VirtualFamilies2_##name

static void logcall(JNIEnv *env, const char *fmt, ...)
{
    char buf[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return;
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf ("null" for null) and returns buf. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define B(v) ((v) ? "true" : "false")
#define S(i, s) str(env, s, sb[i], sizeof sb[i])
#define STRS char sb[4][400]

JNIEXPORT void JNICALL FN(nativeRestorePurchase)(JNIEnv *env, jclass c, jstring id, jboolean sub)
{ STRS; logcall(env, "nativeRestorePurchase(%s, %s)", S(0, id), B(sub)); }

JNIEXPORT void JNICALL FN(nativeRestoreAchievement)(JNIEnv *env, jclass c, jstring id, jint magnitude, jint total)
{ STRS; logcall(env, "nativeRestoreAchievement(%s, %d, %d)", S(0, id), magnitude, total); }

JNIEXPORT void JNICALL FN(nativeOnSwrveResourcesLoaded)(JNIEnv *env, jclass c, jint a, jint b, jint d,
    jint e, jint f, jint g, jint h, jint i, jint j)
{ logcall(env, "nativeOnSwrveResourcesLoaded(%d, %d, %d, %d, %d, %d, %d, %d, %d)", a, b, d, e, f, g, h, i, j); }

JNIEXPORT jboolean JNICALL FN(nativeSwrveAction)(JNIEnv *env, jclass c, jstring action)
{ STRS; logcall(env, "nativeSwrveAction(%s)", S(0, action)); return JNI_FALSE; }

JNIEXPORT void JNICALL FN(nativeShutdown)(JNIEnv *env, jclass c)
{ logcall(env, "nativeShutdown()"); }

JNIEXPORT void JNICALL FN(nativeTriggerInterstitial)(JNIEnv *env, jclass c, jstring trigger)
{ STRS; logcall(env, "nativeTriggerInterstitial(%s)", S(0, trigger)); }

JNIEXPORT void JNICALL FN(nativeOnInterstitialEnd)(JNIEnv *env, jclass c, jboolean ok)
{ logcall(env, "nativeOnInterstitialEnd(%s)", B(ok)); }

JNIEXPORT void JNICALL FN(nativeOnVideoAdEnd)(JNIEnv *env, jclass c, jboolean ok)
{ logcall(env, "nativeOnVideoAdEnd(%s)", B(ok)); }

JNIEXPORT void JNICALL FN(nativeSetVideoAdReady)(JNIEnv *env, jclass c, jstring zone, jboolean ready)
{ STRS; logcall(env, "nativeSetVideoAdReady(%s, %s)", S(0, zone), B(ready)); }

JNIEXPORT void JNICALL FN(nativeSetRewardCoinsForVideoAd)(JNIEnv *env, jclass c, jint coins)
{ logcall(env, "nativeSetRewardCoinsForVideoAd(%d)", coins); }

JNIEXPORT void JNICALL FN(nativeSetProductDetails)(JNIEnv *env, jclass c, jstring id, jstring title,
    jstring description, jstring price)
{ STRS; logcall(env, "nativeSetProductDetails(%s, %s, %s, %s)", S(0, id), S(1, title), S(2, description), S(3, price)); }

JNIEXPORT void JNICALL FN(nativeFinishedUpdatingProductList)(JNIEnv *env, jclass c, jboolean ok)
{ logcall(env, "nativeFinishedUpdatingProductList(%s)", B(ok)); }

JNIEXPORT void JNICALL FN(nativeOnPurchaseComplete)(JNIEnv *env, jclass c, jstring sku, jboolean ok)
{ STRS; logcall(env, "nativeOnPurchaseComplete(%s, %s)", S(0, sku), B(ok)); }

/* The bytes are given as their count. */
JNIEXPORT void JNICALL FN(nativeFinishedHttpDownload)(JNIEnv *env, jclass c, jboolean ok, jbyteArray bytes,
    jlong callback, jlong context)
{
    long n = bytes == NULL ? -1 : (long)(*env)->GetArrayLength(env, bytes);
    logcall(env, "nativeFinishedHttpDownload(%s, %ld bytes, %lld, %lld)", B(ok), n, (long long)callback, (long long)context);
}

JNIEXPORT void JNICALL FN(nativeOnChar)(JNIEnv *env, jclass c, jchar ch)
{ logcall(env, "nativeOnChar(%d)", (int)ch); }

JNIEXPORT void JNICALL FN(nativeSetPinch)(JNIEnv *env, jclass c, jint x, jint y)
{ logcall(env, "nativeSetPinch(%d, %d)", x, y); }

JNIEXPORT void JNICALL FN(nativeInit)(JNIEnv *env, jclass c, jstring issuer, jstring path, jstring user,
    jstring email, jboolean debug)
{ STRS; logcall(env, "nativeInit(%s, %s, %s, %s, %s)", S(0, issuer), S(1, path), S(2, user), S(3, email), B(debug)); }

JNIEXPORT void JNICALL FN(nativeOnResume)(JNIEnv *env, jclass c, jboolean sessionStart)
{ logcall(env, "nativeOnResume(%s)", B(sessionStart)); }

JNIEXPORT void JNICALL FN(nativeOnPause)(JNIEnv *env, jclass c)
{ logcall(env, "nativeOnPause()"); }

JNIEXPORT void JNICALL FN(nativeRender)(JNIEnv *env, jclass c)
{ logcall(env, "nativeRender()"); }

JNIEXPORT void JNICALL FN(nativeOnSurfaceCreated)(JNIEnv *env, jclass c, jint w, jint h)
{ logcall(env, "nativeOnSurfaceCreated(%d, %d)", w, h); }

JNIEXPORT void JNICALL FN(nativeOnTouchDown)(JNIEnv *env, jclass c, jint x, jint y)
{ logcall(env, "nativeOnTouchDown(%d, %d)", x, y); }

JNIEXPORT void JNICALL FN(nativeOnTouchUp)(JNIEnv *env, jclass c, jint x, jint y)
{ logcall(env, "nativeOnTouchUp(%d, %d)", x, y); }

JNIEXPORT void JNICALL FN(nativeOnTouchCancel)(JNIEnv *env, jclass c, jint x, jint y)
{ logcall(env, "nativeOnTouchCancel(%d, %d)", x, y); }

JNIEXPORT void JNICALL FN(nativeOnTouchMove)(JNIEnv *env, jclass c, jint x, jint y)
{ logcall(env, "nativeOnTouchMove(%d, %d)", x, y); }

JNIEXPORT void JNICALL FN(nativeOnScale)(JNIEnv *env, jclass c, jfloat s)
{ logcall(env, "nativeOnScale(%.3f)", (double)s); }
