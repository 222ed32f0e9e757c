/*
 * dreamlink-jni: the frame layer between SatMsgManager and the meter, for either link (BLE or UDP).
 * The cryptography stays in CryptoUtils and the bytes go through the ConnInterface; both are
 * called back through JNI.
 *
 * Request (phone -> meter), one conn.send():
 *   0       0xA5
 *   1       k, the DES key index: the key is CryptoUtils.secretKey[k..k+8), k from getRand(120)
 *   2..3    n, the length of the body, big-endian
 *   4..     body = CryptoUtils.encrypt(plain, k): DES/CBC/PKCS5Padding, IV 01 02 03 04 05 06 07 00,
 *           plain = cmd, len, data[len]
 *   4+n..   MAC: the first 8 bytes of CryptoUtils.sessionMAC(bytes 0 .. 4+n),
 *           that is SHA-256(SaltMAC, frame)
 * Reply (meter -> phone), read with conn.recv() until whole (BLE brings it in 20-byte pieces):
 *   0       0x5A
 *   1       k, the DES key index of the reply body
 *   2..3    status, big-endian: 0x9000 ok, 0x6100 no session (the meter wants a reset), else an error
 *   4       len, the length of the reply data
 *   5..     body: DES/CBC (no padding) of data[len] padded with zeros to m, a multiple of 8
 *           (no body when len is 0)
 *   5+m..   MAC: the first 8 bytes of sessionMAC(bytes 0 .. 5+m)
 * A 0x6100 reply is taken without checking its MAC: a meter without a session shares no salt.
 *
 * native_dl_send returns the status type in the high byte and len in the low byte, and keeps the
 * body for native_dl_recv, which decrypts it into msg.data.
 */
#include <jni.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define REQ_MAGIC 0xA5
#define REPLY_MAGIC 0x5A
#define MAC_LEN 8
#define REPLY_TIMEOUT_MS 1500
#define ERR_TIMEOUT 0x6F00
#define ERR_FRAME 0x6E00
#define ERR_MAC 0x6900

static unsigned char reply[5 + 256 + MAC_LEN];
static int kept_len = -1;   /* reply data length kept for native_dl_recv, -1 when none */
static int kept_key;
static unsigned char kept_body[256];

static long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Clears a pending Java exception; returns 1 when there was one. */
static int failed(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *buf, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) buf);
    return a;
}

/* CryptoUtils.encrypt or decrypt (name) of buf with key index k; the result's length, or -1. */
static int des_call(JNIEnv *env, jobject crypto, const char *name, const unsigned char *buf, int len,
                 int k, unsigned char *out, int out_size)
{
    jclass cls = (*env)->GetObjectClass(env, crypto);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "([BI)[B");
    jbyteArray in = to_java(env, buf, len);
    jbyteArray res = (jbyteArray) (*env)->CallObjectMethod(env, crypto, m, in, k);
    if (failed(env) || res == NULL)
        return -1;
    int n = (*env)->GetArrayLength(env, res);
    if (n > out_size)
        return -1;
    (*env)->GetByteArrayRegion(env, res, 0, n, (jbyte *) out);
    return n;
}

/* The first MAC_LEN bytes of CryptoUtils.sessionMAC(buf); 0 on success. */
static int mac(JNIEnv *env, jobject crypto, const unsigned char *buf, int len, unsigned char *out)
{
    jclass cls = (*env)->GetObjectClass(env, crypto);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "sessionMAC", "([B)[B");
    jbyteArray res = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, to_java(env, buf, len));
    if (failed(env) || res == NULL || (*env)->GetArrayLength(env, res) < MAC_LEN)
        return -1;
    (*env)->GetByteArrayRegion(env, res, 0, MAC_LEN, (jbyte *) out);
    return 0;
}

