/*
 * Checks which beans the MinIO auto-configuration adds, by starting small Spring contexts from one
 * shared runner. That runner carries the endpoint and credential properties but not the enabled
 * flag. Each test adds its own properties or beans to a copy of that runner and inspects the
 * resulting context.
 */
package link.thingscloud.quick.oss.minio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import io.minio.MinioClient;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

class MinIOConfigurationTest {

    /**
     * An application as Spring Boot loads it: the library's auto-configuration is found on the classpath.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * ApplicationContextRunner is immutable: each with... call returns a new runner. So these base
     * properties reach every test, and one test's additions never leak into another.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(App.class)
            .withPropertyValues("quick.oss.minio.endpoint=http://127.0.0.1:9000",
                    "quick.oss.minio.access-key=key", "quick.oss.minio.secret-key=secret");

    @Test
    void enabledGivesDefaultTemplateWithName() {
        runner.withPropertyValues("quick.oss.minio.enabled=true").run(context -> {
            assertThat(context).hasSingleBean(MinIOTemplate.class);
            assertThat(context.getBean(MinIOTemplate.class)).isInstanceOf(DefaultMinIOTemplateImpl.class);
            assertThat(context.getBean(MinIOTemplate.class).getName()).isEqualTo("minio");
        });
        // A second, independent context shows that the name property replaces the default name
        // "minio".
        runner.withPropertyValues("quick.oss.minio.enabled=true", "quick.oss.minio.name=store")
                .run(context -> assertThat(context.getBean(MinIOTemplate.class).getName()).isEqualTo("store"));
    }

    @Test
    void notEnabledGivesNoBeans() {
        // Endpoint and keys are set here, so the missing enabled flag alone is what leaves both
        // beans out.
        runner.run(context -> assertThat(context).doesNotHaveBean(MinIOTemplate.class)
                .doesNotHaveBean(MinioClient.class));
    }

    @Test
    void applicationBeansAreKept() {
        // This client is only compared by identity and never sends a request, so it needs no
        // credentials.
        MinioClient client = MinioClient.builder().endpoint("http://127.0.0.1:9000").build();
        runner.withPropertyValues("quick.oss.minio.enabled=true")
                .withBean(MinioClient.class, () -> client)
                .run(context -> {
                    assertThat(context.getBean(MinioClient.class)).isSameAs(client);
                    assertThat(context).hasSingleBean(MinioClient.class).hasSingleBean(MinIOTemplate.class);
                });
        // When the application supplies a template, the default implementation must not be created
        // beside it.
        MinIOTemplate template = mock(MinIOTemplate.class);
        runner.withPropertyValues("quick.oss.minio.enabled=true")
                .withBean(MinIOTemplate.class, () -> template)
                .run(context -> {
                    assertThat(context.getBean(MinIOTemplate.class)).isSameAs(template);
                    assertThat(context).doesNotHaveBean(DefaultMinIOTemplateImpl.class);
                });
    }
}
