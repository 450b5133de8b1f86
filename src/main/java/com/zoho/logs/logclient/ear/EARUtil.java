/*
 * Encrypts per-service data with AES/CBC/PKCS5Padding and stamps a two-byte header on the output.
 * init chooses the agent-library endpoint when the EncryptAgent class is on the classpath, and the
 * HTTP endpoint otherwise. Until init succeeds, encryption uses a temporary key and IV derived
 * locally by hashing the key token. After that, keys come from the endpoint, and the header's
 * second byte records which kind of key was used.
 */
package com.zoho.logs.logclient.ear;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.common.util.SecureUtils;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class EARUtil {

    private static final String EAR_CLASS = "com.zoho.ear.encryptagent.EncryptAgent";

    /**
     * Class presence is checked once, when this class loads.
     */
    private static final boolean IS_EAR_AGENT_PRESENT = ReflectionUtil.isClassPresent(EAR_CLASS);

    /**
     * volatile so the unsynchronized readers see the value that the synchronized init writes.
     */
    private static volatile boolean init = false;

    private static EAREndPoint endPointInstance;

    private static final byte MAGIC_BYTE = (byte) 0xAA;

    private static final ConcurrentHashMap<String, Tuple<Cipher, Boolean>> SERVICE_VS_ENCRYPTION_CIPHER = new ConcurrentHashMap<>();


    private static class EncryptionConstants {
        private static final int VERSION = 0;
        private static final String ALGORITHM = "AES";
        private static final String MODE = "CBC";
        private static final String PADDING = "PKCS5Padding";
        private static final String TRANSFORMATION = StringUtil.combineStrings("/", ALGORITHM, MODE, PADDING);
        private static final int MAX_PAD_SIZE = 16;
    }

    static synchronized void init(String agentEAROAuthRefreshToken, String earDomain) throws Exception {
        if (init) {
            return;
        }
        // The endpoint is created only once. If its init throws, init stays false and a later call
        // retries on the same endpoint.
        if (endPointInstance == null)  {
            endPointInstance = IS_EAR_AGENT_PRESENT ? new EARAgentEndPoint(agentEAROAuthRefreshToken): new EARHttpEndPoint(agentEAROAuthRefreshToken, earDomain);
        }
        endPointInstance.init();
        init = true;
        SERVICE_VS_ENCRYPTION_CIPHER.clear();
    }

    static boolean initialized() {
        return init;
    }

    static Tuple<byte[], byte[]> getKeyAndIV(String service) throws Exception {
        if (!init) {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.ERROR, "Not initialized!");
        }
        return endPointInstance.getKeyAndIV(service, EncryptionConstants.VERSION);
    }

    static Tuple<byte[], byte[]> getTempKeyAndIV(String service) {
        String keyToken = EAREndPoint.getKeyToken(service, EncryptionConstants.VERSION);
        // SHA-256 yields 32 bytes, giving an AES-256 key, and MD5 yields 16 bytes, matching the
        // AES block size needed for the IV.
        byte[] tempKey = SecureUtils.sha256(keyToken);
        byte[] tempIV = SecureUtils.md5(keyToken);
        return new Tuple<>(tempKey, tempIV);
    }

    static Tuple<Cipher, Boolean> getEncryptionCipher(String service) throws Exception {
        // The flag is read once, so the key choice and the returned flag agree even if init
        // completes during the call.
        boolean copiedInit = init;
        Tuple<byte[], byte[]> keyAndIV = copiedInit ? getKeyAndIV(service) :  getTempKeyAndIV(service);
        Cipher encryptionCipher = getEncryptionCipher(keyAndIV.t1, keyAndIV.t2);
        return new Tuple<>(encryptionCipher, copiedInit);
    }

    static Cipher getEncryptionCipher(byte[] key, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        Key keySpec = new SecretKeySpec(key, EncryptionConstants.ALGORITHM);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance(EncryptionConstants.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher;
    }

    static byte[] getByteArrayForCipherText(int plainTextLength, int reserveBytes) {
        // Padding is always between 1 and 16 bytes. A 20-byte input gets 16 - 4 = 12, giving 32
        // plus reserveBytes. A 32-byte input gets a full extra 16, matching PKCS5's extra block
        // when the length is aligned.
        int padding = EncryptionConstants.MAX_PAD_SIZE - (plainTextLength % EncryptionConstants.MAX_PAD_SIZE);
        return new byte[reserveBytes + plainTextLength + padding];
    }

    static byte[] encryptAndAddHeader(String service, byte[] plainText, int reserveBytes) throws Exception {
        Tuple<Cipher, Boolean> encryptionCipher = SERVICE_VS_ENCRYPTION_CIPHER.get(service);
        if (encryptionCipher == null) {
            encryptionCipher = getEncryptionCipher(service);
        }

        byte[] cipherText = getByteArrayForCipherText(plainText.length, reserveBytes);
        // Ciphertext is written after the reserved bytes. addHeader writes bytes 0 and 1, so
        // reserveBytes must be at least 2 or the header overwrites ciphertext.
        encryptionCipher.t1.doFinal(plainText, 0, plainText.length, cipherText, reserveBytes);

        // t2 is true when an endpoint key was used, so it is negated to mark the temporary-key
        // case.
        addHeader(cipherText, !encryptionCipher.t2);
        return cipherText;
    }

    private static void addHeader(byte[] input, boolean isTempKeyUsed) {
        byte header;
        if (isTempKeyUsed) {
            // The second byte is 0x70 for the temporary key and 0x60 for an endpoint key, always
            // after the 0xAA magic byte.
            header = 0x70;
        } else {
            header = 0x60;
        }
        input[0] = MAGIC_BYTE;
        input[1] = header;
    }
}
