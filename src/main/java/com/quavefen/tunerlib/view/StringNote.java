/*
 * The six string notes; their order must match the display names that StringView indexes by
 * ordinal.
 */
package com.quavefen.tunerlib.view;

public enum StringNote {
    E, A, D, G, B, E_HIGH
}
