/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a;

import com.google.zxing.ResultPointCallback;

/** Told of each possible point while the finders search. */
public interface q extends ResultPointCallback {
}
