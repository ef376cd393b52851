/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls.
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

import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.view.CameraView;
import kotlin.Unit;

/** The camera: started, stopped, switched and asked for a picture. */
public class Fotoapparat {
	private final Context context;
	private LensPositionSelectorsKt lens = LensPositionSelectorsKt.back();
	private FlashSelectorsKt flash = FlashSelectorsKt.off();

	Fotoapparat(Context context) {
		this.context = context;
	}

	public static Builder with(Context context) {
		return new Builder(context);
	}

	/** Whether the device has the camera the selector asks for. */
	public boolean isAvailable(LensPositionSelectorsKt lens) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(lens.front ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA);
	}

	public void switchTo(LensPositionSelectorsKt lens, CameraConfiguration configuration) {
		this.lens = lens;
	}

	public void updateConfiguration(UpdateConfiguration update) {
		if (update.flash != null) flash = update.flash;
	}

	/** Starts the preview: the stand-in has none. */
	public void start() {
	}

	/** Stops the preview. */
	public void stop() {
	}

	public PhotoResult takePicture() {
		return new PhotoResult();
	}

	/** The camera's flash modes: off, plus on where the device has a flash. */
	public PendingResult<Capabilities> getCapabilities() {
		ArrayList<FlashSelectorsKt> modes = new ArrayList<>();
		modes.add(FlashSelectorsKt.off());
		if (!lens.front && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			modes.add(FlashSelectorsKt.on());
		}
		return new PendingResult<>(new Capabilities(modes));
	}

	/** A picture taken: a plain grey frame, brighter while the flash is on. */
	public class PhotoResult {
		public PendingResult<Unit> saveToFile(File file) {
			Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(flash.on ? Color.LTGRAY : Color.DKGRAY);
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (Exception e) {
				file.delete();
			}
			return new PendingResult<>(Unit.INSTANCE);
		}
	}

	/** A result handed to its listener on the main thread. */
	public static class PendingResult<T> {
		private final T result;

		PendingResult(T result) {
			this.result = result;
		}

		public void whenDone(final WhenDoneListener<T> listener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.whenDone(result);
				}
			});
		}
	}

	public static class Builder {
		private final Context context;

		Builder(Context context) {
			this.context = context;
		}

		public Builder into(CameraView view) {
			return this;
		}

		public Builder previewScaleType(ScaleType scaleType) {
			return this;
		}

		public Builder photoResolution(ResolutionSelectorsKt resolution) {
			return this;
		}

		public Fotoapparat build() {
			return new Fotoapparat(context);
		}
	}
}
