package jp.belmeria.googleplay.util;

/** Thrown by the blocking IabHelper calls; it carries the failed IabResult. */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        super(new IabResult(response, message).toString());
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
