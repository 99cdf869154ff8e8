/*
 * Sets up springfox's Swagger 2 documentation. The single Docket bean selects the request handlers
 * whose classes lie in kr.soltadex.weitaokr or its subpackages, and it keeps every path they map.
 */
package kr.soltadex.starter.util.swagger;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Swagger 2 documentation of the kr.soltadex.weitaokr controllers, served at /v2/api-docs
 * (imported by {@link EnableSwaggerAutoConfig}).
 */
@Configuration
@EnableSwagger2
public class SwaggerConfig {

    @Bean
    public Docket api() {
        // Handlers outside the base package, such as Spring Boot's own error controller, are left
        // out of the documentation.
        return new Docket(DocumentationType.SWAGGER_2).select()
                .apis(RequestHandlerSelectors.basePackage("kr.soltadex.weitaokr"))
                .paths(PathSelectors.any())
                .build();
    }
}
