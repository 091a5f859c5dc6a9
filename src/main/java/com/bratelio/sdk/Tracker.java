package com.bratelio.sdk;

/**
 * Reports the SDK start through SdkLog.
 */
final class Tracker {

    static void report() {
        SdkLog.log("sdk started, version 2.0.6");
    }

}
