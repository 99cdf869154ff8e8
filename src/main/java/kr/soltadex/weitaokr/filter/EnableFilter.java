/*
 * Annotation, kept at runtime and allowed only on types, that imports MyFilter into the Spring
 * context when placed on a configuration class.
 */
package kr.soltadex.weitaokr.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(MyFilter.class)
public @interface EnableFilter {
}
