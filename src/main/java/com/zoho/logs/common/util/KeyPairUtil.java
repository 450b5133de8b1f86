/*
 * Loads RSA private keys, given as hex-encoded PKCS#8 values, from an XML file into a map by key
 * name. It then decrypts Base64 RSA-OAEP (SHA-256) ciphertext with a chosen key from that map.
 * initPrivateKeys is meant to run first to build the map, and decryptText takes that map on each
 * call. Cipher objects are cached one per thread.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.util.xml.XMLReader;
import com.zoho.logs.shaded.org.apache.commons.codec.binary.Base64;
import com.zoho.logs.shaded.org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;

public class KeyPairUtil {

    private static final Logger LOGGER = Logger.getLogger(KeyPairUtil.class.getName());
    /**
     * Cipher instances hold mutable state, so each thread gets its own rather than sharing one.
     */
    private static final ThreadLocal<Cipher> CIPHER_THREADLOCAL = new ThreadLocal<Cipher>();
    public static final String ALGORITHM_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    public static final String ALGORITHM = "RSA";

    public static final String XPATH_KEYS = "//keys/key";
    public static final String XPATH_KEY_NAME= "@key_name";
    public static final String XPATH_KEY_VALUE= "@key_value";
    public static final String CROSS_DC_KEY = "crossdc";

    public static Cipher getCipher() throws Exception {
        Cipher cipher = CIPHER_THREADLOCAL.get();
        if (cipher == null) {
            // Created lazily on a thread's first use and then reused by that thread for every
            // later call.
            cipher = Cipher.getInstance(ALGORITHM_TRANSFORMATION);
            CIPHER_THREADLOCAL.set(cipher);
        }
        return cipher;
    }

    public static PrivateKey getPrivateKey(String hexEncodedPrivateKey) throws Exception {
        // The hex text must decode to DER bytes in PKCS#8 form, or generatePrivate throws.
        byte[] keyBytes = Hex.decodeHex(hexEncodedPrivateKey.toCharArray());

        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
        PrivateKey pk = kf.generatePrivate(spec);

        return pk;
    }

    public static String decryptText(String msg, String keyName, Map<String, PrivateKey> privatekeyMap) throws Exception {
        Cipher cipher = getCipher();
        // The cached cipher is re-initialised on every call, so state from an earlier use on this
        // thread does not carry over.
        cipher.init(Cipher.DECRYPT_MODE, privatekeyMap.get(keyName));
        // The message is Base64-decoded before decryption, and the plaintext bytes are read as
        // UTF-8.
        return new String(cipher.doFinal(Base64.decodeBase64(msg)), StandardCharsets.UTF_8.name());
    }

    public static Map<String, PrivateKey> initPrivateKeys(String path) {
        Map<String, PrivateKey> privatekeyMap = new HashMap<String, PrivateKey>();
        try {
            Document doc = XMLReader.initXMLDocument(path);
            XPath xpath = XMLReader.initXPath();

            // Names and values are read in two separate passes and paired by index, so the nth
            // name gets the nth value. A duplicate name keeps its last value.
            String[] keyNames = XMLReader.processExpression(doc, xpath, XPATH_KEYS, XPATH_KEY_NAME);
            String[] keyValues = XMLReader.processExpression(doc, xpath, XPATH_KEYS, XPATH_KEY_VALUE);

            for (int index = 0; index < keyNames.length; index++) {
                privatekeyMap.put(keyNames[index], getPrivateKey(keyValues[index]));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception {0} while initialising private key", new Object[]{e});
            // Any failure, including a single bad key or fewer values than names, discards every
            // loaded key and returns an immutable empty map.
            privatekeyMap = Collections.emptyMap();
        }
        return privatekeyMap;
    }
}
