/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls.
 */
package io.fotoapparat.result;

/** Called when a pending result is done. */
public interface WhenDoneListener<T> {
	void whenDone(T result);
}
