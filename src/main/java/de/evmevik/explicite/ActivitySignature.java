/*
 * Shows a signature pad that is prefilled from the file named by the "outputFilePath" extra when
 * that file already exists, with Cancel and OK buttons beneath it. OK draws the view into a bitmap
 * and writes it there as a PNG. Cancel, or a failed write, ends with RESULT_CANCELED.
 */
package de.evmevik.explicite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.evmevik.survey.SurveyUtils;
import de.evmevik.survey.Translations;

/**
 * Hosts the signature pad. OK saves the drawing as a PNG to "outputFilePath" and returns
 * RESULT_OK with that path; cancel returns RESULT_CANCELED.
 */
public class ActivitySignature extends Activity {
	SignatureView signature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must be present, because new File throws NullPointerException for a null path.
		final File file = new File(getIntent().getStringExtra("outputFilePath"));
		signature = new SignatureView(this);
		signature.setBackgroundColor(Color.WHITE);
		if (file.exists()) signature.setSignature(file.getAbsolutePath());

		Button ok = new Button(this);
		ok.setText(Translations.getInstance().translate("ok"));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(file);
			}
		});
		Button cancel = new Button(this);
		cancel.setText(Translations.getInstance().translate("cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(cancel);
		buttons.addView(ok);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 with weight 1 makes the pad take all the height the button row leaves
		// free.
		layout.addView(signature, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		layout.addView(buttons);
		setContentView(layout);
	}

	void save(File file) {
		// createBitmap rejects a width or height of 0, so a view not yet laid out still gives a
		// 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, signature.getWidth()), Math.max(1, signature.getHeight()), Bitmap.Config.ARGB_8888);
		// draw() includes the white background set above, so the PNG is opaque white rather than
		// transparent.
		signature.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// A failed write is logged and reported as a cancel, so the caller never sees
			// RESULT_OK without a written file.
			SurveyUtils.logError("ActivitySignature.save", e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The original intent goes back as the result, so the caller gets its own outputFilePath
		// extra in return.
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
