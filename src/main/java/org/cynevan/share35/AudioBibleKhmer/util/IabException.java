/*
 * Checked exception that carries an IabResult and uses its message as the exception message. The
 * int and String constructors wrap their arguments in a new IabResult, and every constructor
 * funnels into the one that stores it.
 */
package org.cynevan.share35.AudioBibleKhmer.util;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult (and status code) that corresponds to this exception. */
    public IabResult getResult() { return mResult; }
}
