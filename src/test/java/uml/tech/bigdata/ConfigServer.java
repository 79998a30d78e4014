package uml.tech.bigdata;

import cn.hutool.core.util.URLUtil;
import cn.hutool.http.server.SimpleServer;
import cn.hutool.setting.dialect.Props;

import java.io.File;

/**
 * Serves stubs/config on the port that application.properties names, once per test JVM. Call
 * start() before SparkApp is first touched: its static fields load the configuration.
 */
public final class ConfigServer {
    public static final Props PROPS = new Props("application.properties");
    public static final SimpleServer SERVER = new SimpleServer("127.0.0.1",
            URLUtil.url(PROPS.getStr("alarm.type.url")).getPort()).setRoot(new File("stubs/config"));

    static {
        SERVER.start();
    }

    public static void start() {
    }
}
