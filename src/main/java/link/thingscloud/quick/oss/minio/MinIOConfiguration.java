/*
 * Registers the MinIO beans only when quick.oss.minio.enabled is exactly "true"; the template bean
 * is built from whichever MinioClient bean exists.
 */
package link.thingscloud.quick.oss.minio;

import io.minio.MinioClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(value = "quick.oss.minio.enabled", havingValue = "true")
public class MinIOConfiguration {

    /**
     * Credentials and endpoint default to empty strings when unset, and the client is built from
     * them as given.
     */
    @Value("${quick.oss.minio.access-key:}")
    private String accessKey;

    @Value("${quick.oss.minio.secret-key:}")
    private String secretKey;

    @Value("${quick.oss.minio.endpoint:}")
    private String endpoint;

    /**
     * Skipped when the application defines its own MinioClient, which the template bean then
     * receives instead.
     */
    @Bean
    @ConditionalOnMissingBean({MinioClient.class})
    public MinioClient minioClient() {
        return MinioClient.builder()
                .endpoint(endpoint)
                .credentials(accessKey, secretKey)
                .build();
    }

    @Bean
    @ConditionalOnMissingBean(MinIOTemplate.class)
    public MinIOTemplate minIOTemplate(MinioClient minioClient) {
        return new DefaultMinIOTemplateImpl(minioClient);
    }

}
