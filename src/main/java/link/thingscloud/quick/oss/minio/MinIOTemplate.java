/*
 * Contract for bucket object storage: uploads and downloads by local path or stream, presigned GET
 * links and object key generation, with storage failures reported as OSSException.
 */
package link.thingscloud.quick.oss.minio;

import java.io.InputStream;
import java.io.OutputStream;

import link.thingscloud.quick.oss.exception.OSSException;

public interface MinIOTemplate {

    String getName();

    void upload(String bucket, String filename, String object) throws OSSException;

    void upload(String bucket, InputStream stream, String object) throws OSSException;

    void download(String bucket, String object, String filename) throws OSSException;

    void download(String bucket, String object, OutputStream stream) throws OSSException;

    String getPreSignedObjectUrl(String bucket, String object, int expiry) throws OSSException;

    String getObject(String filename);
}
