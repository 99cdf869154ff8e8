package kr.soltadex.starter.util.redis;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * The shared "redisTemplate" (Boot's own backs off for that name): string keys, and values stored as text,
 * so RedisClient, RedisUtil (StringRedisTemplate) and direct template users read what each other wrote.
 */
@Configuration
public class RedisConfig {

    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(new TextSerializer());
        template.setHashValueSerializer(new TextSerializer());
        return template;
    }

    /**
     * Writes a String as its UTF-8 text and any other object as fastjson JSON; reads text starting with '{'
     * as a JSONObject, '[' as a JSONArray, anything else as a String.
     */
    static class TextSerializer implements RedisSerializer<Object> {

        @Override
        public byte[] serialize(Object value) {
            if (value == null) {
                return null;
            }
            String text = value instanceof String ? (String) value : JSON.toJSONString(value);
            return text.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public Object deserialize(byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (text.startsWith("{")) {
                return JSON.parseObject(text);
            }
            return text.startsWith("[") ? JSON.parseArray(text) : text;
        }
    }
}
