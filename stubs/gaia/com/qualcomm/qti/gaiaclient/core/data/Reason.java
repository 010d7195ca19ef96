// Stand-in for the GAIA client library's failure reasons; not the real thing.
// Java, so that valueOf(int) can sit beside the enum's valueOf(String).
package com.qualcomm.qti.gaiaclient.core.data;

public enum Reason {
    UNKNOWN(0),
    /** V3 error statuses the stand-in earbud sends (the code is the status byte). */
    COMMAND_NOT_SUPPORTED(1), INVALID_PARAMETER(2), INCORRECT_STATE(3),
    /** Raised by the stand-in library itself, never sent as a status. */
    NOT_CONNECTED(-1), NOT_SUPPORTED(-2);

    public final int code;

    Reason(int code) {
        this.code = code;
    }

    public static Reason valueOf(int v3ErrorStatus) {
        for (Reason reason : values()) {
            if (reason.code > 0 && reason.code == v3ErrorStatus) return reason;
        }
        return UNKNOWN;
    }
}
