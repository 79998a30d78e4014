package uml.tech.bigdata.util;

import cn.hutool.cron.CronUtil;
import cn.hutool.cron.task.Task;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SpnFmiSdk {
    public Map<String, Map<String, String>> alarmMap = Collections.synchronizedMap(new HashMap<>());
    // volatile: the cron thread replaces it while Spark threads read it
    public volatile JSONObject allSpnFmi = new JSONObject();
    private Log log = LogFactory.get();
    private String url = "http://192.168.11.8/spn_fmi.xml";

    public SpnFmiSdk() {
        log.info("初始化内部报警工具");
        init();
    }

    public SpnFmiSdk(String url) {
        this.url = url;
        log.info("初始化内部报警工具 {}", url);
        init();
    }

    public SpnFmiSdk(String url, String cron) {
        this.url = url;
        log.info("初始化内部报警工具 {}", url);
        init();
        if (!CronUtil.getScheduler().isStarted()) {
            // Set before start so cron expressions with a seconds field match; the scheduler is
            // global, so one already started keeps its own setting. A daemon lets the batch end.
            CronUtil.setMatchSecond(true);
            CronUtil.start(true);
        }
        CronUtil.schedule(cron, (Task) () -> {
            log.info("更新配置信息");
            init();
        });
    }

    // Reloads the configuration; keeps the previous one if the response is not a JSON object
    private void init() {
        String content = HttpUtil.get(this.url);
        if (JSONUtil.isTypeJSONObject(content)) {
            // Replaces the whole object, so a JSONObject returned earlier by getUserSpnFmi keeps
            // the old data.
            allSpnFmi = new JSONObject(content);
        }
    }

    public JSONObject getUserSpnFmi(String userCode) {
        // Returns null for an unknown user code; the getters below need a non-null userSpnFmi.
        return allSpnFmi.get(userCode, JSONObject.class);
    }

    /**
     * Returns null when this user has no entry for spnFmi.
     */
    public String getName(JSONObject userSpnFmi, String spnFmi) {
        JSONObject jsonObject = userSpnFmi.get(spnFmi, JSONObject.class);
        if (jsonObject != null) {
            return jsonObject.get("name", String.class);
        }
        return null;
    }

    public String getLevel(JSONObject userSpnFmi, String spnFmi) {
        JSONObject jsonObject = userSpnFmi.get(spnFmi, JSONObject.class);
        if (jsonObject != null) {
            return jsonObject.get("level", String.class);
        }
        return null;
    }

    public String getType(JSONObject userSpnFmi, String spnFmi) {
        JSONObject jsonObject = userSpnFmi.get(spnFmi, JSONObject.class);
        if (jsonObject != null) {
            return jsonObject.get("type", String.class);
        }
        return null;
    }
}
