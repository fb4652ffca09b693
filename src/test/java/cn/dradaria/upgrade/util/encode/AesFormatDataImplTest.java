/*
 * Checks AesFormatDataImpl, the encoding that every request and reply passes through, by pairing
 * it with AesCbc128 directly. The key and IV are the auth key and auth id fitted to 16 characters,
 * written out as KEY16 and IV16. With them the tests decrypt what encodeParms produced and encrypt
 * replies for decodeOuput to read. The expected InterceptorClientException codes are checked
 * through assertCode.
 */
package cn.dradaria.upgrade.util.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.dradaria.upgrade.util.encode.crypto.AesCbc128;
import cn.dradaria.upgrade.util.encode.format.AesFormatDataImpl;
import cn.dradaria.upgrade.util.encode.format.FormatData;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The request encoding that every server call rests on. */
public class AesFormatDataImplTest {
    private static final String ID = "app-1";
    private static final String KEY = "a-key-longer-than-sixteen";
    // formatAuthInfo cuts or zero-pads to 16 characters
    private static final String KEY16 = "a-key-longer-tha";
    /**
     * "app-1" has five characters, so eleven '0' are appended to reach 16 for the IV.
     */
    private static final String IV16 = "app-100000000000";

    private final FormatData format = new AesFormatDataImpl();

    @Test
    public void encodedParametersDecryptToTheFormWithTimestamp() throws Exception {
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put("version_code", 3);
        parms.put(FormatData.AUTH_TOKEN_ID, ID);
        format.encodeParms(parms, KEY, ID);

        // Encoding leaves only the plain auth_token_id and the cipher in the map; version_code now
        // travels only inside the encrypted form.
        assertEquals(2, parms.size());
        assertEquals(ID, parms.get(FormatData.AUTH_TOKEN_ID));
        String cipher = (String) parms.get(FormatData.FORMAT_DATA_RESULT);
        // The cipher is lowercase hex text, which is what the server's cbc_decrypt takes from the
        // form field.
        assertTrue(cipher, cipher.matches("[0-9a-f]+"));
        String form = new AesCbc128().cbc_decrypt(KEY16, IV16, cipher);
        assertTrue(form, form.contains("version_code=3"));
        assertTrue(form, form.contains("auth_token_id=" + ID));
        // The timestamp is added inside the encrypted form, not as a plain parameter beside it.
        assertTrue(form, form.matches(".*format_data_timestamp=\\d+.*"));
    }

    @Test
    public void decodeOuputStripsTheTimestamp() throws Exception {
        // A reply is an eight-character prefix followed by the JSON, the layout the server makes
        // with its %08d seconds stamp; the trailing newline checks that decodeOuput still finds
        // the cipher.
        String reply = new AesCbc128().cbc_encrypt(KEY16, IV16, "12345678{\"code\":0}") + "\n";
        assertEquals("{\"code\":0}", format.decodeOuput(reply, KEY, ID));
    }

    @Test
    public void reservedParameterAndShortReplyAreRefused() throws Exception {
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put(FormatData.FORMAT_DATA_RESULT, "x");
        // The encoder stores its own output under format_data_result, so a caller's parameter of
        // that name is refused with code 1.
        assertCode(1, () -> format.encodeParms(parms, KEY, ID));
        // Seven characters is one fewer than the eight-character prefix, so decoding has no JSON
        // left and fails with code 2.
        String shortReply = new AesCbc128().cbc_encrypt(KEY16, IV16, "1234567");
        assertCode(2, () -> format.decodeOuput(shortReply, KEY, ID));
    }

    /**
     * Runnable cannot throw the checked InterceptorClientException, so the lambdas below need this
     * interface.
     */
    private interface Call {
        void run() throws InterceptorClientException;
    }

    /**
     * Passes only when the call throws and the exception's code equals code; a normal return fails
     * the test.
     */
    private static void assertCode(int code, Call call) {
        try {
            call.run();
            fail("no InterceptorClientException");
        } catch (InterceptorClientException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
