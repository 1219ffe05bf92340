/*
 * Holds a billing response code, 0 meaning success, and a message with the code appended:
 * IabResult(3, "Setup") reads "Setup, response 3".
 */
package com.brabelia.util;

public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message + ", response " + response;
    }

    public String getMessage() { return message; }
    public boolean isSuccess() { return response == 0; }
    public boolean isFailure() { return response != 0; }
}