/* Reads from conn.recv() until a whole reply is in; its length, or -1 on time-out. */
static int read_reply(JNIEnv *env, jobject conn)
{
    jmethodID recv = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conn), "recv", "()[B");
    long deadline = now_ms() + REPLY_TIMEOUT_MS;
    int have = 0;
    while (now_ms() < deadline) {
        jbyteArray part = (jbyteArray) (*env)->CallObjectMethod(env, conn, recv);
        if (failed(env))
            return -1;
        if (part == NULL) {
            usleep(2000);
            continue;
        }
        int n = (*env)->GetArrayLength(env, part);
        if (have == 0 && n > 0) {
            jbyte first;
            (*env)->GetByteArrayRegion(env, part, 0, 1, &first);
            if ((unsigned char) first != REPLY_MAGIC)
                continue;   /* not the start of a reply: a stale piece */
        }
        if (have + n > (int) sizeof(reply))
            n = sizeof(reply) - have;
        (*env)->GetByteArrayRegion(env, part, 0, n, (jbyte *) reply + have);
        (*env)->DeleteLocalRef(env, part);
        have += n;
        if (have >= 5) {
            int total = 5 + (reply[4] + 7) / 8 * 8 + MAC_LEN;
            if (have >= total)
                return total;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_galvinix_galvinix_SatMsgManager_native_1dl_1send(JNIEnv *env, jobject thiz, jobject conn,
        jobject crypto, jint cmd, jint len, jbyteArray data)
{
    unsigned char plain[2 + 256], frame[4 + 264 + MAC_LEN], got[MAC_LEN];
    kept_len = -1;
    if (len < 0 || len > 255 || (len > 0 && (data == NULL || (*env)->GetArrayLength(env, data) < len)))
        return ERR_FRAME;
    plain[0] = (unsigned char) cmd;
    plain[1] = (unsigned char) len;
    if (len > 0)
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) plain + 2);

    jclass cls = (*env)->GetObjectClass(env, crypto);
    int k = (*env)->CallStaticIntMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "getRand", "(I)I"), 120);
    if (failed(env))
        return ERR_FRAME;
    int n = des_call(env, crypto, "encrypt", plain, 2 + len, k, frame + 4, 264);
    if (n < 0)
        return ERR_FRAME;
    frame[0] = REQ_MAGIC;
    frame[1] = (unsigned char) k;
    frame[2] = (unsigned char) (n >> 8);
    frame[3] = (unsigned char) n;
    if (mac(env, crypto, frame, 4 + n, frame + 4 + n) != 0)
        return ERR_FRAME;

    jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conn), "send", "([B)V");
    (*env)->CallVoidMethod(env, conn, send, to_java(env, frame, 4 + n + MAC_LEN));
    if (failed(env))
        return ERR_TIMEOUT;

    int total = read_reply(env, conn);
    if (total < 0)
        return ERR_TIMEOUT;
    int status = reply[2] << 8 | reply[3];
    if (status == 0x6100)
        return 0x6100;
    if (mac(env, crypto, reply, total - MAC_LEN, got) != 0 || memcmp(got, reply + total - MAC_LEN, MAC_LEN) != 0)
        return ERR_MAC;
    if (status != 0x9000)
        return status & 0xFF00;
    kept_len = reply[4];
    kept_key = reply[1];
    memcpy(kept_body, reply + 5, total - 5 - MAC_LEN);
    return 0x9000 | kept_len;
}

JNIEXPORT jint JNICALL
Java_com_galvinix_galvinix_SatMsgManager_native_1dl_1recv(JNIEnv *env, jobject thiz, jobject conn,
        jobject crypto, jobject msg)
{
    unsigned char plain[256];
    jclass cls = (*env)->GetObjectClass(env, msg);
    int len = (*env)->GetIntField(env, msg, (*env)->GetFieldID(env, cls, "len", "I"));
    jbyteArray data = (jbyteArray) (*env)->GetObjectField(env, msg, (*env)->GetFieldID(env, cls, "data", "[B"));
    int m = (len + 7) / 8 * 8;
    if (kept_len < 0 || kept_len != len || data == NULL || (*env)->GetArrayLength(env, data) < len)
        return ERR_TIMEOUT;
    kept_len = -1;
    if (des_call(env, crypto, "decrypt", kept_body, m, kept_key, plain, sizeof(plain)) != m)
        return ERR_MAC;
    for (int i = len; i < m; i++)
        if (plain[i] != 0)
            return ERR_MAC;
    (*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *) plain);
    return 0x9000;
}
