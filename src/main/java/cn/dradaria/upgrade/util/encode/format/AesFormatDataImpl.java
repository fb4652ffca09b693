/*
 * Encrypts a request's parameter map into a single ciphertext entry, and decrypts response strings
 * with AES using the key and IV strings the caller passes in. encodeParms stamps the map with the
 * current time in seconds and flattens every entry into a URL-encoded query string through
 * packageParms. It then encrypts that string with the nested Aes128 helper and rewrites the
 * caller's map in place. decodeOuput reverses the cipher and drops a fixed-length prefix. Aes128
 * pads or cuts the key and IV to 16 characters before every call and reports any crypto failure as
 * null, which decodeOuput turns into an exception.
 */
package cn.dradaria.upgrade.util.encode.format;

import cn.dradaria.upgrade.util.encode.InterceptorClientException;
import cn.dradaria.upgrade.util.encode.crypto.AesCbc128;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AesFormatDataImpl implements FormatData {

    private final int intervalTime;

    public AesFormatDataImpl() {
        this(FormatData.DEFAULT_INTERVAL_SECOND);
    }

    public AesFormatDataImpl(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    @Override
    public void encodeParms(Map<String, Object> parms, String key, String iv) throws
            InterceptorClientException {
        // This method writes the timestamp and result keys itself, so a map that already holds
        // either is rejected before anything in it is changed.
        if (parms.containsKey(FormatData.FORMAT_DATA_TIMESTAMP) || parms.containsKey(FormatData
                .FORMAT_DATA_RESULT)) {
            throw new InterceptorClientException(InterceptorClientException.EXCEPTION_FORBIDDEN_TOKEN);
        }
        // The timestamp is in seconds, not milliseconds, and is added before packaging so that it
        // becomes part of the encrypted string.
        parms.put(FormatData.FORMAT_DATA_TIMESTAMP, TimeUnit.MILLISECONDS.toSeconds(System
                .currentTimeMillis()));
        String dataResult = packageParms(parms);
        // The token id is read before the map is cleared because it is sent again in the clear. If
        // it is absent it is stored back as null, and a value that is not a String throws
        // ClassCastException here.
        String authTokenId = (String) parms.get(FormatData.AUTH_TOKEN_ID);
        // The map is changed in place, so it must be modifiable. Afterwards callers see only the
        // two entries below. If encryption fails, Aes128 returns null and that null is stored as
        // the result.
        parms.clear();
        parms.put(FormatData.FORMAT_DATA_RESULT, Aes128.encode(dataResult, key, iv));
        parms.put(FormatData.AUTH_TOKEN_ID, authTokenId);
    }

    @Override
    public String decodeOuput(String output, String key, String iv) throws
            InterceptorClientException {
        // Aes128.decode returns null on any crypto exception, such as a wrong key or corrupt
        // ciphertext, so the null check below is how a decryption failure shows up.
        String decodeResult = Aes128.decode(output, key, iv);
        if (decodeResult == null) {
            throw new InterceptorClientException(InterceptorClientException.EXCEPTION_ERROR_ENCODE);
        }
        // This keeps substring from throwing on plaintext shorter than the prefix. A result of
        // exactly that length returns an empty string.
        if (decodeResult.length() < FormatData.TIME_STAMP_LENGTH) {
            throw new InterceptorClientException(InterceptorClientException.EXCEPTION_ERROR_ENCODE);
        }
        // strip the leading timestamp
        return decodeResult.substring(FormatData.TIME_STAMP_LENGTH);
    }

    /**
     * 拼装参数
     *
     * @param parms
     *            参数集合
     */
    private static String packageParms(Map<String, Object> parms) {
        // Builds key=value pairs joined by &, in the map's own iteration order. For example, a
        // LinkedHashMap {a=1, b=[x, y], c=null} gives a=1&b=x&b=y&c=.
        Iterator<Map.Entry<String, Object>> iter = parms.entrySet().iterator();
        StringBuffer parmsStr = new StringBuffer();
        String key = null;
        Object value = null;
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            key = entry.getKey();
            value = entry.getValue();
            try {
                // A collection value repeats its key once per element, with & placed only between
                // its elements here. The separator after the whole entry is added further down.
                if (value instanceof Collection) {
                    Collection<?> valueCollection = (Collection<?>) value;
                    Iterator<?> collectionIt = valueCollection.iterator();
                    boolean firstTag = true;
                    while (collectionIt.hasNext()) {
                        if (firstTag) {
                            firstTag = false;
                        } else {
                            parmsStr.append("&");
                        }
                        parmsStr.append(key).append("=")
                                .append(URLEncoder.encode(collectionIt.next().toString(), "UTF-8"));
                    }
                } else {
                    if (null == value) {
                        value = "";
                    }
                    // Values are URL-encoded as UTF-8, so a space becomes + and an & or = inside a
                    // value cannot split the pairs. Keys are appended without encoding.
                    parmsStr.append(key).append("=").append(
                            URLEncoder.encode(value.toString(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Every JVM must support UTF-8, so this handler is not expected to run.
                e.printStackTrace();
            }
            // The separator is added only while more entries follow, so no & trails the string.
            if (iter.hasNext()) {
                parmsStr.append("&");
            }
        }
        return parmsStr.toString();
    }

    private static class Aes128 {

        private static final int AUTH_INFO_LENGTH = 16;
        private static final int AUTH_SUFFIX_CODE = 0;

        private static final AesCbc128 AES = new AesCbc128();

        /**
         * Normalizes the key and IV with formatAuthInfo before encrypting. Every checked crypto
         * exception is printed and turned into a null return, so callers cannot tell which failure
         * happened.
         */
        static String encode(String data, String key, String iv) {
            key = formatAuthInfo(key);
            iv = formatAuthInfo(iv);
            try {
                return AES.cbc_encrypt(key, iv, data);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Uses the same key and IV normalization as encode. A key longer than 16 characters
         * therefore matches any key that shares its first 16 characters.
         */
        static String decode(String data, String key, String iv) {
            key = formatAuthInfo(key);
            iv = formatAuthInfo(iv);
            try {
                return AES.cbc_decrypt(key, iv, data);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
            return null;
        }

        // truncates or zero-pads the value to 16 characters
        private static String formatAuthInfo(String authInfo) {
            // A null argument throws NullPointerException here. For example, "abc" has 3
            // characters, so the format becomes %013d, which prints 0 as thirteen zeros and gives
            // "abc0000000000000".
            int authInfoLen = authInfo.length();
            if (authInfoLen > AUTH_INFO_LENGTH) {
                authInfo = authInfo.substring(0, AUTH_INFO_LENGTH);
            } else if (authInfoLen < AUTH_INFO_LENGTH) {
                String format = "%0" + (AUTH_INFO_LENGTH - authInfoLen) + "d";
                authInfo += String.format(format, AUTH_SUFFIX_CODE);
            }
            return authInfo;
        }
    }
}
