/*
 * Stand-in for the signal meter, a device: its side of the frame protocol described at the top of
 * src/main/jni/dreamlink-jni.c. It turns request frames into reply frames and keeps its own state:
 * serial, key and received TPs from stubs/meter.properties, its DH key pair, the session key, the
 * tuned TP and the antenna config. MeterUdpServer and MeterBlePeer carry its frames.
 */
package com.galvinix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.crypto.interfaces.DHPublicKey;

public class Meter {
    /** RFC 2409's 1024-bit MODP group (group 2), generator 2. */
    static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
            + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9"
            + "A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.valueOf(2);
    static final byte[] IV = {1, 2, 3, 4, 5, 6, 7, 0};
    static final int OK = 0x9000, NO_SESSION = 0x6100, BAD_MAC = 0x6900, BAD_FRAME = 0x6E00, BAD_CMD = 0x6D00;

    /** A TP the meter receives under the LNB pair lnb1/lnb2. */
    static class Tp {
        int frq, sym, pol, lnb1, lnb2, strength, quality;
        String[] channels;
    }

    public final byte[] serial;
    public final byte[] key;
    final byte[] defaultSecret;
    final String version;
    final List<Tp> tps = new ArrayList<>();
    final KeyPair dh;
    final SecureRandom random = new SecureRandom();

    /** 0 no session, 1 reset done (default key), 2 session key agreed */
    int state = 0;
    byte[] secret;
    byte[] salt;
    public int lnb1, lnb2, k22, diseqc;
    public int[] tuned;
    final List<String> found = new ArrayList<>();

    public Meter(Properties p) throws GeneralSecurityException {
        serial = hex(p.getProperty("serial"));
        key = hex(p.getProperty("key"));
        defaultSecret = hex(p.getProperty("secret"));
        version = p.getProperty("version");
        String[] a = p.getProperty("antenna").split(",");
        lnb1 = Integer.parseInt(a[0]);
        lnb2 = Integer.parseInt(a[1]);
        k22 = Integer.parseInt(a[2]);
        diseqc = Integer.parseInt(a[3]);
        for (int i = 1; p.getProperty("tp." + i) != null; i++) {
            String[] f = p.getProperty("tp." + i).split(",", 8);
            Tp tp = new Tp();
            tp.frq = Integer.parseInt(f[0]);
            tp.sym = Integer.parseInt(f[1]);
            tp.pol = Integer.parseInt(f[2]);
            tp.lnb1 = Integer.parseInt(f[3]);
            tp.lnb2 = Integer.parseInt(f[4]);
            tp.strength = Integer.parseInt(f[5]);
            tp.quality = Integer.parseInt(f[6]);
            tp.channels = f[7].split(";");
            tps.add(tp);
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
        kpg.initialize(new DHParameterSpec(P, G));
        dh = kpg.generateKeyPair();
        secret = defaultSecret;
        salt = Arrays.copyOf(defaultSecret, 16);
    }

    /** The meter of stubs/meter.properties (dir: the stubs folder). */
    public static Meter load(File dir) throws IOException, GeneralSecurityException {
        return new Meter(properties(new File(dir, "meter.properties")));
    }

    static Properties properties(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static byte[] mac(byte[] salt, byte[] buf, int len) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(salt, 0, 16);
        md.update(buf, 0, len);
        return Arrays.copyOf(md.digest(), 8);
    }

    static byte[] des(int mode, String padding, byte[] secret, int k, byte[] buf) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DES/CBC/" + padding);
        c.init(mode, new SecretKeySpec(secret, k, 8, "DES"), new IvParameterSpec(IV));
        return c.doFinal(buf);
    }

    /** The reply frame to one request frame. */
    public synchronized byte[] handle(byte[] frame) {
        try {
            if (frame.length < 12 || (frame[0] & 0xff) != 0xA5)
                return reply(BAD_FRAME, new byte[0]);
            int k = frame[1] & 0xff;
            int n = (frame[2] & 0xff) << 8 | (frame[3] & 0xff);
            if (k + 8 > 128 || frame.length != 4 + n + 8)
                return reply(BAD_FRAME, new byte[0]);
            byte[] plain;
            if (macOk(salt, frame, n)) {
                plain = des(Cipher.DECRYPT_MODE, "PKCS5Padding", secret, k, Arrays.copyOfRange(frame, 4, 4 + n));
            } else if (macOk(defaultSecret, frame, n)) {
                // a phone that starts over: only a reset is taken
                plain = des(Cipher.DECRYPT_MODE, "PKCS5Padding", defaultSecret, k, Arrays.copyOfRange(frame, 4, 4 + n));
                if (plain[0] != 0)
                    return reply(NO_SESSION, new byte[0]);
            } else {
                return reply(state == 2 ? BAD_MAC : NO_SESSION, new byte[0]);
            }
            int cmd = plain[0] & 0xff;
            byte[] data = Arrays.copyOfRange(plain, 2, 2 + (plain[1] & 0xff));
            if (cmd == 0)
                return reset();
            if (state == 0 || (state == 1 && cmd != 10))
                return reply(NO_SESSION, new byte[0]);
            return command(cmd, data);
        } catch (GeneralSecurityException | RuntimeException e) {
            e.printStackTrace();
            return reply(BAD_FRAME, new byte[0]);
        }
    }

