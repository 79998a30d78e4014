package uml.tech.bigdata.sdkconfig;

import cn.hutool.json.JSONObject;

import uml.tech.bigdata.util.SpnFmiSdk;

/**
 * Engine spn_fmi configuration per user code, with the type names served at typeUrl: a string at
 * the top level is the shared name of a type, a user code's object holds that user's own names.
 */
public class EngineAlarmSdk extends SpnFmiSdk {
    private final SpnFmiSdk typeSdk;

    public EngineAlarmSdk(String url, String typeUrl, String cron) {
        super(url, cron);
        typeSdk = new SpnFmiSdk(typeUrl, cron);
    }

    public String getName(String userCode, String code) {
        JSONObject userSpnFmi = getUserSpnFmi(userCode);
        return userSpnFmi == null ? null : getName(userSpnFmi, code);
    }

    public String getLevel(String userCode, String code) {
        JSONObject userSpnFmi = getUserSpnFmi(userCode);
        return userSpnFmi == null ? null : getLevel(userSpnFmi, code);
    }

    public String getType(String userCode, String code) {
        JSONObject userSpnFmi = getUserSpnFmi(userCode);
        return userSpnFmi == null ? null : getType(userSpnFmi, code);
    }

    public String getTypeName(String userCode, String type) {
        JSONObject userTypes = typeSdk.getUserSpnFmi(userCode);
        return userTypes == null || type == null ? null : userTypes.getStr(type);
    }

    public String getTypeName(String type) {
        return type == null ? null : typeSdk.allSpnFmi.getStr(type);
    }
}
