/*
 * Tests the configuration SDKs against the stub server: unknown user codes, codes and types give
 * null, protocol parsing keeps only the fields a line has, and a cron reload picks up a changed
 * answer but keeps the last JSON object when the server sends something else.
 */
package uml.tech.bigdata.sdkconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.thread.ThreadUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import uml.tech.bigdata.ConfigServer;

public class SdkConfigTest {
    /**
     * Six-field cron with seconds that fires only at minute 0 of each hour, so a reload rarely
     * falls inside a test.
     */
    private static final String CRON = "0 0 * * * *";

    @BeforeClass
    public static void serve() {
        ConfigServer.start();
    }

    private static String url(String key) {
        return ConfigServer.PROPS.getStr(key);
    }

    @Test
    public void unknownUserCodeOrCodeGivesNullAndAbsentFieldsStayAbsent() {
        EngineAlarmSdk engine = new EngineAlarmSdk(url("config.spn_fmi.url"), url("alarm.type.url"), CRON);
        assertNull(engine.getName("U9", "520192_31"));
        assertNull(engine.getLevel("U1", "1_1"));
        assertNull(engine.getTypeName("U9", engine.getType("U9", "520192_31")));
        assertNull(engine.getTypeName(null));
        assertNull(new AlarmSdk(url("config.alarm.url"), url("alarm.type.url"), CRON).getTypeName("Z9"));

        ProtocolSdk protocol = new ProtocolSdk(url("config.protocol.url"), CRON);
        // The line has deviceId and lon but no gpsTime, so gpsTime stays out of the map even
        // though the protocol maps it.
        assertEquals(Map.of("did", "d1", "2602", "116.5"), protocol.parseProtocolString("{\"deviceId\":\"d1\",\"lon\":116.5}"));
        assertTrue(protocol.parseProtocolString("not json").isEmpty());
    }

    @Test
    public void cronReloadPicksUpChangeAndKeepsLastJsonObject() {
        AtomicInteger hits = new AtomicInteger();
        // One-element array, so the handler lambda sees each new answer while the variable stays
        // effectively final.
        String[] answer = {"{\"R1\": {\"name\": \"first\"}}"};
        ConfigServer.SERVER.addAction("/reload.json", (req, res) -> {
            hits.incrementAndGet();
            res.write(answer[0], "application/json");
        });
        // Points the SDK at /reload.json on the same server and reloads every second; getName
        // right after construction already sees "first".
        AlarmSdk sdk = new AlarmSdk(url("alarm.type.url").replace("alarm_type", "reload"), url("alarm.type.url"), "* * * * * *");
        assertEquals("first", sdk.getName("R1"));

        answer[0] = "{\"R1\": {\"name\": \"second\"}}";
        awaitTwoReloads(hits);
        assertEquals("second", sdk.getName("R1"));

        // Not a JSON object: the request still counts as a hit, but the "second" mapping must
        // survive it.
        answer[0] = "<html>busy</html>";
        awaitTwoReloads(hits);
        assertEquals("second", sdk.getName("R1"));
    }

    private static void awaitTwoReloads(AtomicInteger hits) {
        // Waits up to about ten seconds for two more hits, so at least one reload starts after the
        // answer changed; the extra 200 ms lets that reload finish parsing.
        int target = hits.get() + 2;
        for (int i = 0; i < 100 && hits.get() < target; i++) {
            ThreadUtil.sleep(100);
        }
        ThreadUtil.sleep(200);
        assertTrue(hits.get() >= target);
    }
}
