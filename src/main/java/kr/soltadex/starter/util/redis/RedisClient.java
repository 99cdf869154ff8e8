/*
 * Wraps the shared RedisTemplate for key checks and for string or object values. ValueOps is an
 * inner class, so its methods use the enclosing client's injected template. getValueOps returns
 * the one instance created along with the client.
 */
package kr.soltadex.starter.util.redis;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis access through the shared "redisTemplate" (see {@link RedisConfig}).
 */
@Component("redisClient")
public class RedisClient {

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    private final ValueOps valueOps = new ValueOps();

    public boolean exists(String key) {
        // hasKey can return null, for example inside a pipeline or transaction; comparing with
        // TRUE turns that null into false.
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    public ValueOps getValueOps() {
        return valueOps;
    }

    public RedisTemplate<String, Object> getRedisTemplate() {
        return redisTemplate;
    }

    /**
     * String and object values; expiries are in seconds.
     */
    public class ValueOps {

        /** The stored text as it is, or null when the key is missing. */
        public String getValueString(String key) {
            // Reads the raw bytes through the connection and skips the template's value
            // serializer. A stored JSON value therefore comes back as its text, not as a parsed
            // JSONObject.
            byte[] value = redisTemplate.execute(
                    (RedisCallback<byte[]>) connection -> connection.get(key.getBytes(StandardCharsets.UTF_8)));
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }

        public void setValueString(String key, String value) {
            redisTemplate.opsForValue().set(key, value);
        }

        public void setValueStringWithExpire(String key, String value, long seconds) {
            redisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        }

        public void setValueObjectWithExpire(String key, Object value, long seconds) {
            // Goes through the template's value serializer, so the object is stored as the text
            // that serializer writes.
            redisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        }

        public Object getValueObject(String key) {
            // The result is decoded by the template's value serializer.
            return redisTemplate.opsForValue().get(key);
        }
    }
}
