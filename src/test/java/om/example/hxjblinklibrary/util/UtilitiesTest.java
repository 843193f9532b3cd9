/*
 * Checks PipeUtils.buildJson, which turns a braced, pipe-separated list into a JSON object keyed
 * by the given names, and TimeUtils.WaitMs, which blocks for a number of milliseconds.
 */
package om.example.hxjblinklibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lvrenyang.utils.TimeUtils;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PipeUtils and TimeUtils. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private static final String[] KEYS = {"a", "b", "c"};

    @Test
    public void buildJsonMapsTheValuesToTheKeysAndPadsMissingOnes() {
        // Missing trailing values become empty strings: two values for three keys give c as "".
        assertEquals("{\"a\":\"1\",\"b\":\"x y\",\"c\":\"\"}", PipeUtils.buildJson("{1|x y}", KEYS));
        // Empty fields give empty strings, and the trailing empty fields of "{|2||}" are accepted,
        // although "{1|2|3|4}" with four values is rejected below.
        assertEquals("{\"a\":\"\",\"b\":\"2\",\"c\":\"\"}", PipeUtils.buildJson("{|2||}", KEYS));
        Map<?, ?> map = PipeUtils.fromJson2(PipeUtils.buildJson("{1|2|3}", KEYS), Map.class);
        assertEquals("3", map.get("c"));
        // An empty text gives null rather than an empty map.
        assertNull(PipeUtils.fromJson2("", Map.class));
    }

    @Test
    public void buildJsonRejectsWhatItCannotConvert() {
        // No text, missing braces, empty braces and more values than keys each give an empty
        // string.
        for (String text : new String[]{null, "", "1|2", "{1|2", "1|2}", "{}", "{1|2|3|4}"}) {
            assertEquals(String.valueOf(text), "", PipeUtils.buildJson(text, KEYS));
        }
    }

    @Test
    public void waitMsReturnsAfterTheGivenTime() {
        long start = System.nanoTime();
        TimeUtils.WaitMs(300);
        long waited = (System.nanoTime() - start) / 1000000;
        // Integer division truncates, so a full 300 ms wait can measure 299; the 2000 ms bound
        // leaves room for a slow machine.
        assertTrue(waited + " ms", waited >= 299 && waited < 2000);
        start = System.nanoTime();
        // A negative wait returns at once instead of throwing.
        TimeUtils.WaitMs(-5);
        assertTrue((System.nanoTime() - start) / 1000000 < 50);
    }
}
