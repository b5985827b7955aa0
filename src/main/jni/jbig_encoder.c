/*
 * JNI side of com.renvirel.printerSDK.utils.JbigNative: encodes a 1-bit raster (rows of
 * bytesPerLine bytes, most significant bit first, 1 = black) into a JBIG stream with jbigkit's
 * encoder and returns the bytes, or null on bad input or failure.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <jbig.h>

struct out_buf {
    unsigned char *data;
    size_t len;
    size_t cap;
    int failed;
};

static void collect(unsigned char *start, size_t len, void *file)
{
    struct out_buf *out = (struct out_buf *) file;
    if (out->failed) return;
    if (out->len + len > out->cap) {
        size_t cap = out->cap ? out->cap : 4096;
        while (cap < out->len + len) cap *= 2;
        unsigned char *grown = realloc(out->data, cap);
        if (grown == NULL) {
            out->failed = 1;
            return;
        }
        out->data = grown;
        out->cap = cap;
    }
    memcpy(out->data + out->len, start, len);
    out->len += len;
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvirel_printerSDK_utils_JbigNative_encode(JNIEnv *env, jclass cls, jbyteArray rawBmp,
                                                     jint width, jint height, jint bytesPerLine)
{
    (void) cls;
    int packed = (width + 7) / 8;
    if (rawBmp == NULL || width <= 0 || height <= 0 || bytesPerLine < packed
            || (*env)->GetArrayLength(env, rawBmp) < (jsize) height * bytesPerLine) {
        return NULL;
    }

    /* jbigkit expects rows packed to (width + 7) / 8 bytes. */
    unsigned char *plane = malloc((size_t) packed * height);
    if (plane == NULL) return NULL;
    for (jint y = 0; y < height; y++) {
        (*env)->GetByteArrayRegion(env, rawBmp, y * bytesPerLine, packed,
                                   (jbyte *) (plane + (size_t) y * packed));
    }

    struct out_buf out = {NULL, 0, 0, 0};
    struct jbg_enc_state state;
    unsigned char *planes[1] = {plane};
    jbg_enc_init(&state, (unsigned long) width, (unsigned long) height, 1, planes, collect, &out);
    jbg_enc_out(&state);
    jbg_enc_free(&state);
    free(plane);

    jbyteArray result = NULL;
    if (!out.failed && out.len > 0) {
        result = (*env)->NewByteArray(env, (jsize) out.len);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, (jsize) out.len, (const jbyte *) out.data);
        }
    }
    free(out.data);
    return result;
}
