/*
 * Stand-in for the native decoder SDK behind vo_Decoder.SuperPoweredWavDecder, which can't be had
 * here. It decodes only what needs no codec: a 16-bit PCM WAV, found by walking its chunks to
 * "fmt " and "data", is written to the output path as a 16-bit PCM WAV with a 44-byte header and
 * the same channels and sample rate, and 0 is returned. Any other input returns -1, so vo_Decoder
 * falls back to the platform decoder.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

static uint32_t le32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static void put32(unsigned char *p, uint32_t v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/* Copies a 16-bit PCM WAV from in to out with a 44-byte header; returns 0, or -1 if in isn't one. */
static int convert(FILE *in, const char *out_path) {
    unsigned char head[12], chunk[8], fmt[16], header[44], buffer[65536];
    int have_fmt = 0;

    if (fread(head, 1, 12, in) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4))
        return -1;
    while (fread(chunk, 1, 8, in) == 8) {
        uint32_t size = le32(chunk + 4);
        if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
            if (fread(fmt, 1, 16, in) != 16)
                return -1;
            /* format 1 (PCM), 16 bits per sample */
            if ((fmt[0] | fmt[1] << 8) != 1 || (fmt[14] | fmt[15] << 8) != 16)
                return -1;
            have_fmt = 1;
            size -= 16;
        } else if (!memcmp(chunk, "data", 4) && have_fmt) {
            FILE *out = fopen(out_path, "wb");
            uint32_t written = 0;
            size_t n;
            if (!out)
                return -1;
            memcpy(header, "RIFF", 4);
            memcpy(header + 8, "WAVEfmt ", 8);
            put32(header + 16, 16);
            memcpy(header + 20, fmt, 16);
            memcpy(header + 36, "data", 4);
            fwrite(header, 1, 44, out);
            while (written < size &&
                   (n = fread(buffer, 1, size - written < sizeof buffer ? size - written : sizeof buffer, in)) > 0) {
                fwrite(buffer, 1, n, out);
                written += n;
            }
            put32(header + 4, 36 + written);
            put32(header + 40, written);
            fseek(out, 0, SEEK_SET);
            fwrite(header, 1, 44, out);
            return fclose(out) ? -1 : 0;
        }
        /* chunks are padded to an even size */
        if (fseek(in, size + (size & 1), SEEK_CUR))
            return -1;
    }
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_zalrefen_audiotrimmer_vo_1Decoder_SuperPoweredWavDecder(JNIEnv *env, jobject self,
                                                                jstring input, jstring output) {
    const char *in_path = (*env)->GetStringUTFChars(env, input, NULL);
    const char *out_path = (*env)->GetStringUTFChars(env, output, NULL);
    FILE *in = fopen(in_path, "rb");
    int result = -1;
    (void) self;

    if (in) {
        result = convert(in, out_path);
        fclose(in);
    }
    (*env)->ReleaseStringUTFChars(env, input, in_path);
    (*env)->ReleaseStringUTFChars(env, output, out_path);
    return result;
}
