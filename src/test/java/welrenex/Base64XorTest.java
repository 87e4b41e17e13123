package welrenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The schema expressions' base64 and XOR operations, through ExpressionEvaluator and XorUtil. */
@RunWith(RobolectricTestRunner.class)
public class Base64XorTest {

    /** Runs the given expressions in order over the variables, with "|" between fields. */
    private static Map<String, String> run(Map<String, String> variables, String... expressions) {
        StringBuilder program = new StringBuilder();
        for (int i = 0; i < expressions.length; i++) {
            // Each expression is stored under its own variable. PROGRAM lists them in order. Two
            // expressions give "EXPRESSION:0,EXPRESSION:1".
            variables.put("EXPRESSION:" + i, expressions[i]);
            program.append(i == 0 ? "" : ",").append("EXPRESSION:").append(i);
        }
        variables.put("PROGRAM", program.toString());
        // The separator is a regex, so the "|" is escaped. The variables map is filled in place
        // before evaluation.
        return new ExpressionEvaluator("PROGRAM", variables, "\\|").evaluate();
    }

    @Test
    public void xorStringGivesOneLineOfBase64ThatXorsBackToTheInput() {
        // Long enough for the encoder to break lines, which must not reach the result.
        String input = "user=12345&device=phone&country=de&session=0123456789abcdef0123456789abcdef";

        String encoded = XorUtil.xorString(input, "key");

        // (?s) lets "." cross line breaks, so a newline anywhere in the result fails the match.
        assertFalse(encoded.matches("(?s).*\\s.*"));
        // The basic decoder rejects line breaks, so decoding here also checks the single-line
        // form.
        byte[] xored = java.util.Base64.getDecoder().decode(encoded);
        // XOR with the same key twice gives back the original bytes.
        assertArrayEquals(input.getBytes(StandardCharsets.UTF_8),
                XorUtil.xorBytes(xored, "key".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void encode64AndDecode64TurnValuesIntoBase64AndBack() {
        Map<String, String> variables = new HashMap<String, String>();
        variables.put("SHORT", "hello");
        // The non-ASCII characters check that the UTF-8 bytes survive the round trip. The length
        // makes the base64 output long enough to break lines.
        String text = "Grüße aus Köln – a value longer than one line of base64 output, 0123456789";
        variables.put("TEXT", text);

        Map<String, String> encoded = run(variables, "ENCODE_64|SHORT", "ENCODE_64|TEXT");
        // "hello" is 5 bytes, which become 8 base64 characters with one "=" of padding.
        assertEquals("aGVsbG8=", encoded.get("SHORT"));
        assertFalse(encoded.get("TEXT").contains("\n"));

        // A copy is passed because run adds its EXPRESSION and PROGRAM variables to the map it is
        // given.
        Map<String, String> decoded = run(new HashMap<String, String>(encoded), "DECODE_64|SHORT", "DECODE_64|TEXT");
        assertEquals("hello", decoded.get("SHORT"));
        assertEquals(text, decoded.get("TEXT"));
    }

    @Test
    public void xorDecodeThenDecode64ThenXorGivesBackTheInput() {
        Map<String, String> result = run(new HashMap<String, String>(),
                "XOR_DECODE|CODED|k|secret-1234",
                "DECODE_64|CODED",
                "XOR|PLAIN|k|${CODED}");

        assertEquals("secret-1234", result.get("PLAIN"));
    }
}
