/*
 * Stand-in for libnative-lib.so, the device maker's native library behind
 * com.garmevik.sdk.core.Garmevik and OrderUtilsPro. The maker's library cannot be had; this one
 * builds the request frames, carries the auth code and checksum, runs a cipher of its own for
 * encodeData/decodeData and hands out a database key of its own. Its peer is the lock stand-in
 * (stubs/lock), which reads these frames and answers them.
 *
 * Request frame, the same header as a response:
 *   0..3   auth code (zero until setAuthorNative fills it)
 *   4..7   local time, LE32: sec | min << 6 | hour << 12 | day << 17 | month << 22 | (year - 2016) << 26
 *   8..9   kind of request (see KIND_*)
 *   10..11 request id, LE16 (see REQ_*)
 *   12..15 payload length, LE32
 *   16..19 LE32 byte sum of bytes 0..15
 *   20..   payload
 *
 * Cipher: every byte except 14 and 15 is XORed with a keystream (xorshift32 seeded with the
 * FNV-1a hash of the key, mixed with a constant for "special" frames); bytes 14 and 15 (the high
 * half of a payload length that is always < 65536) carry a mark instead, so the receiver knows
 * the frame is enciphered and with which seed.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define HEADER 20

/* request ids */
#define REQ_AUTHOR 0x00
#define REQ_OPEN 0x01
#define REQ_SOUND 0x02
#define REQ_LUMINANCE 0x03
#define REQ_DELETE_USER 0x04
#define REQ_DELETE_ALL_USER 0x05
#define REQ_SYNC_TIME 0x06
#define REQ_DISCONNECT 0x07
#define REQ_PAIR 0x08
#define REQ_CONTROLLER 0x09
#define REQ_ALARM_LEVEL 0x0A
#define REQ_TWO_FACTOR 0x0B
#define REQ_SET_NAME 0x0C
#define REQ_GET_NAME 0x0D
#define REQ_GET_LOG 0x0E
#define REQ_CLEAN_LOG 0x0F
#define REQ_LOG_MODE 0x10
#define REQ_GET_FINGER 0x12
#define REQ_GET_INFO 0x13
#define REQ_SOUND_VT20 0x14
#define REQ_DOOR_MODE 0x15
#define REQ_REGISTER 0x16
#define REQ_HEARTBEAT 0x17

/* kinds (bytes 8, 9); Garmevik.sendPacket sends 3A CD as it is and enciphers 45 CD, 46 CD and 81 AD as special */
#define KIND_COMMAND 0x01, 0xAC
#define KIND_AUTHOR 0x81, 0xAD
#define KIND_HEARTBEAT 0x82, 0xAD
#define KIND_PAIR_MAC 0x36, 0xCD
#define KIND_PAIR_PIN 0x37, 0xCD
#define KIND_HELLO 0x3A, 0xCD
#define KIND_REGISTER 0x45, 0xCD
#define KIND_PAIR_REGISTERED 0x46, 0xCD

#define MARK 0xE5
#define MARK_SPECIAL 0x5A
#define MARK_PLAIN 0xA5
#define SPECIAL_SEED 0xA5C3E1F7u

#define TIME_ARGS jint year, jint month, jint day, jint hour, jint minute, jint second
#define TIME year, month, day, hour, minute, second

static const char DB_KEY[] = "native-lib-stand-in-key-01";

static void put32(uint8_t *p, uint32_t v) {
    p[0] = (uint8_t) v;
    p[1] = (uint8_t) (v >> 8);
    p[2] = (uint8_t) (v >> 16);
    p[3] = (uint8_t) (v >> 24);
}

static void checksum(uint8_t *frame) {
    uint32_t sum = 0;
    for (int i = 0; i < 16; i++) {
        sum += frame[i];
    }
    put32(frame + 16, sum);
}

static uint32_t packTime(TIME_ARGS) {
    uint32_t y = year < 2016 ? 0 : (uint32_t) (year - 2016);
    return ((uint32_t) second & 63) | ((uint32_t) minute & 63) << 6 | ((uint32_t) hour & 31) << 12
            | ((uint32_t) day & 31) << 17 | ((uint32_t) month & 15) << 22 | (y & 63) << 26;
}

