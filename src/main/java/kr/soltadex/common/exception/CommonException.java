package kr.soltadex.common.exception;

/**
 * Unchecked business error carrying a response code (default "-1") and a message.
 */
public class CommonException extends RuntimeException {
    private final String code;

    public CommonException(String message) {
        this("-1", message);
    }

    public CommonException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
