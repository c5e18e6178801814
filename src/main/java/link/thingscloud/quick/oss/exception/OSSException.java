package link.thingscloud.quick.oss.exception;

/**
 * Checked exception for every object storage failure.
 */
public class OSSException extends Exception {

    public OSSException(String message) {
        super(message);
    }

    public OSSException(Throwable cause) {
        super(cause);
    }
}
