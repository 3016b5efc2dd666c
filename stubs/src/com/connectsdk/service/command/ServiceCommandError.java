/* Stand-in for the Connect SDK's command error (the SDK is not served by Maven Central): a code and a message. */
package com.connectsdk.service.command;

public class ServiceCommandError extends Error {
    private final int code;

    public ServiceCommandError(String message) {
        this(0, message);
    }

    public ServiceCommandError(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "ServiceCommandError " + code + ": " + getMessage();
    }
}
