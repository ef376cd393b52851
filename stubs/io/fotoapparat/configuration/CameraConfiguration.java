/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls.
 */
package io.fotoapparat.configuration;

/** Camera configuration; standard() the default one. */
public class CameraConfiguration {
	public static CameraConfiguration standard() {
		return new CameraConfiguration();
	}
}
