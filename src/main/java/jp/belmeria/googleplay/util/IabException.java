package jp.belmeria.googleplay.util;

/** Thrown by the blocking IabHelper calls; it carries the failed IabResult. */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * Private, so every instance is built from a response code and message. The message reads like
     * "IabResult: Billing is not set up. (response 3)".
     */
    private IabException(IabResult result) {
        super(result.toString());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
