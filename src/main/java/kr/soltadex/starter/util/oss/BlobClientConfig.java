package kr.soltadex.starter.util.oss;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Defines the BlobClient bean "blobClient" (imported by {@link EnableBlobClient}).
 */
@Configuration
public class BlobClientConfig {

    @Bean
    public BlobClient blobClient() {
        return new BlobClient();
    }
}
