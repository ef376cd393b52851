/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls, under the names it calls them.
 */
package io.fotoapparat.k;

/** How the preview fills the view. */
public enum g { CenterCrop }