    boolean macOk(byte[] salt, byte[] frame, int n) throws GeneralSecurityException {
        return Arrays.equals(mac(salt, frame, 4 + n), Arrays.copyOfRange(frame, 4 + n, 4 + n + 8));
    }

    byte[] reset() {
        state = 1;
        secret = defaultSecret;
        salt = Arrays.copyOf(defaultSecret, 16);
        byte[] out = Arrays.copyOf(serial, 8 + 128);
        byte[] y = ((DHPublicKey) dh.getPublic()).getY().toByteArray();
        int len = Math.min(y.length, 128);
        System.arraycopy(y, y.length - len, out, 8 + 128 - len, len);
        return reply(OK, out);
    }

    byte[] command(int cmd, byte[] data) throws GeneralSecurityException {
        switch (cmd) {
            case 10: {
                KeyAgreement ka = KeyAgreement.getInstance("DH");
                ka.init(dh.getPrivate());
                ka.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(1, data), P, G)), true);
                byte[] agreed = ka.generateSecret();
                byte[] ack = reply(OK, new byte[0]);
                secret = new byte[128];
                System.arraycopy(agreed, 0, secret, 128 - agreed.length, agreed.length);
                salt = Arrays.copyOf(key, 16);
                state = 2;
                return ack;
            }
            case 1:
                return reply(OK, version.getBytes(StandardCharsets.US_ASCII));
            case 4: {
                Tp tp = receiving();
                return reply(OK, tp == null ? new byte[3] : new byte[]{(byte) tp.strength, (byte) tp.quality, 1});
            }
            case 5: {
                found.clear();
                Tp tp = receiving();
                if (tp != null)
                    found.addAll(Arrays.asList(tp.channels));
                return reply(OK, new byte[0]);
            }
            case 6: {
                int i = data.length > 0 ? data[0] & 0xff : 0;
                if (i >= found.size())
                    return reply(OK, new byte[0]);
                byte[] name = found.get(i).getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(i);
                out.write(name.length);
                out.write(name, 0, name.length);
                return reply(OK, out.toByteArray());
            }
            case 7:
                return reply(OK, new byte[0]);
            case 8:
                lnb1 = (data[0] & 0xff) << 8 | (data[1] & 0xff);
                lnb2 = (data[2] & 0xff) << 8 | (data[3] & 0xff);
                k22 = data[4];
                diseqc = data[5];
                return reply(OK, new byte[0]);
            case 9:
                tuned = new int[]{(data[0] & 0xff) << 8 | (data[1] & 0xff), (data[2] & 0xff) << 8 | (data[3] & 0xff), data[4]};
                return reply(OK, new byte[0]);
            case 19:
                return reply(OK, new byte[]{(byte) (lnb1 >> 8), (byte) lnb1, (byte) (lnb2 >> 8), (byte) lnb2, (byte) k22, (byte) diseqc});
            default:
                return reply(BAD_CMD, new byte[0]);
        }
    }

    /** The table's TP that the tuned TP and the antenna config receive, or null. */
    Tp receiving() {
        if (tuned == null)
            return null;
        for (Tp tp : tps)
            if (tp.frq == tuned[0] && tp.sym == tuned[1] && tp.pol == tuned[2] && tp.lnb1 == lnb1 && tp.lnb2 == lnb2)
                return tp;
        return null;
    }

    /** A reply frame under the current key and salt. */
    byte[] reply(int status, byte[] data) {
        try {
            int k = 1 + random.nextInt(119);
            byte[] body = new byte[0];
            if (data.length > 0)
                body = des(Cipher.ENCRYPT_MODE, "NoPadding", secret, k, Arrays.copyOf(data, (data.length + 7) / 8 * 8));
            byte[] out = new byte[5 + body.length + 8];
            out[0] = 0x5A;
            out[1] = (byte) k;
            out[2] = (byte) (status >> 8);
            out[3] = (byte) status;
            out[4] = (byte) data.length;
            System.arraycopy(body, 0, out, 5, body.length);
            System.arraycopy(mac(salt, out, 5 + body.length), 0, out, 5 + body.length, 8);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