static jbyteArray toArray(JNIEnv *env, const uint8_t *bytes, jsize len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    if (array != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) bytes);
    }
    return array;
}

/* Copies a Java byte array into a malloc'd buffer; *len gets its length (0 for null). */
static uint8_t *fromArray(JNIEnv *env, jbyteArray array, jsize *len) {
    *len = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    uint8_t *bytes = malloc(*len > 0 ? (size_t) *len : 1);
    if (bytes != NULL && *len > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) bytes);
    }
    return bytes;
}

/* Builds a request frame; the payload is first (length-prefixed when second is given) then second. */
static jbyteArray frame(JNIEnv *env, uint8_t kind0, uint8_t kind1, int id, uint32_t time,
                        const uint8_t *first, jsize firstLen, const uint8_t *second, jsize secondLen) {
    jsize payload = firstLen + (second != NULL ? 1 + secondLen : 0);
    uint8_t *f = calloc(1, (size_t) (HEADER + payload));
    if (f == NULL) {
        return NULL;
    }
    put32(f + 4, time);
    f[8] = kind0;
    f[9] = kind1;
    f[10] = (uint8_t) id;
    f[11] = (uint8_t) (id >> 8);
    put32(f + 12, (uint32_t) payload);
    checksum(f);
    uint8_t *p = f + HEADER;
    if (second != NULL) {
        *p++ = (uint8_t) firstLen;
    }
    if (firstLen > 0) {
        memcpy(p, first, (size_t) firstLen);
        p += firstLen;
    }
    if (second != NULL && secondLen > 0) {
        memcpy(p, second, (size_t) secondLen);
    }
    jbyteArray result = toArray(env, f, HEADER + payload);
    free(f);
    return result;
}

static jbyteArray command(JNIEnv *env, int id, uint32_t time, const uint8_t *payload, jsize len) {
    return frame(env, KIND_COMMAND, id, time, payload, len, NULL, 0);
}

static jbyteArray withString(JNIEnv *env, uint8_t kind0, uint8_t kind1, int id, uint32_t time,
                             jstring text, jbyteArray second) {
    const char *chars = text == NULL ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
    jsize textLen = chars == NULL ? 0 : (jsize) strlen(chars);
    jsize secondLen = 0;
    uint8_t *secondBytes = second == NULL ? NULL : fromArray(env, second, &secondLen);
    jbyteArray result = frame(env, kind0, kind1, id, time, (const uint8_t *) chars, textLen,
                              secondBytes, secondLen);
    free(secondBytes);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    return result;
}

static jbyteArray withBytes(JNIEnv *env, uint8_t kind0, uint8_t kind1, int id, uint32_t time,
                            jbyteArray bytes) {
    jsize len;
    uint8_t *b = fromArray(env, bytes, &len);
    jbyteArray result = frame(env, kind0, kind1, id, time, b, len, NULL, 0);
    free(b);
    return result;
}

/* ---- cipher ---- */

static uint32_t seed(JNIEnv *env, jstring key, int special) {
    uint32_t h = 2166136261u;
    const char *chars = key == NULL ? NULL : (*env)->GetStringUTFChars(env, key, NULL);
    if (chars != NULL) {
        for (const char *c = chars; *c; c++) {
            h ^= (uint8_t) *c;
            h *= 16777619u;
        }
        (*env)->ReleaseStringUTFChars(env, key, chars);
    }
    if (special) {
        h ^= SPECIAL_SEED;
    }
    return h == 0 ? 1 : h;
}

static uint8_t nextKey(uint32_t *x) {
    *x ^= *x << 13;
    *x ^= *x >> 17;
    *x ^= *x << 5;
    return (uint8_t) (*x >> 24);
}

