/*
 * Wraps a MinioClient to move objects between buckets and local files or streams, create
 * time-limited GET links, and build object keys. Each network method makes one client call, logs
 * the result and rethrows any exception as an OSSException. The file-based download opens the
 * target file and passes it to the stream-based download, which does the copy. Keys from getObject
 * can be used as the object argument of either upload.
 */
package link.thingscloud.quick.oss.minio;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.IdUtil;

import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.ObjectWriteResponse;
import io.minio.PutObjectArgs;
import io.minio.UploadObjectArgs;
import io.minio.http.Method;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.Map;

import link.thingscloud.quick.oss.exception.OSSException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

@Slf4j
public class DefaultMinIOTemplateImpl implements MinIOTemplate {

    /**
     * Bean label returned by getName; falls back to "minio" when the property is not set.
     */
    @Value("${quick.oss.minio.name:minio}")
    private String name;

    /**
     * Supplied once through the constructor and used by every call; no per-call state is kept
     * here.
     */
    private final MinioClient client;

    public DefaultMinIOTemplateImpl(MinioClient minioClient) {
        client = minioClient;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void upload(String bucket, String filename, String object) throws OSSException {
        try {
            // The local file's base name is stored under the "filename" metadata key, so an object
            // with a generated key still carries its original name, e.g. /tmp/a/report.pdf gives
            // report.pdf.
            ObjectWriteResponse response = client.uploadObject(
                    UploadObjectArgs.builder()
                            .bucket(bucket)
                            .object(object)
                            .filename(filename)
                            .userMetadata(Map.of("filename", FileUtil.getName(filename)))
                            .build());

            log.info("upload file bucket : {}, filename : {}, object : {} successful, etag : {}.", bucket, filename, object, response.etag());
        } catch (Exception e) {
            throw new OSSException(e);
        }
    }

    @Override
    public void upload(String bucket, InputStream stream, String object) throws OSSException {
        try {
            ObjectWriteResponse response = client.putObject(
                    PutObjectArgs.builder()
                            .bucket(bucket)
                            .object(object)
                            .stream(stream, -1, 10485760)
                            .build());

            log.info("upload stream bucket : {}, object : {} successful, etag : {}.", bucket, object, response.etag());
        } catch (Exception e) {
            throw new OSSException(e);
        }
    }

    @Override
    public void download(String bucket, String object, String filename) throws OSSException {
        // The file is created or truncated before the object is fetched and is closed when the
        // block ends; an OSSException from the inner download is wrapped once more.
        try (FileOutputStream outputStream = new FileOutputStream(filename)) {
            download(bucket, object, outputStream);
            log.info("download bucket : {}, filename : {}, object : {} successful.", bucket, filename, object);
        } catch (Exception e) {
            throw new OSSException(e);
        }

    }

    @Override
    public void download(String bucket, String object, OutputStream stream) throws OSSException {
        try {
            if (stream == null) {
                throw new OSSException("stream must not be null");
            }
            // Closing the response releases the HTTP connection once the body is copied; the
            // caller's stream is left open.
            try (GetObjectResponse response = client.getObject(
                    GetObjectArgs.builder()
                            .bucket(bucket)
                            .object(object)
                            .build())) {
                IoUtil.copy(response, stream);
            }
            log.info("download bucket : {}, object : {} successful.", bucket, object);
        } catch (Exception e) {
            throw new OSSException(e);
        }
    }

    @Override
    public String getPreSignedObjectUrl(String bucket, String object, int expiry) throws OSSException {
        try {
            // Expiry is passed through unchanged and counts seconds; the link only permits GET.
            return client.getPresignedObjectUrl(
                    GetPresignedObjectUrlArgs.builder()
                            .method(Method.GET)
                            .bucket(bucket)
                            .object(object)
                            .expiry(expiry)
                            .build());
        } catch (Exception e) {
            throw new OSSException(e);
        }
    }

    @Override
    public String getObject(String filename) {
        // Builds an hour-based folder path plus a snowflake id, e.g. report.pdf becomes
        // yyyy/MM/dd/HH/<id>.pdf, while a name without a suffix such as README gets the bare id
        // with no trailing dot.
        String suffix = FileUtil.getSuffix(filename);
        if (CharSequenceUtil.isBlank(suffix)) {
            return DateUtil.format(LocalDateTime.now(), "yyyy/MM/dd/HH/") + IdUtil.getSnowflakeNextIdStr();
        }
        return DateUtil.format(LocalDateTime.now(), "yyyy/MM/dd/HH/") + IdUtil.getSnowflakeNextIdStr() + "." + suffix;
    }
}
