/*
 * Two login modes, AUTO_LOGIN and NORMAL, with no fields or behavior attached.
 */
package com.drareren.startechup.jfe2021.device;

public enum LoginType {
    AUTO_LOGIN,
    NORMAL;
}
