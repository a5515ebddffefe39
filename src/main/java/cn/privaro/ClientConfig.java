/*
 * Loads bdp.properties from the classpath once, in a static initializer that runs when the class
 * is first used, such as when a BDPCommon field initializer calls get. Lookups then read the
 * shared Properties by the key constants declared here. An IOException while loading only prints a
 * stack trace, leaving the properties empty or partly loaded.
 */
package cn.privaro;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ClientConfig {
    private final static String configFile = "bdp.properties";
    private static final Properties props = new Properties();

    /**
     * SDK授权码信息
     */
    public final static String ACCESS_TOKEN = "bdp.access_token";

    /**
     * BDP的API接口地址
     */
    public final static String BASE_URL = "bdp.base_url";

    /**
     * SDK请求接口失败时的重试次数
     */
    public final static String CONNECT_RETRY = "bdp.connect_retry";
    /**
     * SDK等待接口连接超时最大时长
     */
    public final static String CONNECT_TIMEOUT = "bdp.connect_timeout_seconds";
    /**
     * SDK等待接口返回数据超时最大时长
     */
    public final static String READ_TIMEOUT = "bdp.read_timeout_minutes";

    static {
        // 加载配置文件
        try (InputStream in = ClientConfig.class.getClassLoader().getResourceAsStream(configFile)) {
            props.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从配置文件中获取指定参数的配置值
     *
     * @param key 属性项名称
     * @return 属性项值
     */
    public static String get(String key) {
        // Returns null for any key absent from the loaded file, so callers must handle a missing
        // value.
        return props.getProperty(key);
    }
}
