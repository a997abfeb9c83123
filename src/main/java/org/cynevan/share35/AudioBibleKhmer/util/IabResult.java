/*
 * The outcome of a billing call: a response code and a message, carried by IabException.
 */
package org.cynevan.share35.AudioBibleKhmer.util;

public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
}
