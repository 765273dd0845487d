/*
 * Three constants, REQUIRED, OPTIONAL and NONE, in that ordinal order, with no fields or behavior.
 */
package com.drareren.startechup.jfe2021.device;

public enum RequirementLevel {
    REQUIRED,
    OPTIONAL,
    NONE;


}
