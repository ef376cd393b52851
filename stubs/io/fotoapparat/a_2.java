/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls, under the names it calls them.
 */
package io.fotoapparat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import io.fotoapparat.view.CameraView;
import kotlin.Unit;

/** The camera: started, stopped, switched and asked for a picture. */
public class a_2 {
	private final Context context;
	private io.fotoapparat.o.g lens = io.fotoapparat.o.g.b();
	private io.fotoapparat.o.d flash = io.fotoapparat.o.d.a();

	a_2(Context context) {
		this.context = context;
	}

	public static Builder a(Context context) {
		return new Builder(context);
	}

	/** Whether the device has the camera the selector asks for. */
	public boolean a(io.fotoapparat.o.g lens) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(lens.front ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA);
	}

	public void a(io.fotoapparat.o.g lens, io.fotoapparat.d.a_2 configuration) {
		this.lens = lens;
	}

	public void a(io.fotoapparat.d.c update) {
		if (update.flash != null) flash = update.flash;
	}

	/** Starts the preview: the stand-in has none. */
	public void a() {
	}

	/** Stops the preview. */
	public void b() {
	}

	public Photo c() {
		return new Photo();
	}

	/** The camera's flash modes: off, plus on where the device has a flash. */
	public Pending<io.fotoapparat.a.a_2> d() {
		ArrayList<io.fotoapparat.o.d> modes = new ArrayList<>();
		modes.add(io.fotoapparat.o.d.a());
		if (!lens.front && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			modes.add(io.fotoapparat.o.d.b());
		}
		return new Pending<>(new io.fotoapparat.a.a_2(modes));
	}

	/** A picture taken: a plain grey frame, brighter while the flash is on. */
	public class Photo {
		public Pending<Unit> a(File file) {
			Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(flash.on ? Color.LTGRAY : Color.DKGRAY);
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (Exception e) {
				file.delete();
			}
			return new Pending<>(Unit.INSTANCE);
		}
	}

	/** A result handed to its listener on the main thread. */
	public static class Pending<T> {
		private final T result;

		Pending(T result) {
			this.result = result;
		}

		public void a(final io.fotoapparat.m.f<T> listener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.a(result);
				}
			});
		}
	}

	public static class Builder {
		private final Context context;

		Builder(Context context) {
			this.context = context;
		}

		public Builder a(CameraView view) {
			return this;
		}

		public Builder a(io.fotoapparat.k.g scaleType) {
			return this;
		}

		public Builder a(io.fotoapparat.o.i resolution) {
			return this;
		}

		public a_2 a() {
			return new a_2(context);
		}
	}
}
