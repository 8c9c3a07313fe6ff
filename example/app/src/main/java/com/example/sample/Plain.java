/*
 * Doubles positive values and returns 0 otherwise, e.g. 3 gives 6 and -2 gives 0.
 */
package com.example.sample;

/** No rule touches it. */
public class Plain {
    public int twice(int value) {
        return value > 0 ? value * 2 : 0;
    }
}
