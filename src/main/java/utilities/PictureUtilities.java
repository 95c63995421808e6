package utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PictureUtilities {
	/**
	 * Is a camera available?
	 * @param context
	 * @return
	 */
	public static boolean isCameraAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * Can we detect the camera intent?
	 * @param context
	 * @return
	 */
	public static boolean isCaptureImageIntentAvailable(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// MATCH_DEFAULT_ONLY limits results to activities that startActivity would pick for this
		// intent. An empty list means no camera app can be launched.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * Adds a picture to the media provider (gallery)
	 * 
	 * @param context
	 * @param fileUri Uri of the image to be added
	 */
	public static void addPictureToMediaProvider(Context context, Uri fileUri) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(fileUri);
		// The scan runs asynchronously, so the picture may not appear in the gallery right after
		// this returns.
		context.sendBroadcast(mediaScanIntent);
	}
	
	/**
	 * Adds a picture to the media provider (gallery)
	 * 
	 * @param context
	 * @param file file of the image to be added
	 */
	public static void addPictureToMediaProvider(Context context, File file) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(file));
		context.sendBroadcast(mediaScanIntent);
	}
	
	/**
	 * Scale a picture down
	 * @param context
	 * @param imageUri Uri of the image we want to scale
	 * @param destWidth destination width the image will be scaled to
	 * @param destHeight destination height the image will be scaled to
	 * @return
	 */
	public static Bitmap scalePicture(Context context, Uri imageUri, int destWidth, int destHeight) {
		// Returns null on any failure, including an unreadable Uri or a zero destination size.
		Bitmap result = null;
		InputStream in = null;
		
		try {
			in = context.getContentResolver().openInputStream(imageUri);
			
			// do not decode bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// This pass only fills outWidth and outHeight. No pixels are allocated, and
			// decodeStream returns null.
			bmOptions.inJustDecodeBounds = true;
			
			// decode it and find dimensions (input height and width)
			BitmapFactory.decodeStream(in, null, bmOptions);
			int picWidth = bmOptions.outWidth;
			int picHeight = bmOptions.outHeight;
			
			// The first stream has been consumed, so a second one is opened for the real decode.
			in.close();
			
			// calculate what the scale factor will be
			int scaleFactor = Math.min(picWidth / destWidth, picHeight / destHeight);
			
			// decode the bitmap itself, sampled down
			bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = false;
			// The factor uses integer division and the smaller ratio, so the result is never
			// smaller than the target on either side. For example, 3000x2000 to 800x800 gives
			// min(3, 2) = 2, which decodes 1500x1000. A factor of 0, when the image is smaller
			// than the target, is treated as 1.
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			// decode it, this time scaled
			in = context.getContentResolver().openInputStream(imageUri);	
			result = BitmapFactory.decodeStream(in, null, bmOptions);
			
			in.close();
		} catch (Exception e) {
			result = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Scale a picture down
	 * @param imagePath path to the image we want to scale, includes file name
	 * @param destWidth destination width the image will be scaled to
	 * @param destHeight destination height the image will be scaled to
	 * @return
	 */
	public static Bitmap scalePicture(String imagePath, int destWidth, int destHeight) {
		// do not decode bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// This is the same two-pass decode as the Uri variant, but a zero destWidth or destHeight
		// throws ArithmeticException here instead of returning null.
		bmOptions.inJustDecodeBounds = true;
		
		// decode it and find dimensions (input height and width)
		BitmapFactory.decodeFile(imagePath, bmOptions);
		int picWidth = bmOptions.outWidth;
		int picHeight = bmOptions.outHeight;
		
		// calculate what the scale factor will be
		int scaleFactor = Math.min(picWidth / destWidth, picHeight / destHeight);
		
		// decode the bitmap itself, sampled down
		bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		// decode it, this time scaled
		return BitmapFactory.decodeFile(imagePath, bmOptions);
	}
	
	/**
	 * Scale a picture down
	 * @param imagePath path to the image we want to scale
	 * @param destWidth destination width the image will be scaled to
	 * @param destHeight destination height the image will be scaled to
	 * @return
	 */
	public static Bitmap scalePicture(File imagePath, int destWidth, int destHeight) {
		return scalePicture(imagePath.getAbsolutePath(), destWidth, destHeight);
	}
	
	/**
	 * Scale a picture down, keep aspect ratio
	 * @param imagePath path to the image we want to scale, includes filename
	 * @param destDimensions
	 * @return
	 */
	public static Bitmap scalePicture(String imagePath, int destDimensions) {
		// One sample size scales both sides, so the aspect ratio is kept; the square only sets the
		// minimum size.
		return scalePicture(imagePath, destDimensions, destDimensions);
	}
	
	/**
	 * Scale a picture down, encode it into base64 string
	 * @param context context used for reading the image
	 * @param imagePath Uri of the image we want to encode
	 * @param destDimension destination size (square) the image will be scaled to
	 * @return
	 */
	public static String encodeBitmapToBase64(Context context, Uri imagePath, int destDimension) {
		Bitmap bmp = PictureUtilities.scalePicture(context, imagePath, destDimension, destDimension);
		
		if (bmp == null)
			return null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Re-encodes as JPEG at quality 100 whatever the source format was. Base64.DEFAULT below
		// inserts line breaks into the output.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] byteArray = baos.toByteArray();
		
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}
	
	/**
	 * Decode a base-64 string into a bitmap
	 * @param base64value Base-64 string representing the image
	 * @return
	 */
	public static Bitmap decodeBase64(String base64value) {
		// Invalid Base64 throws IllegalArgumentException. Valid Base64 that is not an image makes
		// decodeByteArray return null.
		byte[] byteArray = Base64.decode(base64value, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		
	}
	
	/**
	 * Create a temporary file from a Base-64 string
	 * @param base64value the string-components of the image
	 * @return
	 */
	public static File decodeBase64AndSave(Context context, String base64value) throws IOException {
		// The string must decode to an image, since bmp is used below without a null check.
		Bitmap bmp = decodeBase64(base64value);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		
		// Uses a fixed file name in private app storage, so each call overwrites the file returned
		// by the previous one.
		FileOutputStream fout = context.openFileOutput("temp_shelf_picture", Context.MODE_PRIVATE);
		try {
			baos.writeTo(fout);
			baos.close();
		} finally {
			fout.close();
		}

		File f = context.getFileStreamPath("temp_shelf_picture");
		return f;
	}
}
