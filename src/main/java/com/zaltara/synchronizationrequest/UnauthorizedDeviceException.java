package com.zaltara.synchronizationrequest;

public class UnauthorizedDeviceException extends Exception {
    private String deviceId;
    public UnauthorizedDeviceException(String deviceId){
        super();
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;

    }
}
