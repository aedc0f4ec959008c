package de.meldalio.android.smartphonehilfe.utils.gfx;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/**
 * A class that features <a>static</a> methods to perform standardized
 * operations like image manipulation and dimension conversion
 * 
 */
public class GFXUtils {

	private static String TAG = "GFXUtils";

	/**
	 * Decodes the data downsampled by a power of two until half of each side would fall below
	 * fMaxImageSize. For example, 1000x800 with a max of 300 gives scale 2 and a 500x400 bitmap.
	 * Any failure, including null data, is caught and returns null.
	 */
	public static Bitmap getScaledBitmapFromData(byte[] data, float fMaxImageSize) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options_temp = new BitmapFactory.Options();
			// The bounds-only pass reads the image size without allocating pixels.
			options_temp.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options_temp);

			// calculate sample size (for scaling down the image)

			int scale = 1;
			float width_tmp = options_temp.outWidth;
			float height_tmp = options_temp.outHeight;

			while (true) {
				if (width_tmp / 2 < fMaxImageSize
						&& height_tmp / 2 < fMaxImageSize) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;

				scale *= 2;
			}
			Logger.dbg("getScaledBitmapFromData", "scale = " + scale);

			// decode with inSampleSize
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			// scale is always a power of two, which is what inSampleSize works in.
			sampleOptions.inSampleSize = scale;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, sampleOptions);
		} catch (Throwable t) {

			Logger.error(TAG, "getScaledBitmapFromData failed", t);
		}
		return bitmap;
	}

	/**
	 *
	 * @param mImageView
	 * @param nIconResId
	 */
	public static void setImageResourceSaveMem(ImageView mImageView,
											   int nIconResId) {
		// A very small requested height makes calculateInSampleSize pick the width ratio, so the
		// icon is scaled to about the display width. For example, a 2160-wide image on a 1080-wide
		// display gets sample size 2.
		int nImageWidth = App.get().nDisplayWidth
				* 1;
		int nImageHeight = 10;

		Bitmap mBitmap = decodeSampledBitmapFromResource(App.get()
				.getResources(), nIconResId, nImageWidth, nImageHeight);

		mImageView.setImageBitmap(mBitmap);
	}

	/**
	 *
	 * @param res
	 * @param resId
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res,
														 int resId, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		options.inInputShareable = true;
		options.inPurgeable = true;

		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// The second decode uses the computed sample size with inJustDecodeBounds off, so it
		// returns the real bitmap.
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 *
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
											int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Images within both requested bounds keep sample size 1. For example, 1000x600 requested
		// at 300x300 gives ratios 2 and 3 (rounded), so the result is 2.
		if (height > reqHeight || width > reqWidth) { // Calculate ratios of
			// height and width to
			// requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * @return The app icon height in pixels for the current screen density.
	 */
	public static int getAppIconHeightForDensity() {
		// 36 is 48 at the low-density 0.75 scale. Any density not listed, including those above
		// XHIGH, gets 48 scaled by its density.
		int nHeight = 36;
		int curDensity = App.get().getResources().getDisplayMetrics().densityDpi;
		switch (curDensity) {

			case DisplayMetrics.DENSITY_MEDIUM:
				nHeight = 48;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				nHeight = 72;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				nHeight = 96;
				break;
			default:
				nHeight = 48 * curDensity / DisplayMetrics.DENSITY_MEDIUM;
				break;

		}
		return nHeight;
	}

	/**
	 * @param v
	 * @return The height of the view in dp
	 */
	public static int getViewHeightDp(View v) {
		// A null view counts as height 0.
		int pixHeight = 0;
		if (v != null) {
			pixHeight = v.getHeight();
		}

		return convertPixelsToDp(pixHeight);
	}

	/**
	 *
	 * @param pixHeight
	 * @return The given height converted to DPs
	 */
	public static int convertPixelsToDp(int pixHeight) {
		float scale = App.get().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds non-negative values to the nearest dp, e.g. 100 px
		// at density 1.5 gives 67.
		return (int) ((float) pixHeight / scale + 0.5f);
	}

	/**
	 *
	 * @param dp
	 * @return The given dp value converted to pixels
	 */
	public static int convertDpToPixels(int dp) {
		float scale = App.get().getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, e.g. 1 dp at density 1.5 gives 2 px.
		return (int) ((float) dp * scale + 0.5f);
	}

	/**
	 * Periodically checks whether the dummy view is tall enough and, if so,
	 * shows the image with the given resource ID
	 * 
	 * @param iconImgResId
	 * @param dummy
	 * @param img
	 * @param minDpOfImage
	 */
	public static void showCentralIconIfNotTooSmall(final int iconImgResId,
													TextView dummy, ImageView img, int minDpOfImage) {
		Logger.verb(TAG, "showCentralIconIfNotTooSmall image");

		// The counter and handler are static, so each call restarts the shared poll. Checks run
		// every 20 ms until 200 ms have passed, which is at most 10 checks.
		msWaited = 0;
		// The Handler binds to the calling thread's looper, so this must be called from a thread
		// that has one, such as the UI thread.
		handler = new Handler();

		runMaybeShowImage = new Runnable() {

			@Override
			public void run() {
				if (msWaited < msMaxWait) {
					Logger.verb(TAG, "runnable check - show Central Icon if not too small");

					msWaited += msCheckInterval;

					maybeShowImage(iconImgResId, dummy, img, minDpOfImage);

					handler.postDelayed(runMaybeShowImage, msCheckInterval);
				}
			}
		};
		handler.postDelayed(runMaybeShowImage, msCheckInterval);

	}

	/**
	 * @param iconImgResId
	 * @param dummy
	 * @param img
	 * @param minDpOfImage
	 */
	private static void maybeShowImage(int iconImgResId, TextView dummy,
									   ImageView img, int minDpOfImage) {
		if (isImageLargeEnough(dummy, minDpOfImage)) {
			Logger.verb(TAG, "showing image");
			img.setVisibility(View.VISIBLE);
			GFXUtils.setImageResourceSaveMem(img, iconImgResId);
		}
	}

	/**
	 * @param v
	 * @param minDpOfImage
	 * @return true if the view is taller than minDpOfImage dp else false
	 */
	private static boolean isImageLargeEnough(View v, int minDpOfImage) {
		int dpHeight = GFXUtils.getViewHeightDp(v);

		Logger.verb(TAG, "img dpHeight = " + dpHeight);

		// The check is strict, so a view exactly minDpOfImage tall does not show the image.
		return dpHeight > minDpOfImage;

	}

	// Handler and runnable related
	private static transient Handler handler;
	private static transient Runnable runMaybeShowImage;

	private static int msMaxWait = 200;
	private static int msCheckInterval = 20;
	private static int msWaited = 0;
}
