/*
 * Reads advertising settings from the properties file "ads.prop" through PropertyReader, kept as
 * one lazily created instance. The getters turn raw values into a request timeout, placement ids
 * looked up by slot name, and a clamped request count for each ad type.
 */
package common.ads;

import android.content.Context;

import common.util.PropertyReader;

/**
 * 用于管理广告的读取
 */
public class AdsConfig extends PropertyReader {

    private static AdsConfig instance;

    private AdsConfig(Context context) {
        super(context, "ads.prop");
    }

    /**
     * Only the Context passed on the first call builds the instance; later calls return it and
     * ignore their argument.
     */
    public static AdsConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (AdsConfig.class) {
                if (instance == null) {
                    instance = new AdsConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * @return 获取广告请求超时时长
     */
    public final long getRequestOutTime() {
        long value = getLong("common.request.outtime");
        // Any negative stored value falls back to 15000 ms, while zero is returned unchanged.
        return (value < 0 ? 15 * 1000 : value);
    }

    /**
     * @param key 广告位name
     * @return 获取广告id
     */
    public final String getPlacementId(String key) {
        return getString(key + ".id");
    }

    /**
     * 获取某一类型的广告连续请求的次数
     *
     * @param keyStart 某一类广告前缀
     * @return 次数，限制在0到100之间
     */
    public final int getCount(String keyStart) {
        int count = getInt(keyStart + ".count", 0);
        // Clamps the stored value to the range 0 to 100, so 150 becomes 100 and -5 becomes 0.
        return count > 100 ? 100 : (count < 0 ? 0 : count);
    }
}
