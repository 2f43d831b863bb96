/*
 * Maps numeric error ids to constants; getByID checks each one and throws IllegalArgumentException
 * when none matches, and only id 1 is defined.
 */
package com.zaltara.entities;

import java.util.EnumSet;

public enum ErrorCode {
    HasWorkOrder(1);

    private final int id;

    ErrorCode(int id) {
        this.id = id;
    }

    public static ErrorCode getByID(int id) {
        for (ErrorCode code : EnumSet.allOf(ErrorCode.class)) {
            if (code.id == id) {
                return code;
            }
        }

        throw new IllegalArgumentException("Can't find " + id);
    }
}
