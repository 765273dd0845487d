/*
 * Lists the three states a load reports.
 */
package com.drareren.startechup.jfe2021.repository.status;

/**
 * The state of a loading job, as {@link com.drareren.startechup.jfe2021.api.Resource} reports it.
 */
public enum ResultStatus {
    SUCCESS,
    ERROR,
    LOADING
}
