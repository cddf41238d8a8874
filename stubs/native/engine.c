/* Stand-in for the app's native engine (libv4android_arm64-v8a.so): each native method prints its call to stderr and records it in standin.Calls. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* Boxes a primitive through cls.valueOf(sig). */
static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v)
{
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->CallStaticObjectMethodA(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig), &v);
}

/* Also hands the call to standin.Calls.record(name, args) so tests can see it. */
static void record(JNIEnv *env, const char *name, const char *types, va_list args)
{
    jclass calls = (*env)->FindClass(env, "standin/Calls");
    jmethodID method = calls ? (*env)->GetStaticMethodID(env, calls, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V") : NULL;
    if (method) {
        int n = 0;
        while (types[n])
            n++;
        jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
        for (int i = 0; i < n; i++) {
            jvalue v;
            jobject o;
            switch (types[i]) {
            case 'J': v.j = va_arg(args, jlong); o = box(env, "java/lang/Long", "(J)Ljava/lang/Long;", v); break;
            case 'I': v.i = va_arg(args, jint); o = box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", v); break;
            case 'Z': v.z = (jboolean) va_arg(args, int); o = box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v); break;
            case 'F': v.f = (jfloat) va_arg(args, double); o = box(env, "java/lang/Float", "(F)Ljava/lang/Float;", v); break;
            default: o = va_arg(args, jobject); break;
            }
            (*env)->SetObjectArrayElement(env, array, i, o);
        }
        (*env)->CallStaticVoidMethod(env, calls, method, (*env)->NewStringUTF(env, name), array);
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}

/* Prints "[engine] name(args)" on stderr and records the call; each char of types is one argument: J long, I int, Z boolean, F float, S String, O object. */
static void say(JNIEnv *env, const char *name, const char *types, ...)
{
    FILE *out = stderr;
    va_list args, copy;
    va_start(args, types);
    va_copy(copy, args);
    record(env, name, types, copy);
    va_end(copy);
    flockfile(out); /* one whole line even when engine calls come from several threads */
    fprintf(out, "[engine] %s(", name);
    for (const char *t = types; *t; t++) {
        if (t != types)
            fputs(", ", out);
        switch (*t) {
        case 'J': fprintf(out, "%lld", (long long) va_arg(args, jlong)); break;
        case 'I': fprintf(out, "%d", (int) va_arg(args, jint)); break;
        case 'Z': fputs(va_arg(args, int) ? "true" : "false", out); break;
        case 'F': fprintf(out, "%g", va_arg(args, double)); break;
        case 'S': {
            jstring s = va_arg(args, jstring);
            const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
            fprintf(out, chars ? "\"%s\"" : "null", chars);
            if (chars)
                (*env)->ReleaseStringUTFChars(env, s, chars);
            break;
        }
        default: fputs(va_arg(args, jobject) ? "<object>" : "null", out); break;
        }
    }
    fputs(")\n", out);
    fflush(out);
    funlockfile(out);
    va_end(args);
}

/* GrymMobileActivity.getInstance(), or NULL (with any pending exception cleared). */
static jobject activity(JNIEnv *env, const char *name)
{
    say(env, name, "");
    jobject result = NULL;
    jclass cls = (*env)->FindClass(env, "ru/selranex/dgismobile/GrymMobileActivity");
    jmethodID method = cls ? (*env)->GetStaticMethodID(env, cls, "getInstance", "()Lru/selranex/dgismobile/GrymMobileActivity;") : NULL;
    if (method)
        result = (*env)->CallStaticObjectMethod(env, cls, method);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        result = NULL;
    }
    return result;
}

#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_ru_selranex_##cls##_##name
#define GMA(name) FN(void, dgismobile_GrymMobileActivity, name)
#define THIS JNIEnv *env, jobject self
#define STATIC JNIEnv *env, jclass cls

