/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls, under the names it calls them.
 */
package io.fotoapparat.m;

/** Called when a pending result is done. */
public interface f<T> {
	void a(T result);
}
