/*
 * Holds one event's lock setting: the lock code and whether fingerprint is the preferred unlock
 * method. It is serialized under the JSON keys "code" and "fingerprint". The empty constructor
 * leaves the code null and the flag false. MeDocument stores one of these per event in its
 * locked_events map.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LockedInfo implements Serializable {

    @JsonProperty("code") private String code;
    @JsonProperty("fingerprint") private boolean fingerprintPreferredAuthMethod;

    public LockedInfo() {
    }

    public LockedInfo(final String lockCode, final boolean isFingerprintPreferredAuthMethod) {
        this.code = lockCode;
        this.fingerprintPreferredAuthMethod = isFingerprintPreferredAuthMethod;
    }

    public String getLockCode() {
        return code;
    }

    public void setLockCode(String code) {
        this.code = code;
    }

    public boolean isFingerprintPreferredAuthMethod() {
        return fingerprintPreferredAuthMethod;
    }

    public void setFingerprintPreferredAuthMethod(boolean fingerprintPreferredAuthMethod) {
        this.fingerprintPreferredAuthMethod = fingerprintPreferredAuthMethod;
    }
}
