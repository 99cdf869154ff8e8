package kr.soltadex.common.util;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import kr.soltadex.common.util.spring.SpringUtils;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Static Redis access with plain-string keys and values, through Spring's StringRedisTemplate bean
 * (the same Redis and encoding as the injected Redis beans).
 */
public class RedisUtil {
    private static StringRedisTemplate template;

    private static StringRedisTemplate template() {
        if (template == null) {
            template = SpringUtils.getBean(StringRedisTemplate.class);
        }
        return template;
    }

    public static boolean exists(String key) {
        return Boolean.TRUE.equals(template().hasKey(key));
    }

    /** The value, or null when the key is missing. */
    public static String get(String key) {
        return template().opsForValue().get(key);
    }

    /** Sets the value with a time to live in seconds. */
    public static void set(String key, String value, long seconds) {
        template().opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
    }

    /** Keys containing fragment. */
    public static Set<String> getcontains(String fragment) {
        return template().keys("*" + fragment + "*");
    }

    public static void remove(String key) {
        template().delete(key);
    }
}
