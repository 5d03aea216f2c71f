// Stand-in for the host platform: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
    }

    protected KDException(String message) {
        super(message);
    }
}
