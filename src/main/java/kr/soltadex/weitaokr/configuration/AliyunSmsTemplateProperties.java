/*
 * Binds the settings under cloud.sms.template into a bean. Each captcha entry becomes a
 * string-to-string map, and Lombok generates the accessors.
 */
package kr.soltadex.weitaokr.configuration;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "cloud.sms.template")
@Data
public class AliyunSmsTemplateProperties {
    private List<Map<String,String>> captcha;
}
