/*
 * Exception carrying a reason string that is kept apart from the standard exception message.
 */
package com.zaltara.synchronizationrequest;

public class UnauthorizedDeviceException extends Exception {
    private String reason;
    public UnauthorizedDeviceException(String reason){
        super();
        this.reason = reason;
    }

    public String getReason() {
        return reason;

    }
}
