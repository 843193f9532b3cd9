package example;

import com.lvrenyang.utils.TimeUtils;

import java.util.Map;

import om.example.hxjblinklibrary.util.PipeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of PipeUtils and TimeUtils: "{v0|v1|...}" to JSON and back into a map, and a busy wait.
 * Run: mvn -q test -Dtest=UtilsExample
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsExample {

    @Test
    public void run() throws Exception {
        String json = PipeUtils.buildJson("{28|DC:0D:30:00:00:01|4|3A7F|1}", PipeUtils.fieldNames);
        System.out.println("buildJson: " + json);
        System.out.println("fromJson2: " + PipeUtils.fromJson2(json, Map.class));
        System.out.println("buildJson of \"28|DC\" (no braces): \"" + PipeUtils.buildJson("28|DC", PipeUtils.fieldNames) + "\"");

        long start = System.nanoTime();
        TimeUtils.WaitMs(500);
        System.out.println("WaitMs(500) returned after " + (System.nanoTime() - start) / 1000000 + " ms");
    }
}
