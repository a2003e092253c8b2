// Stand-in for the BOS platform's kd.bos.exception.KDException: an unchecked exception whose message is the
// error code's message with {0}, {1}, ... replaced by the arguments. Without an explicit cause, the first
// Throwable among the arguments becomes the cause.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this(firstThrowable(args), errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(fill(errorCode.getMessage(), args), cause);
    }

    private static Throwable firstThrowable(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    return (Throwable) arg;
                }
            }
        }
        return null;
    }

    private static String fill(String message, Object[] args) {
        if (message == null || args == null) {
            return message;
        }
        for (int i = 0; i < args.length; i++) {
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return message;
    }
}
