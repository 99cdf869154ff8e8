/*
 * Serves any request path as a static file from the "static" folder under the process's working
 * directory. It does this by registering one catch-all resource handler with Spring MVC and then
 * letting the base class add its own handlers.
 */
package kr.soltadex.weitaokr;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@EnableWebMvc
public class CustomApplicationConfiguration extends WebMvcConfigurerAdapter {
    private static final Logger log = LogManager.getLogger(CustomApplicationConfiguration.class);
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The "file:" prefix makes Spring read from the filesystem rather than the classpath, and
        // the trailing slash marks a directory; for example, a working directory of /srv/app gives
        // file:/srv/app/static/.
        String download_path = "file:" + System.getProperty("user.dir") + File.separator + "static" + "/";
        log.debug("download_path->" + download_path);
        registry.addResourceHandler("/**").addResourceLocations(download_path);
        super.addResourceHandlers(registry);
    }
}
