/*
 * Holds one side of a Diffie-Hellman exchange and the symmetric key material taken from it, plus
 * hashing, hex and small utility helpers. The constructor generates a local key pair over the
 * given group. getPublicKey exports the local Y as 128 big-endian bytes for the peer. getSecretKey
 * computes the shared secret from the peer's Y into a staging buffer, and updateSecretKey copies
 * that buffer into the active key that encrypt, decrypt and xor read. Until updateSecretKey runs,
 * and again after clearSecret, the active key is the decoded built-in default, and the static MAC
 * salt used by sessionMAC is shared by every instance.
 */
package com.galvinix.galvinix;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtils {
	private final static String TAG = "CryptoUtils";
	
    /**
     * Hex text decoded into the active key by the constructor and by clearSecret; its first 16
     * decoded bytes also seed the MAC salt.
     */
    private static String defaultSecret = "517d72a06d8d6b496f238c5d25670f28790d7e12f3b682340c165b5a7556a6ce7d6ef18ae586c340a5ca2fff2c2dd91a22060a3528711bfc912a07adc278e5d5c46923d236aa8320354430d639dba482aae067ba04b97a4865feb5ea281e21c8551e04b654e959597d8284c677d2e5314a472fdeb4d44bbf4461b71fe9aa8580";
    /**
     * Group modulus and generator as hex text, parsed base-16 by the constructor; only the
     * no-argument constructor uses these two.
     */
    private static String dh_P = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF";
    private static String dh_G = "2";
    
    /**
     * Kept so getSecretKey can rebuild the peer's public key in the same group as the local key
     * pair.
     */
    BigInteger p = null;
    BigInteger g = null;

    /**
     * Active key read by encrypt, decrypt, xor and clearSaltMac; only the constructor, clearSecret
     * and updateSecretKey replace its contents.
     */
    byte[] secretKey = null;
    /**
     * Fixed 128-byte staging buffer for the latest shared secret, right-aligned and zero-padded;
     * it affects nothing until updateSecretKey copies it.
     */
    byte[] secretKeyBk = null;
    /**
     * One fixed IV for both encrypt and decrypt, so data from encrypt decrypts only with the same
     * IV and key slice.
     */
    byte[] desIv = {1,2,3,4,5,6,7,0};
    
    /**
     * Static, so all instances and the static sessionMAC see one salt; each constructor call
     * overwrites it with the first 16 bytes of the default key.
     */
    static byte[] SaltMAC = new byte[16];
    
    /**
     * Generated once per instance: getPublicKey exports the public half and getSecretKey uses the
     * private half.
     */
    DHPublicKey dhPublicKeyA;
    DHPrivateKey dhPrivateKeyA;
    
    CryptoUtils(String dh_p, String dh_g) {
        secretKey = hexStrToBytes(CryptoUtils.defaultSecret);
        
        secretKeyBk = new byte[128];
        
        System.arraycopy(secretKey, 0, SaltMAC, 0, 16);

        this.p = new BigInteger(dh_p, 16);
        this.g = new BigInteger(dh_g, 16);
        
        // On failure the exception is only printed and both key fields stay null, so a later
        // getPublicKey or getSecretKey call on this instance throws NullPointerException.
        try {
	        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
	        DHParameterSpec dhSpec = new DHParameterSpec(this.p, this.g);
	        kpg.initialize(dhSpec);
	        KeyPair key = kpg.generateKeyPair();
	        this.dhPublicKeyA = (DHPublicKey) key.getPublic();
	        this.dhPrivateKeyA = (DHPrivateKey) key.getPrivate();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }
    
    CryptoUtils() {
    	this(CryptoUtils.dh_P, CryptoUtils.dh_G);
    }
    
    /**
     * Overwrites the shared salt with the first 16 bytes of buf; buf shorter than 16 bytes makes
     * arraycopy throw.
     */
    public void setSaltMAC(byte[] buf) {
    	System.arraycopy(buf, 0, CryptoUtils.SaltMAC, 0, 16);
    }
    
    /**
     * Resets the salt from the current active key, which after updateSecretKey is the derived
     * secret rather than the default.
     */
    public void clearSaltMac() {
    	System.arraycopy(this.secretKey, 0, CryptoUtils.SaltMAC, 0, 16);
    }
    
    /**
     * Restores the default active key as a fresh array; the staging buffer and the salt keep their
     * values.
     */
    public void clearSecret() {
    	this.secretKey = hexStrToBytes(CryptoUtils.defaultSecret);
    }
 
    /**
     * Reads peerPublicKey as an unsigned big-endian Y, builds a DH public key in this instance's
     * group, and runs one key-agreement phase with the local private key. The raw secret is
     * right-aligned in the staging buffer: a 127-byte secret gets offset 1 and one leading zero.
     * The active key changes only when updateSecretKey is called, and checked failures are printed
     * and leave the buffer untouched.
     */
    public void getSecretKey(byte[] peerPublicKey) {
        BigInteger y;

        // Signum 1 keeps a leading byte of 0x80 or more from being read as a negative Y.
        y = new BigInteger(1, peerPublicKey);
        
        DHPublicKeySpec dhSpec = new DHPublicKeySpec(y, this.p, this.g);
        DHPublicKey dhpk;
        
        try {
            KeyFactory kf = KeyFactory.getInstance("DH");
            dhpk = (DHPublicKey) kf.generatePublic(dhSpec);
        
            // Both keys pass through their X.509 and PKCS#8 encodings so KeyAgreement gets key
            // objects from the same DH KeyFactory.
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(dhpk.getEncoded());
            PublicKey pubKey = kf.generatePublic(x509KeySpec);
            
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(this.dhPrivateKeyA.getEncoded());
            PrivateKey priKey = kf.generatePrivate(pkcs8KeySpec);

            /*
             * Prepare to generate the secret key with the private key of user A
             * and public key of user B
             */
            KeyAgreement ka = KeyAgreement.getInstance(kf.getAlgorithm());
            ka.init(priKey);
            ka.doPhase(pubKey, true);

            /*
             * At this stage, both A and B have the same secret.
             */
            SecretKey sk = new javax.crypto.spec.SecretKeySpec(ka.generateSecret(), "RAW");
            byte[] tmp = sk.getEncoded();

            // Precondition: the secret is at most 128 bytes; a longer one makes offset negative
            // and arraycopy throws.
            int offset = this.secretKeyBk.length - tmp.length;
            
            // Zeroing first clears any leftover bytes of a longer earlier secret from the padding
            // area.
            Arrays.fill(this.secretKeyBk, (byte) 0);
            System.arraycopy(tmp, 0, this.secretKeyBk, offset, tmp.length);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the local Y as exactly 128 bytes. toByteArray gives minimal two's-complement bytes,
     * so a Y with its top bit set gains a 0x00 sign byte (129 bytes), and the else branch keeps
     * the last 128. A shorter Y is left-padded with zeros, so 126 bytes get offset 2. When the
     * length is already 128, the array from toByteArray is returned as is.
     */
    public byte[] getPublicKey() {
        byte[] key = this.dhPublicKeyA.getY().toByteArray();
        byte[] key2 = key;
        int offset;
        
        /* Y should be 128 bytes */
        if (key.length != 128) {
        	key2 = new byte[128];

        	if (key.length < 128) {
	        	offset = 128 - key.length;
	        	Arrays.fill(key2, (byte) 0);
	            System.arraycopy(key, 0, key2, offset, key.length);
        	}
        	else {
        		offset = key.length - 128;
	            System.arraycopy(key, offset, key2, 0, 128);
        	}
        }

        return key2;
    }
    
    /**
     * Copies all 128 staging bytes over the start of the active key, which must be at least 128
     * bytes long; call it after getSecretKey so encrypt, decrypt and xor use the agreed secret.
     */
    public void updateSecretKey() {
    	System.arraycopy(this.secretKeyBk, 0, this.secretKey, 0, this.secretKeyBk.length);
    }
    
    /**
     * Uses 8 bytes of the active key from keyIdx as the DES key, so keyIdx + 8 must not exceed the
     * key length. It encrypts in CBC mode with PKCS5 padding and the fixed IV, so output is a
     * multiple of 8 bytes: 13 bytes in give 16 out. Any failure, including a bad keyIdx, is
     * printed and yields null.
     */
    public byte[] encrypt(byte[] datasource, int keyIdx) {
        try {  
        	byte[] key;
        	
        	key  = new byte[8];
        	System.arraycopy(this.secretKey, keyIdx, key, 0, 8);
        	
        	  
            DESKeySpec desKey = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(this.desIv);

            // encrypt in CBC mode
            cipher.init(Cipher.ENCRYPT_MODE, securekey, iv);  
            return cipher.doFinal(datasource);  
        } catch (Throwable e) {  
        	e.printStackTrace();
        } 
        
        return null;
    } 
    
    /**
     * Same key slice and IV as encrypt but with NoPadding: src must be a multiple of 8 bytes, and
     * padding added by encrypt stays in the returned bytes. The key slice is copied before the
     * try, so a bad keyIdx throws here instead of returning null; checked cipher failures return
     * null.
     */
    public byte[] decrypt(byte[] src, int keyIdx) {
    	byte[] key  = new byte[8];
    	System.arraycopy(this.secretKey, keyIdx, key, 0, 8);

        // DES algorithm  
        try {
            DESKeySpec desKey = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);

            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            IvParameterSpec iv = new IvParameterSpec(this.desIv);

            // decrypt in CBC mode
            cipher.init(Cipher.DECRYPT_MODE, securekey, iv);
            return cipher.doFinal(src);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        
        return null;
    }    

    /**
     * XORs each byte with the active key, stepping from keyIdx modulo 128: with keyIdx 120, byte
     * 10 uses key byte 2. The caller's array is changed in place and returned, so a second call
     * with the same keyIdx restores the input.
     */
    public byte[] xor(byte[] srcd, int keyIdx) {
    	byte[] src = srcd;
    	
    	for (int i = 0; i < src.length; i++)
    		src[i] ^= this.secretKey[(i + keyIdx) % 128];
    	
    	return src;
    }
    
    /**
     * SHA-256 over the shared salt followed by buf, giving 32 bytes; any exception yields null.
     */
    public static byte[] sessionMAC(byte[] buf)  { 
    	byte[] result = null;
    	
	    try { 
	        MessageDigest md = MessageDigest.getInstance("SHA-256");
	        md.update(SaltMAC);
	        md.update(buf);
	        result = md.digest();
	     } catch(Exception ignored) {
	     }  
     
        return result;
    }
    
    /**
     * 16-byte MD5 digest of buf, or null if any exception occurs.
     */
    public static byte[] getMD5(byte[] buf)  { 
    	byte[] result = null;
    	
	    try { 
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(buf);
	        result = md.digest();
	     } catch(Exception ignored) {
	     }  
     
        return result;
    }
    
    /**
     * 20-byte SHA-1 digest of buf, or null if the algorithm is unavailable.
     */
    public static byte[] getSHA(byte[] buf)
    {
          MessageDigest	alga;

          try {
        	  alga = MessageDigest.getInstance("SHA-1"); 
              alga.update(buf);

              return alga.digest();
          } catch (NoSuchAlgorithmException e) {
              e.printStackTrace();
          }  
          return null;
    }
    
    /**
     * Draws from 0..n-1 and maps 0 to 1, so results lie in 1..max(1, n-1), and for n above 2 the
     * value 1 is twice as likely as each other value; n must be positive or nextInt throws.
     */
    public static int getRand(int n) 
    {
        SecureRandom random = new SecureRandom();
        
    	int r = random.nextInt(n);
    	
    	if (r == 0)
    		r = 1;
    	
    	return r;
    }
    
    /**
     * An interrupt is printed and swallowed, so the sleep can end early and the thread's interrupt
     * flag stays cleared.
     */
    public static void SleepMs(int ms) {
    	try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Lowercase hex, two digits per byte: {0x0A, 0xFF} gives "0aff"; null or empty input gives
     * null rather than an empty string.
     */
    public static String bytes2String(byte[] b) {  
		if ((b == null) || (b.length == 0)) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder("");  
  
        for (int i = 0; i < b.length; i++) {  
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "ff".
            int v = b[i] & 0xFF;  
            String hv = Integer.toHexString(v);  
            if (hv.length() < 2) {  
                sb.append(0);  
            }  
            sb.append(hv);  
        }  
        
        return sb.toString();  
     }  
     
    /**
     * Reads pairs of hex digits: an odd last digit is ignored ("abc" gives one byte 0xab), null or
     * empty input gives null, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexStrToBytes(String str) {
     	if ((str == null) || (str.length() == 0)) {
     		return null;
     	}

     	byte[] byteArray = new byte[str.length() / 2];
     	for (int i = 0; i < byteArray.length; i++) {
     		String subStr = str.substring(2 * i, 2 * i + 2);
     		byteArray[i] = ((byte) Integer.parseInt(subStr, 16));
     	}

     	return byteArray;
    }


}
