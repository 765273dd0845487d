/*
 * Single-method callback handing a piece of text to its receiver.
 */
package com.drareren.startechup.jfe2021.callbacks;

public interface TextCallback {
    void accept(String text);
}