static jbyteArray cipher(JNIEnv *env, jbyteArray data, jstring key, jint len, int encode, int special) {
    jsize n;
    uint8_t *b = fromArray(env, data, &n);
    if (b == NULL) {
        return NULL;
    }
    if (len >= 0 && len < n) {
        n = len;
    }
    if (n >= HEADER) {
        if (!encode) {
            special = b[15] == MARK_SPECIAL;
        }
        uint32_t x = seed(env, key, special);
        for (jsize i = 0; i < n; i++) {
            b[i] ^= nextKey(&x);
        }
        b[14] = encode ? MARK : 0;
        b[15] = encode ? (special ? MARK_SPECIAL : MARK_PLAIN) : 0;
    }
    jbyteArray result = toArray(env, b, n);
    free(b);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_Garmevik_encodeData(JNIEnv *env, jobject self, jbyteArray data, jstring key,
                                               jint len, jboolean special) {
    return cipher(env, data, key, len, 1, special == JNI_TRUE);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_Garmevik_decodeData(JNIEnv *env, jobject self, jbyteArray data, jstring key,
                                               jint len) {
    return cipher(env, data, key, len, 0, 0);
}

/* ---- frame helpers ---- */

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_CRCNative(JNIEnv *env, jobject self, jbyteArray cmd) {
    jsize n;
    uint8_t *b = fromArray(env, cmd, &n);
    if (b == NULL) {
        return NULL;
    }
    if (n >= HEADER) {
        checksum(b);
    }
    jbyteArray result = toArray(env, b, n);
    free(b);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_setAuthorNative(JNIEnv *env, jobject self, jbyteArray cmd,
                                                         jbyteArray code) {
    jsize n, codeLen;
    uint8_t *b = fromArray(env, cmd, &n);
    uint8_t *c = fromArray(env, code, &codeLen);
    jbyteArray result = NULL;
    if (b != NULL && c != NULL) {
        if (n >= 4 && codeLen >= 4) {
            memcpy(b, c, 4);
        }
        result = toArray(env, b, n);
    }
    free(b);
    free(c);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_getAuthorCodeNative(JNIEnv *env, jobject self, jbyteArray data) {
    jsize n;
    uint8_t *b = fromArray(env, data, &n);
    jbyteArray result = b != NULL && n >= HEADER ? toArray(env, b, 4) : NULL;
    free(b);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_getRegisterIDNative(JNIEnv *env, jobject self, jbyteArray data) {
    jsize n;
    uint8_t *b = fromArray(env, data, &n);
    jbyteArray result = NULL;
    if (b != NULL && n >= HEADER) {
        uint32_t len = b[12] | b[13] << 8 | (uint32_t) b[14] << 16 | (uint32_t) b[15] << 24;
        if (len > (uint32_t) (n - HEADER)) {
            len = (uint32_t) (n - HEADER);
        }
        result = toArray(env, b + HEADER, (jsize) len);
    }
    free(b);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_getDBPasswordNative(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, DB_KEY);
}

/* ---- pairing, registration, authorization ---- */

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_getAuthorNative(JNIEnv *env, jobject self, jstring name, TIME_ARGS) {
    return withString(env, KIND_AUTHOR, REQ_AUTHOR, packTime(TIME), name, NULL);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_getAuthorProNative(JNIEnv *env, jobject self, jstring name,
                                                            jbyteArray key, TIME_ARGS) {
    return withString(env, KIND_AUTHOR, REQ_AUTHOR, packTime(TIME), name, key);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_getHeatBeatProNative(JNIEnv *env, jobject self, jstring name, TIME_ARGS) {
    return withString(env, KIND_HEARTBEAT, REQ_HEARTBEAT, packTime(TIME), name, NULL);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_pairedDeviceVT20Native(JNIEnv *env, jobject self, jbyteArray mac,
                                                                TIME_ARGS) {
    return withBytes(env, KIND_PAIR_MAC, REQ_PAIR, packTime(TIME), mac);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_pairedDeviceNewVTNative(JNIEnv *env, jobject self, jstring name,
                                                                 TIME_ARGS) {
    return withString(env, KIND_PAIR_PIN, REQ_PAIR, packTime(TIME), name, NULL);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_pairedDeviceNewVTProNative(JNIEnv *env, jobject self, TIME_ARGS) {
    return frame(env, KIND_HELLO, REQ_PAIR, packTime(TIME), NULL, 0, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_pairedDeviceProNative(JNIEnv *env, jobject self, jbyteArray registerId,
                                                               jstring name, TIME_ARGS) {
    return withString(env, KIND_PAIR_REGISTERED, REQ_PAIR, packTime(TIME), name, registerId);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_registerDeviceNative(JNIEnv *env, jobject self, jstring name, TIME_ARGS) {
    return withString(env, KIND_REGISTER, REQ_REGISTER, packTime(TIME), name, NULL);
}

/* ---- commands ---- */

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_openDoorNative(JNIEnv *env, jobject self, TIME_ARGS) {
    return command(env, REQ_OPEN, packTime(TIME), NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_setSoundNative(JNIEnv *env, jobject self, jboolean enable, TIME_ARGS) {
    uint8_t b = enable == JNI_TRUE;
    return command(env, REQ_SOUND, packTime(TIME), &b, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_setLuminanceNative(JNIEnv *env, jobject self, jbyte mask, TIME_ARGS) {
    uint8_t b = (uint8_t) mask;
    return command(env, REQ_LUMINANCE, packTime(TIME), &b, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_deleteUserNative(JNIEnv *env, jobject self, jbyteArray user, TIME_ARGS) {
    return withBytes(env, KIND_COMMAND, REQ_DELETE_USER, packTime(TIME), user);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_deleteAllUserNative(JNIEnv *env, jobject self, TIME_ARGS) {
    return command(env, REQ_DELETE_ALL_USER, packTime(TIME), NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_updateTimeVT20Native(JNIEnv *env, jobject self, TIME_ARGS) {
    return command(env, REQ_SYNC_TIME, packTime(TIME), NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_updateTimeProNative(JNIEnv *env, jobject self, jint year, jint month,
                                                             jint weekDay, jint day, jint hour, jint minute,
                                                             jint second) {
    uint8_t b = (uint8_t) weekDay;
    return command(env, REQ_SYNC_TIME, packTime(TIME), &b, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_disConnectNative(JNIEnv *env, jobject self, TIME_ARGS) {
    return command(env, REQ_DISCONNECT, packTime(TIME), NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_setControllerNative(JNIEnv *env, jobject self, jbyte mask, TIME_ARGS) {
    uint8_t b = (uint8_t) mask;
    return command(env, REQ_CONTROLLER, packTime(TIME), &b, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_setAlarmLevelNative(JNIEnv *env, jobject self, jbyte mask, TIME_ARGS) {
    uint8_t b = (uint8_t) mask;
    return command(env, REQ_ALARM_LEVEL, packTime(TIME), &b, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_setTwoFactorNative(JNIEnv *env, jobject self, jboolean enable, TIME_ARGS) {
    uint8_t b = enable == JNI_TRUE;
    return command(env, REQ_TWO_FACTOR, packTime(TIME), &b, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_setDeviceNameNative(JNIEnv *env, jobject self, jbyteArray name, TIME_ARGS) {
    return withBytes(env, KIND_COMMAND, REQ_SET_NAME, packTime(TIME), name);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_getDeviceNameNative(JNIEnv *env, jobject self, TIME_ARGS) {
    return command(env, REQ_GET_NAME, packTime(TIME), NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_getLogNative(JNIEnv *env, jobject self, TIME_ARGS) {
    return command(env, REQ_GET_LOG, packTime(TIME), NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_cleanLogNative(JNIEnv *env, jobject self, TIME_ARGS) {
    return command(env, REQ_CLEAN_LOG, packTime(TIME), NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_setLogModeNative(JNIEnv *env, jobject self, jint mask, TIME_ARGS) {
    uint8_t b = (uint8_t) mask;
    return command(env, REQ_LOG_MODE, packTime(TIME), &b, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_getFingerNative(JNIEnv *env, jobject self, TIME_ARGS) {
    return command(env, REQ_GET_FINGER, packTime(TIME), NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_getInfoNative(JNIEnv *env, jobject self, TIME_ARGS) {
    return command(env, REQ_GET_INFO, packTime(TIME), NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_setSoundVT20Native(JNIEnv *env, jobject self, TIME_ARGS) {
    return command(env, REQ_SOUND_VT20, packTime(TIME), NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_garmevik_sdk_core_OrderUtilsPro_setDoorModeNative(JNIEnv *env, jobject self, jboolean enable, TIME_ARGS) {
    uint8_t b = enable == JNI_TRUE;
    return command(env, REQ_DOOR_MODE, packTime(TIME), &b, 1);
}