GMA(externalOpenCommandReceived)(STATIC, jlong a) { say(env, "GrymMobileActivity.externalOpenCommandReceived", "J", a); }
GMA(nativeAndroidWebViewClosed)(STATIC, jlong a) { say(env, "GrymMobileActivity.nativeAndroidWebViewClosed", "J", a); }
GMA(nativePushTokenUpdated)(STATIC, jlong a) { say(env, "GrymMobileActivity.nativePushTokenUpdated", "J", a); }
GMA(nativeReferralChanged)(STATIC, jlong a) { say(env, "GrymMobileActivity.nativeReferralChanged", "J", a); }
GMA(nativeStartAutoUpdate)(STATIC, jlong a) { say(env, "GrymMobileActivity.nativeStartAutoUpdate", "J", a); }
GMA(nativeAuthenticationCancel)(STATIC, jint a) { say(env, "GrymMobileActivity.nativeAuthenticationCancel", "I", a); }
GMA(nativeAuthenticationError)(STATIC, jint a, jstring b) { say(env, "GrymMobileActivity.nativeAuthenticationError", "IS", a, b); }
GMA(nativeAuthenticationRestore)(STATIC, jint a, jstring b, jstring c, jstring d, jstring e, jstring f) { say(env, "GrymMobileActivity.nativeAuthenticationRestore", "ISSSSS", a, b, c, d, e, f); }
GMA(nativeAuthenticationSuccess)(STATIC, jint a, jstring b, jstring c, jstring d, jstring e, jstring f) { say(env, "GrymMobileActivity.nativeAuthenticationSuccess", "ISSSSS", a, b, c, d, e, f); }
GMA(nativeCheckNetworkState)(STATIC) { say(env, "GrymMobileActivity.nativeCheckNetworkState", ""); }
GMA(nativeStopApplication)(STATIC) { say(env, "GrymMobileActivity.nativeStopApplication", ""); }
GMA(nativeImageCaptureRecieved)(STATIC, jlong a, jstring b) { say(env, "GrymMobileActivity.nativeImageCaptureRecieved", "JS", a, b); }
GMA(nativeImageFilesRecieved)(STATIC, jlong a, jstring b) { say(env, "GrymMobileActivity.nativeImageFilesRecieved", "JS", a, b); }
GMA(nativeRecentImageFilesRecieved)(STATIC, jlong a, jstring b) { say(env, "GrymMobileActivity.nativeRecentImageFilesRecieved", "JS", a, b); }
GMA(nativePhoneRequestResult)(STATIC, jlong a, jstring b) { say(env, "GrymMobileActivity.nativePhoneRequestResult", "JS", a, b); }
GMA(nativeSmsCodeRetrieveResult)(STATIC, jlong a, jstring b) { say(env, "GrymMobileActivity.nativeSmsCodeRetrieveResult", "JS", a, b); }
GMA(nativeNotificationButtonCallback)(STATIC, jstring a) { say(env, "GrymMobileActivity.nativeNotificationButtonCallback", "S", a); }
FN(jstring, dgismobile_GrymMobileActivity, nativeOnSaveInstanceState)(STATIC, jlong a) { say(env, "GrymMobileActivity.nativeOnSaveInstanceState", "J", a); return NULL; }
GMA(nativePermissionRequestCallback)(STATIC, jlong a, jint b) { say(env, "GrymMobileActivity.nativePermissionRequestCallback", "JI", a, b); }
GMA(nativeTrimMemory)(STATIC, jlong a, jint b) { say(env, "GrymMobileActivity.nativeTrimMemory", "JI", a, b); }
GMA(nativeVoiceRecognitionResult)(STATIC, jlong a, jint b, jstring c) { say(env, "GrymMobileActivity.nativeVoiceRecognitionResult", "JIS", a, b, c); }
GMA(nativeWatchConnectionUpdate)(STATIC, jlong a, jstring b, jboolean c, jboolean d) { say(env, "GrymMobileActivity.nativeWatchConnectionUpdate", "JSZZ", a, b, c, d); }
GMA(nativeWindowInsetsChanged)(STATIC, jint a, jint b) { say(env, "GrymMobileActivity.nativeWindowInsetsChanged", "II", a, b); }

FN(void, dgismobile_MapSurfaceView, setActive)(STATIC, jboolean a) { say(env, "MapSurfaceView.setActive", "Z", a); }
FN(void, dgismobile_MapSurfaceView, setSurface)(STATIC, jobject a, jint b, jint c) { say(env, "MapSurfaceView.setSurface", "OII", a, b, c); }

FN(void, dgismobile_UpdateNotification, cancelCallback)(STATIC, jlong a) { say(env, "UpdateNotification.cancelCallback", "J", a); }
FN(void, dgismobile_UpdateNotification, clickCallback)(STATIC, jlong a) { say(env, "UpdateNotification.clickCallback", "J", a); }

