/*
 * Stand-in for the missing libnative_token that tools/secret/NativeToken.kt loads.
 * It is not the real library and holds no secret: each call returns 32 fresh random bytes
 * (from /dev/urandom), an opaque payload that the app sends as its bearer. The stand-in server
 * only checks that a bearer is present. Built by the pom with gcc for this machine.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jbyteArray JNICALL
Java_com_quanevel_tools_secret_NativeToken_getEncryptedPayloadFromNative(JNIEnv *env, jobject self) {
    jbyte payload[32];
    FILE *random = fopen("/dev/urandom", "rb");
    size_t got = random ? fread(payload, 1, sizeof payload, random) : 0;
    if (random) fclose(random);
    jbyteArray out = (*env)->NewByteArray(env, (jsize) got);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) got, payload);
    return out;
}
