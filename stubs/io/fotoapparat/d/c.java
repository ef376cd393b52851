/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls, under the names it calls them.
 */
package io.fotoapparat.d;

/** A change of the running camera's configuration: k() a builder, a(flash), a() build. */
public class c {
	public io.fotoapparat.o.d flash;

	public static Builder k() {
		return new Builder();
	}

	public static class Builder {
		private final c update = new c();

		public Builder a(io.fotoapparat.o.d flash) {
			update.flash = flash;
			return this;
		}

		public c a() {
			return update;
		}
	}
}
