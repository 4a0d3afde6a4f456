/*
 * Callback receiving the difference in hertz between a detected pitch and the selected string.
 */
package com.quavefen.tunerlib.listener;

public interface OffsetListener {
    void onOffset(double offsetInHertz);
}
