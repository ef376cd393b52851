/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls.
 */
package io.fotoapparat.parameter;

/** How the preview fills the view. */
public enum ScaleType { CenterCrop }
