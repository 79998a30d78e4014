package uml.tech.bigdata.sdkconfig;

import uml.tech.bigdata.util.SpnFmiSdk;

/**
 * Terminal alarm configuration {code: {"name", "level", "type"}}, with the type names served at
 * typeUrl as {type: typeName}.
 */
public class AlarmSdk extends SpnFmiSdk {
    private final SpnFmiSdk typeSdk;

    public AlarmSdk(String url, String typeUrl, String cron) {
        super(url, cron);
        typeSdk = new SpnFmiSdk(typeUrl, cron);
    }

    public String getName(String code) {
        return getName(allSpnFmi, code);
    }

    public String getLevel(String code) {
        return getLevel(allSpnFmi, code);
    }

    public String getTypeName(String code) {
        String type = getType(allSpnFmi, code);
        return type == null ? null : typeSdk.allSpnFmi.getStr(type);
    }
}
