/*
 * Stand-in for the native library "keyslib" (the original cannot be had). It gives
 * MyLibFragment.calcHash, which turns a book key into the password of the book's zip and PDFs,
 * a plain scheme of its own: the 64-bit FNV-1a hash of the key's UTF-8 bytes as 16 hex digits.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

JNIEXPORT jstring JNICALL
Java_ru_taldenix_pocketschool_fragments_MyLibFragment_calcHash(JNIEnv *env, jobject self, jstring key) {
    uint64_t hash = 1469598103934665603ULL;
    char out[17];
    if (key != NULL) {
        const char *bytes = (*env)->GetStringUTFChars(env, key, NULL);
        for (const char *p = bytes; *p; p++) {
            hash ^= (unsigned char) *p;
            hash *= 1099511628211ULL;
        }
        (*env)->ReleaseStringUTFChars(env, key, bytes);
    }
    snprintf(out, sizeof out, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, out);
}
