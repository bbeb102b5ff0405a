/*
 * Stand-in for FYCedar's native library fycedar-lib (libfycedar-lib.so): com.brivania.cedar.FYCedar's
 * f1, f2 and f3. It holds no key: each part is filler of the length FYCedar cuts from it (f3: 15 characters;
 * f2 and f1: Base64 of 14 and 17 bytes), so FYCedar.getSecret() yields a key that decrypts no app key and
 * FYSignUtils signs with the key it is given.
 */
#include <jni.h>
#include <string.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* Base64 of n filler bytes ('0'), as a Java string */
static jstring filler_base64(JNIEnv *env, int n) {
    unsigned char in[32];
    char out[48];
    int i, o = 0;
    memset(in, '0', sizeof in);
    for (i = 0; i < n; i += 3) {
        int rest = n - i;
        unsigned v = in[i] << 16 | (rest > 1 ? in[i + 1] << 8 : 0) | (rest > 2 ? in[i + 2] : 0);
        out[o++] = B64[v >> 18 & 63];
        out[o++] = B64[v >> 12 & 63];
        out[o++] = rest > 1 ? B64[v >> 6 & 63] : '=';
        out[o++] = rest > 2 ? B64[v & 63] : '=';
    }
    out[o] = 0;
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_brivania_cedar_FYCedar_f1(JNIEnv *env, jclass cls) {
    return filler_base64(env, 17);
}

JNIEXPORT jstring JNICALL Java_com_brivania_cedar_FYCedar_f2(JNIEnv *env, jclass cls) {
    return filler_base64(env, 14);
}

JNIEXPORT jstring JNICALL Java_com_brivania_cedar_FYCedar_f3(JNIEnv *env, jclass cls) {
    char part[16];
    memset(part, '0', 15);
    part[15] = 0;
    return (*env)->NewStringUTF(env, part);
}
