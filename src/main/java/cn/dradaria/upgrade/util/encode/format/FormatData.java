/*
 * Defines how a parameter map is turned into one encrypted entry and how a response string is
 * decrypted, along with the map keys and lengths that implementations share.
 */
package cn.dradaria.upgrade.util.encode.format;

import cn.dradaria.upgrade.util.encode.InterceptorClientException;

import java.util.Map;

public interface FormatData {
    /*KEY*/
    public static final String FORMAT_DATA_TIMESTAMP = "format_data_timestamp";
    public static final String FORMAT_DATA_SIGN = "format_data_sign";
    /**
     * Key that holds the ciphertext after encodeParms. This key and the timestamp key are
     * reserved, and encodeParms rejects a map that already contains either.
     */
    public static final String FORMAT_DATA_RESULT = "format_data_result";
    public static final String AUTH_TOKEN_ID = "auth_token_id";
    /*时间戳间隔*/
    public static final int DEFAULT_INTERVAL_SECOND = 1800;
    /**
     * Number of leading characters that decodeOuput removes from the decrypted text.
     */
    public static final int TIME_STAMP_LENGTH = 8;

    /**
     * 加密参数
     *
     * @param parms 需要加密的参数
     * @param key   密钥
     * @param iv    混淆因子
     */
    void encodeParms(Map<String, Object> parms, String key, String iv) throws
            InterceptorClientException;

    /**
     * 解密输出
     *
     * @param output 需要解密的参数
     * @param key    密钥
     * @param iv     混淆因子
     * @return 解密后的参数
     */
    String decodeOuput(String output, String key, String iv) throws InterceptorClientException,
            InterceptorClientException;
}
