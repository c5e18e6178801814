/*
 * Runs the template end to end against an S3Proxy server that is started before the Spring
 * context, with the endpoint and credential properties pointed at it. The server and its in-memory
 * store are built in a static method, so tests in the class share them, and each test first makes
 * sure the common bucket exists. The tests cover file and stream uploads, downloads to streams and
 * files, the stored filename metadata, and presigned URLs. They also check the format of generated
 * object keys and that download failures surface as OSSException.
 */
package link.thingscloud.quick.oss.minio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import link.thingscloud.quick.oss.exception.OSSException;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the template against S3Proxy, an S3-compatible server with an in-memory store, in place of MinIO.
 */
@SpringBootTest(classes = MinIOConfigurationTest.App.class)
class MinIOTemplateTest {

    private static final String BUCKET = "bucket";

    private static final byte[] DATA = "hello minio".getBytes(StandardCharsets.UTF_8);

    @Autowired
    private MinIOTemplate template;

    @Autowired
    private MinioClient client;

    @TempDir
    private Path dir;

    @DynamicPropertySource
    static void server(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the operating system pick a free port; getPort, read after start, reports
        // the port actually bound, which the endpoint property uses.
        S3Proxy proxy = S3Proxy.builder()
                .blobStore(ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore())
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret-key")
                .build();
        proxy.start();
        // start can return before the server accepts connections, so the state is polled every 10
        // ms until it reads STARTED.
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
        registry.add("quick.oss.minio.enabled", () -> "true");
        registry.add("quick.oss.minio.endpoint", () -> "http://127.0.0.1:" + proxy.getPort());
        // These keys must match the ones given to awsAuthentication, or the proxy rejects the
        // signed requests.
        registry.add("quick.oss.minio.access-key", () -> "access");
        registry.add("quick.oss.minio.secret-key", () -> "secret-key");
    }

    @BeforeEach
    void bucket() throws Exception {
        // Checking first keeps makeBucket from running again for a bucket that an earlier test
        // already created in the shared store.
        if (!client.bucketExists(BucketExistsArgs.builder().bucket(BUCKET).build())) {
            client.makeBucket(MakeBucketArgs.builder().bucket(BUCKET).build());
        }
    }

    @Test
    void uploadFileAndDownload() throws Exception {
        Path source = Files.write(dir.resolve("source.txt"), DATA);
        template.upload(BUCKET, source.toString(), "file");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        template.download(BUCKET, "file", out);
        assertThat(out.toByteArray()).isEqualTo(DATA);
        Path target = dir.resolve("target.txt");
        template.download(BUCKET, "file", target.toString());
        assertThat(Files.readAllBytes(target)).isEqualTo(DATA);
        // Only the file name, not the temporary directory path, is expected under the filename
        // user metadata.
        assertThat(client.statObject(StatObjectArgs.builder().bucket(BUCKET).object("file").build())
                .userMetadata().get("filename")).isEqualTo("source.txt");
    }

    @Test
    void uploadStream() throws Exception {
        template.upload(BUCKET, new ByteArrayInputStream(DATA), "stream");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        template.download(BUCKET, "stream", out);
        assertThat(out.toByteArray()).isEqualTo(DATA);
    }

    @Test
    void preSignedUrlServesTheObject() throws Exception {
        template.upload(BUCKET, new ByteArrayInputStream(DATA), "signed");

        // The URL is opened without credentials, so the proxy accepts it because of the signature
        // in its query string; 60 is passed as the expiry.
        try (InputStream in = URI.create(template.getPreSignedObjectUrl(BUCKET, "signed", 60)).toURL().openStream()) {
            assertThat(in.readAllBytes()).isEqualTo(DATA);
        }
    }

    @Test
    void newObjectKeys() {
        DateTimeFormatter hour = DateTimeFormatter.ofPattern("yyyy/MM/dd/HH/");
        String before = LocalDateTime.now().format(hour);
        String key = template.getObject("a.tar.gz");

        // For a.tar.gz only the last extension, .gz, follows the numeric part of the key.
        assertThat(key).matches("\\d{4}/\\d{2}/\\d{2}/\\d{2}/\\d+\\.gz");
        // The prefix yyyy/MM/dd/HH/ is 4+1+2+1+2+1+2+1 = 14 characters. Reading the hour both
        // before and after the call keeps the check passing if the hour changes in between.
        assertThat(key.substring(0, 14)).isIn(before, LocalDateTime.now().format(hour));
        // A name without a dot gets no extension, and two calls for the same name give different
        // keys.
        assertThat(template.getObject("report")).doesNotContain(".").isNotEqualTo(template.getObject("report"));
    }

    @Test
    void downloadFailuresThrow() {
        assertThatThrownBy(() -> template.download(BUCKET, "missing", new ByteArrayOutputStream()))
                .isInstanceOf(OSSException.class);
        assertThatThrownBy(() -> template.download(BUCKET, "missing", dir.resolve("missing").toString()))
                .isInstanceOf(OSSException.class);
        // Whether the object "file" exists depends on test order, so this case relies on the null
        // stream to fail.
        assertThatThrownBy(() -> template.download(BUCKET, "file", (OutputStream) null))
                .isInstanceOf(OSSException.class);
    }
}
