/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a;

/** Decode hints. */
public enum e_2 { NEED_RESULT_POINT_CALLBACK }
