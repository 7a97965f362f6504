/*
 * Checks that BasicAuth.encode gives the standard Base64 of the user, a colon and the password,
 * encoded as UTF-8.
 */
package EvviDor.WebCamera;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Test;

public class BasicAuthTest {

    @Test
    public void encodesUserColonPasswordAsBase64OfItsBytes() {
        // The first three pairs make 4, 5 and 6 bytes, so their Base64 ends with two, one and no
        // '='. The fourth pair has a two-byte UTF-8 character, and the last pair is a bare colon.
        String[][] credentials = {{"ab", "c"}, {"ab", "cd"}, {"ab", "cde"}, {"jörg", "x"}, {"", ""}};
        for (String[] pair : credentials) {
            byte[] bytes = (pair[0] + ":" + pair[1]).getBytes(StandardCharsets.UTF_8);
            assertEquals(Base64.getEncoder().encodeToString(bytes), BasicAuth.encode(pair[0], pair[1]));
        }
    }
}
