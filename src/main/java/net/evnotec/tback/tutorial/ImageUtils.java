/*
 * Static helpers for images held as content Uris or Bitmaps: building a query-string URL, draining
 * streams into byte arrays, finding and deleting MediaStore image rows, and decoding bitmaps with
 * downsampling and rotation. loadBitmap and scaleBitmap follow the same pattern. A bounds-only
 * decode reads the size, calcInSampleSize picks a power-of-two sample factor from the long edge,
 * and a second full decode from a fresh stream applies it. loadBitmap then reads the orientation
 * from the media row or from EXIF and rotates with rotateBitmap. The only shared state is the
 * fixed extension list that queryImageId reads.
 */
package net.evnotec.tback.tutorial;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageUtils {

	/**
	 * Both queryImageId and deleteImage work against this shared external image table rather than
	 * the Uri they are given.
	 */
	private static final Uri EXTERNAL_IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	public static String buildUrl(String baseUrl, Map<String, Object> params) {
		StringBuffer url = new StringBuffer(baseUrl);
		boolean isFirst = true;
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (isFirst) {
				url.append("?");
				isFirst = false;
			} else {
				url.append("&");
			}
			try {
				url.append((entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return url.toString();
	}

	/**
	 * Reads the stream to its end into memory; the stream is not closed here, so the caller still
	 * owns it.
	 */
	public static byte[] readBytes(final InputStream inputStream) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copyToStream(inputStream, baos);
		return baos.toByteArray();
	}

	/**
	 * Returns -1 rather than a truncated count when more than Integer.MAX_VALUE bytes were copied;
	 * the data itself is still fully written.
	 */
	public static int copyToStream(final InputStream inputStream, final OutputStream outputStream)
			throws IOException {
		final long copied = copyToStreamLong(inputStream, outputStream);
		return copied > Integer.MAX_VALUE ? -1 : (int) copied;
	}

	public static long copyToStreamLong(final InputStream inputStream, final OutputStream outputStream)
			throws IOException {
		return copyWithBuffer(inputStream, outputStream, new byte[4096]);
	}

	/**
	 * Loops until read returns -1 and writes only the bytes actually read each time, so a short
	 * read of 100 bytes into a 4096-byte buffer writes just those 100. Neither stream is flushed
	 * or closed.
	 */
	public static long copyWithBuffer(final InputStream inputStream, final OutputStream outputStream,
			final byte[] buf) throws IOException {
		long total = 0;
		int size;
		while ((size = inputStream.read(buf)) != -1) {
			outputStream.write(buf, 0, size);
			total += size;
		}
		return total;
	}

	/**
	 * Suffixes that make queryImageId look the path up in MediaStore; only all-lower and all-upper
	 * forms match, so ".Jpg" does not.
	 */
	private static final List<String> IMAGE_EXTENSIONS = new ArrayList<>();
	static {
		IMAGE_EXTENSIONS.add(".jpg");
		IMAGE_EXTENSIONS.add(".png");
		IMAGE_EXTENSIONS.add(".jpeg");
		IMAGE_EXTENSIONS.add(".JPG");
		IMAGE_EXTENSIONS.add(".PNG");
		IMAGE_EXTENSIONS.add(".JPEG");
		IMAGE_EXTENSIONS.add(".bmp");
		IMAGE_EXTENSIONS.add(".BMP");
	}

	/**
	 * Deletes the file at the Uri's path first, then the MediaStore row whose _ID queryImageId
	 * resolves. A failure in either step is only printed, so the caller cannot tell whether
	 * anything was removed.
	 */
	public static void deleteImage(ContentResolver contentResolver, Uri imageUri) {
		try {
			final File imageFile = new File(imageUri.getPath());
			imageFile.delete();
			String where = MediaStore.Images.Media._ID + " =  ?";
			final String id = queryImageId(contentResolver, imageUri);
			contentResolver.delete(EXTERNAL_IMAGE_URI, where, new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For a path ending in a listed extension, returns the _ID of the row whose DATA column equals
	 * that path; if no row matches, getString on the empty cursor throws the declared
	 * CursorIndexOutOfBoundsException. Any other path yields its last segment, so
	 * ".../images/media/42" gives "42".
	 */
	public static String queryImageId(ContentResolver contentResolver, Uri imageUri)
			throws CursorIndexOutOfBoundsException {
		String path = imageUri.getPath();
		String id;
		for (String ext : IMAGE_EXTENSIONS) {
			if (path.endsWith(ext)) {
				String sql = MediaStore.Images.Media.DATA + " = ?";
				Cursor cursor = contentResolver.query(EXTERNAL_IMAGE_URI,
						new String[] { MediaStore.Images.Media._ID }, sql, new String[] { path },
						null);
				cursor.moveToFirst();
				id = cursor.getString(0);
				cursor.close();
				return id;
			}
		}
		id = path.substring(path.lastIndexOf('/') + 1);
		return id;
	}

	public static Bitmap loadBitmap(Uri imageUri, ContentResolver contentResolver, int scale) {
		// 720*2-160 = 1280, so sampling stops once the long edge is no more than 2560.
		final int MAX_SIZE_SHORT_EDGE = 720 * 2 - 160;
		try {
			InputStream stream = contentResolver.openInputStream(imageUri);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without allocating pixels, but it
			// consumes the stream, which is why the stream is reopened before the real decode.
			options.inJustDecodeBounds = true;
			Rect rect = new Rect();
			BitmapFactory.decodeStream(stream, rect, options);
			final int longEdge = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
			options.inSampleSize = 1;
			// The scale argument multiplies the computed factor: a 6000 px long edge gives 4, and
			// with scale 2 the sample size becomes 8.
			options.inSampleSize = calcInSampleSize(longEdge, MAX_SIZE_SHORT_EDGE) * scale;
			options.inJustDecodeBounds = false;
			stream.close();
			stream = contentResolver.openInputStream(imageUri);
			Bitmap bitmap = BitmapFactory.decodeStream(stream, rect, options);
			double ratio = 1;
			if (ratio < 1.0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio),
						(int) (bitmap.getHeight() * ratio), false);
			}
			// An orientation of 0 leaves the bitmap as decoded; any exception along the way makes
			// the method return null.
			int rotation = readOrientation(imageUri, contentResolver);
			bitmap = rotateBitmap(bitmap, rotation);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The copy goes through JPEG at quality 50 and is decoded as RGB_565, so it is lossy and has
	 * no alpha.
	 */
	public static Bitmap copyBitmap(Bitmap source) {
		return resizeBitmap(source, source.getWidth(), source.getHeight());
	}

	/**
	 * Encodes the source to JPEG in memory, decodes it back with a power-of-two sample size, then
	 * stretches the result to exactly width x height regardless of aspect ratio. A 6000 px long
	 * edge decodes at sample 4 (1500 px) before the final scale. Returns null on any exception.
	 */
	public static Bitmap resizeBitmap(Bitmap source, int width, int height) {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			source.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			final byte[] byteArray = baos.toByteArray();
			baos.close();
			BitmapFactory.Options options = new BitmapFactory.Options();
			final int MAX_SIZE_SHORT_EDGE = 720 * 2 - 160;
			final int longEdge = source.getWidth() > source.getHeight() ? source.getWidth() : source
					.getHeight();
			options.inSampleSize = 1;
			options.inSampleSize = calcInSampleSize(longEdge, MAX_SIZE_SHORT_EDGE) * 1;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			final Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,
					options);
			return Bitmap.createScaledBitmap(bitmap, width, height, false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the same two-pass sampled decode as loadBitmap, but over a lossless in-memory PNG of
	 * the source and with no rotation. Only IOException is caught; other exceptions propagate to
	 * the caller.
	 */
	public static Bitmap scaleBitmap(Bitmap source, int scale) {
		final int MAX_SIZE_SHORT_EDGE = 720 * 2 - 160;
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			source.compress(Bitmap.CompressFormat.PNG, 100, baos);
			ByteArrayInputStream stream = new ByteArrayInputStream(baos.toByteArray());
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Rect rect = new Rect();
			BitmapFactory.decodeStream(stream, rect, options);
			final int longEdge = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
			options.inSampleSize = 1;
			options.inSampleSize = calcInSampleSize(longEdge, MAX_SIZE_SHORT_EDGE) * scale;
			options.inJustDecodeBounds = false;
			stream.close();
			// A new stream over the same bytes is needed because the bounds pass has already read
			// the first one.
			stream = new ByteArrayInputStream(baos.toByteArray());
			Bitmap bitmap = BitmapFactory.decodeStream(stream, rect, options);
			double ratio = 1;
			if (ratio < 1.0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (source.getWidth() * ratio),
						(int) (source.getHeight() * ratio), false);
			}
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Encodes at full JPEG quality; closing a ByteArrayOutputStream does not affect toByteArray,
	 * which still returns the data.
	 */
	public static byte[] toJpegBytes(Bitmap bitmap){
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG,100, os);
		try {
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return os.toByteArray();
	}

	/**
	 * Unlike the other methods this is an instance method. Null input returns null, and bytes that
	 * BitmapFactory cannot decode also give null.
	 */
	public Bitmap decodeBitmap(byte[] bytes){
		if(bytes != null){
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}else
			return null;
	}

	/**
	 * Doubles the factor while the halved size still exceeds 2*maxSize. With maxSize 1280: 2560
	 * gives 1, 4000 gives 2 (4000→2000), and 6000 gives 4 (6000→3000→1500). A non-positive size
	 * returns 1.
	 */
	private static int calcInSampleSize(int size, int maxSize) {
		int inSampleSize = 1;
		while (size > 2 * maxSize) {
			size /= 2;
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Reads the orientation column for the Uri; exactly one row supplies the degrees, and any
	 * other row count gives 0. EXIF is read from the Uri path only when the query returns no
	 * cursor. There the four normal and rotate tags map to 0/90/180/270, and any other tag value
	 * stays 0.
	 */
	private static int readOrientation(Uri imageUri, ContentResolver contentResolver)
			throws IOException {
		final Cursor cursor = contentResolver.query(imageUri,
				new String[] { MediaStore.Images.Media.ORIENTATION }, null, null, null);
		int orientation = 0;
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				orientation = cursor.getInt(0);
			}
			cursor.close();
		} else {
			ExifInterface exifReader = new ExifInterface(imageUri.getPath());
			switch (exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_NORMAL:
				orientation = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			}
		}
		return orientation;
	}

	/**
	 * Returns the same object when orientation is 0. Otherwise it returns a new filtered bitmap
	 * rotated by that many degrees, with width and height swapped for 90 or 270. The source is not
	 * recycled.
	 */
	private static Bitmap rotateBitmap(Bitmap source, int orientation) {
		Bitmap bitmap = source;
		if (orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix,
					true);
		}
		return bitmap;
	}

}