/* 0 is UpdateService.EXIT_CODE_DONE. */
FN(jint, dgismobile_UpdateService, updaterMain)(STATIC, jobject a, jobject b, jstring c) { say(env, "UpdateService.updaterMain", "OOS", a, b, c); return 0; }
FN(void, dgismobile_UpdateService, updaterAbort)(STATIC) { say(env, "UpdateService.updaterAbort", ""); }
FN(void, dgismobile_UpdateService, shouldCheckNetworkState)(STATIC) { say(env, "UpdateService.shouldCheckNetworkState", ""); }

FN(void, dgismobile_WearConnection, nativeMapEnabledChanged)(STATIC) { say(env, "WearConnection.nativeMapEnabledChanged", ""); }
FN(void, dgismobile_WearConnection, nativeSetWatchAzimuth)(STATIC, jfloat a) { say(env, "WearConnection.nativeSetWatchAzimuth", "F", (double) a); }

FN(void, dgismobile_ThemeProvider, nativeDarkThemeEnabledChanged)(THIS, jlong a, jboolean b) { say(env, "ThemeProvider.nativeDarkThemeEnabledChanged", "JZ", a, b); }
FN(jobject, dgismobile_ThemeProvider, getActivity)(THIS) { return activity(env, "ThemeProvider.getActivity"); }

FN(void, webcanvas_WebCanvasManager, sendBssScreen)(THIS, jlong a, jstring b) { say(env, "WebCanvasManager.sendBssScreen", "JS", a, b); }
FN(void, webcanvas_WebCanvasManager, sendBssView)(THIS, jlong a, jstring b) { say(env, "WebCanvasManager.sendBssView", "JS", a, b); }
FN(void, webcanvas_WebCanvasManager, sendBssAction)(THIS, jlong a, jstring b) { say(env, "WebCanvasManager.sendBssAction", "JS", a, b); }
FN(void, webcanvas_WebCanvasManager, webCanvasClosed)(THIS, jlong a) { say(env, "WebCanvasManager.webCanvasClosed", "J", a); }
FN(jobject, webcanvas_WebCanvasManager, getActivity)(THIS) { return activity(env, "WebCanvasManager.getActivity"); }

FN(jobject, sberassistant_SberAssistantManager, getActivity)(THIS) { return activity(env, "SberAssistantManager.getActivity"); }
FN(void, sberassistant_SberAssistantManager, setShutterOpen)(THIS, jlong a, jboolean b) { say(env, "SberAssistantManager.setShutterOpen", "JZ", a, b); }
FN(void, sberassistant_SberAssistantManager, updateTokenCachedStatus)(THIS, jlong a, jboolean b) { say(env, "SberAssistantManager.updateTokenCachedStatus", "JZ", a, b); }
FN(void, sberassistant_SberAssistantManager, requestSberToken)(THIS, jlong a) { say(env, "SberAssistantManager.requestSberToken", "J", a); }
FN(void, sberassistant_SberAssistantManager, assistantCharacterChanged)(THIS, jlong a) { say(env, "SberAssistantManager.assistantCharacterChanged", "J", a); }
FN(jstring, sberassistant_SberAssistantManager, getHostMeta)(THIS, jlong a) { say(env, "SberAssistantManager.getHostMeta", "J", a); return NULL; }
FN(void, sberassistant_SberAssistantManager, initialised)(THIS, jlong a, jstring b, jstring c) { say(env, "SberAssistantManager.initialised", "JSS", a, b, c); }
FN(void, sberassistant_SberAssistantManager, action)(THIS, jlong a, jstring b, jstring c, jlong d) { say(env, "SberAssistantManager.action", "JSSJ", a, b, c, d); }

FN(jobject, hms_HmsLocationProvider, getActivity)(THIS) { return activity(env, "HmsLocationProvider.getActivity"); }
FN(void, hms_HmsLocationProvider, huaweiApiClientLocationAvailable)(THIS, jlong a, jboolean b) { say(env, "HmsLocationProvider.huaweiApiClientLocationAvailable", "JZ", a, b); }
FN(void, hms_HmsLocationProvider, huaweiApiClientLocation)(THIS, jlong a, jobject b, jboolean c, jlong d) { say(env, "HmsLocationProvider.huaweiApiClientLocation", "JOZJ", a, b, c, d); }
FN(void, hms_HmsLocationProvider, huaweiApiClientStatus)(THIS, jlong a, jint b) { say(env, "HmsLocationProvider.huaweiApiClientStatus", "JI", a, b); }

FN(void, qsdk_SurfaceTextureOnFrameAvailableListener, frameAvailable)(STATIC, jlong a) { say(env, "SurfaceTextureOnFrameAvailableListener.frameAvailable", "J", a); }
