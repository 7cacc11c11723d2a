/*
 * Both constructors pass errorMsg to the superclass as the message, so getMessage and getErrorMsg
 * return the same text. The second constructor also keeps the underlying exception as the cause.
 */
package weldator;

/**
 * Failure of one exchange with the speech server. errorNo is the negative code that Pttsnet
 * returns, and errorMsg the text it leaves in its errorMsg field.
 */
public class PttsnetException extends Exception {

    private final int errorNo;

    private final String errorMsg;

    public PttsnetException(int errorNo, String errorMsg) {
        super(errorMsg);
        this.errorNo = errorNo;
        this.errorMsg = errorMsg;
    }

    public PttsnetException(Exception cause, int errorNo, String errorMsg) {
        super(errorMsg, cause);
        this.errorNo = errorNo;
        this.errorMsg = errorMsg;
    }

    public int getErrorNo() {
        return errorNo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
