package uml.tech.bigdata.sdkconfig;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import uml.tech.bigdata.util.SpnFmiSdk;

/**
 * Protocol configuration: a JSON object mapping each field name of a raw line to the attribute id
 * it carries, e.g. {"deviceId": "did", "gpsTime": "3014"}.
 */
public class ProtocolSdk {
    private final SpnFmiSdk protocol;

    public ProtocolSdk(String url, String cron) {
        protocol = new SpnFmiSdk(url, cron);
    }

    /**
     * Parses one raw JSON line into attribute id -> value text. Fields the line lacks stay out of
     * the map; a line that is not a JSON object gives an empty map.
     */
    public Map<String, String> parseProtocolString(String message) {
        Map<String, String> map = new HashMap<>();
        if (!JSONUtil.isTypeJSONObject(message)) {
            return map;
        }
        JSONObject line = JSONUtil.parseObj(message);
        protocol.allSpnFmi.forEach((field, id) -> {
            if (line.containsKey(field)) {
                map.put(id.toString(), line.getStr(field));
            }
        });
        return map;
    }
}
