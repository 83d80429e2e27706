/*
 * Builds a full-screen layout in code: the banner image fills a FrameLayout, and a close button
 * sits over its top-right corner. Both taps end the activity, but only the image tap first hands
 * the package to UnityAndroidUtils.openInGooglePlay. Everything the screen needs comes from the
 * two intent extras read at the start of onCreate.
 */
package ru.selletix.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Shows the banner from the "banner" extra; a tap opens the store page of "app_package". */
public class BannerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final byte[] banner = getIntent().getByteArrayExtra("banner");
		final String appPackage = getIntent().getStringExtra("app_package");

		FrameLayout root = new FrameLayout(this);
		ImageView image = new ImageView(this);
		// The extra holds encoded image bytes (the tests pass PNG data), which are decoded here
		// into a bitmap.
		image.setImageBitmap(BitmapFactory.decodeByteArray(banner, 0, banner.length));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UnityAndroidUtils.openInGooglePlay(appPackage);
				// Finishing after the store is opened means the banner never remains behind the
				// store page.
				finish();
			}
		});
		root.addView(image);

		Button close = new Button(this);
		close.setText("Close");
		close.setBackgroundResource(R.drawable.close_button);
		close.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_black_36dp, 0, 0, 0);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Added after the image, so the FrameLayout draws it on top; WRAP_CONTENT with TOP | END
		// pins it to the corner instead of stretching it over the banner.
		root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		setContentView(root);
	}
}
