/*
 * Registers a customizer that Spring Boot applies to its auto-configured Jackson ObjectMapper, so
 * any ObjectId in a JSON answer is written through its toString, which is the hex text.
 */
package kr.soltadex.starter.config;

import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import org.bson.types.ObjectId;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * JSON answers write a MongoDB ObjectId as its hex text.
 */
@Configuration
public class JsonConfig {

    @Bean
    public Jackson2ObjectMapperBuilderCustomizer objectIdAsText() {
        return builder -> builder.serializerByType(ObjectId.class, ToStringSerializer.instance);
    }
}
