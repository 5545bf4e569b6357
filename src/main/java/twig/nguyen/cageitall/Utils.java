/*
 * Static helpers for decoding, resizing, saving and face-tagging photos, plus URI-to-path lookup,
 * ad loading and one shared HTTP client. The usual path is loadBitmap, which yields a mutable
 * bitmap, then detectFaces, which turns each face into a Moustache with a random template from
 * G.templates (so the templates must already be built), then saveBitmapToFile, which writes into
 * getSavePath. The save path and the HTTP client are cached in static fields and created on first
 * use.
 */
package twig.nguyen.cageitall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import twig.nguyen.cageitall.data.Dimension;
import twig.nguyen.cageitall.data.DimensionF;
import twig.nguyen.cageitall.data.Moustache;
import twig.nguyen.cageitall.data.MoustacheTemplate;

public class Utils {
	private static String SAVE_PATH = null;
	
	private static AsyncHttpClient httpClient;

	/**
	 * Prepends a fixed host to a path, so the argument should start with "/".
	 */
	public static String domainise(String uri) {
		return "http://www.appmaker.example" + uri;
	}

	public static void loadAd(AdView ad) {
		AdRequest request = new AdRequest();
		ad.loadAd(request);
	}

	/**
	 * Writes a JPEG at quality 85 into the save folder. An existing file with the same name is
	 * overwritten, because FileOutputStream truncates it. Any IOException makes the method return
	 * false.
	 */
	public static boolean saveBitmapToFile(Bitmap bmp, String filename) {
		boolean success;
		File saveFile = new File(Utils.getSavePath(), filename);

		// save image into gallery
		try { 
			if (!saveFile.exists() && !saveFile.createNewFile() && saveFile.canWrite()) {
				success = false;
			} else {
				FileOutputStream fos = new FileOutputStream(saveFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);

				fos.flush();  
				fos.close();
				success = true;
			}
		} catch (IOException e) {
			success = false;
		}

		return success;
	}

	public static String generateFilename() {
		// The hour uses "H", so it is not zero-padded. The name only has one-second resolution, so
		// two calls within the same second give the same name.
		String date = new SimpleDateFormat("yyyy-MM-dd_H-mm-ss", Locale.getDefault()).format(new Date());
		String filename = "Cage_Everything_" + date + ".jpg";

		return filename;
	}

	public static String getSavePath() {
		// The path is worked out once and cached. mkdirs runs on every call, so the folder is
		// recreated if it was deleted, and the path is returned whatever mkdirs reports.
		if (SAVE_PATH == null) {
			SAVE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "CageEverything";
		}
		new File(SAVE_PATH).mkdirs();

		return SAVE_PATH;
	}

	public static boolean resizeBitmap (String pathOfInputImage, int dstWidth, int dstHeight, String pathOfOutputImage) {
		try {
			// Part 1: Read the image bounds
			InputStream in = new FileInputStream(pathOfInputImage);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This pass reads only the width and height; no pixels are decoded.
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int inWidth = options.outWidth;
			int inHeight = options.outHeight;

			// Part 2: Decode a subsampled image close to the target size
			InputStream in1 = new FileInputStream(pathOfInputImage);
			BitmapFactory.Options options1 = new BitmapFactory.Options();
			// The subsample factor is the larger of the two integer ratios. For example, a
			// 4000x3000 input with an 800x600 target gives max(5, 5) = 5.
			options1.inSampleSize = Math.max(inWidth / dstWidth, inHeight / dstHeight);
			Bitmap roughBitmap = BitmapFactory.decodeStream(in1, null, options1);
			in1.close();

			// Part 3: Scale image to fit the target
			Matrix m = new Matrix();
			RectF inRect = new RectF(0.0f, 0.0f, roughBitmap.getWidth(), roughBitmap.getHeight());
			RectF outRect = new RectF(0.0f, 0.0f, dstWidth, dstHeight);
			// CENTER keeps the aspect ratio by using the smaller of the two scale ratios. For
			// example, a 1000x500 rough bitmap with an 800x600 target gives min(0.8, 1.2) = 0.8,
			// which produces 800x400.
			m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			float[] values = new float[9];
			m.getValues(values);
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * values[Matrix.MSCALE_X]),
					(int) (roughBitmap.getHeight() * values[Matrix.MSCALE_Y]), true);

			// Part 4: Store
			try {
				FileOutputStream out = new FileOutputStream(pathOfOutputImage);
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
				return true;				
			} catch (Exception e) {
				Log.e("Image", e.getMessage(), e);
			}

		} catch (IOException e) {
			Log.e("Image", e.getMessage(), e);
		}
		// Reached after any read or write failure, which has already been logged.
		return false;
	}

	public static DimensionF resizeScale(float originalW, float originalH, float targetW, float targetH) {
		// START fits inside the target without changing the aspect ratio.
		return resizeScale(originalW, originalH, targetW, targetH, Matrix.ScaleToFit.START);
	}

	public static DimensionF resizeScale(float originalW, float originalH, float targetW, float targetH, Matrix.ScaleToFit scalingMethod) {
		Matrix m = new Matrix();
		float[] values = new float[9];
		RectF input = new RectF(0.0f, 0.0f, originalW, originalH);
		RectF output = new RectF(0.0f, 0.0f, targetW, targetH);

		m.setRectToRect(input, output, scalingMethod);
		m.getValues(values);

		// The result is the fitted size, not the scale factor. With START or CENTER, a 1000x500
		// original and a 400x400 target gives a scale of 0.4, so the result is 400x200.
		return new DimensionF(values[Matrix.MSCALE_X] * originalW, values[Matrix.MSCALE_Y] * originalH);
	}
	
	@SuppressLint("NewApi")
	public static Bitmap loadBitmap(Resources resources, String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inJustDecodeBounds = false;
		options.inScaled = true;
		// Decoding is scaled to the screen's density.
		options.inScreenDensity = resources.getDisplayMetrics().densityDpi;

		options.inSampleSize = 1;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Below Honeycomb this option is not available, so the conversion below handles
			// immutable results.
			options.inMutable = true;
		}
		
		Bitmap retVal = null;
		// keep subsampling further until the bitmap fits in memory
		for (;;) {
			try {
				retVal =  BitmapFactory.decodeFile(filename, options);

				// A file that does not decode as an image gives null, which is returned as it is.
				if (retVal != null && !retVal.isMutable()) {
					retVal = bitmapConvertToMutable(retVal);
				}
				break;
			} catch (OutOfMemoryError e) {
				options.inSampleSize++;
			}
		}
		
		return retVal;
	}

	/**
	 * Frees memory by moving the pixels through a memory-mapped temporary file on external
	 * storage. It then recycles the source and creates a fresh bitmap with the same size and
	 * config, which createBitmap returns as mutable, and copies the pixels back in. The caller
	 * must use the returned bitmap, because the argument is recycled.
	 */
	public static Bitmap bitmapConvertToMutable(Bitmap imgIn) {
		try {
			// this is the file going to use temporally to save the bytes.
			// This file will not be a image, it will store the raw image data.
			String tmpFilename = Environment.getExternalStorageDirectory() + File.separator + "bitmapConvertToMutable.tmp";
			File file = new File(tmpFilename);

			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

			// get the width and height of the source bitmap.
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();

			// Copy the byte to the file
			FileChannel channel = randomAccessFile.getChannel();
			// The mapping holds exactly rowBytes times height bytes, which is the size
			// copyPixelsToBuffer writes.
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
			imgIn.copyPixelsToBuffer(map);
			// recycle the source bitmap, this will be no longer used.
			imgIn.recycle();
			System.gc();
			// create a new bitmap to load the bitmap again. Probably the memory will be available. 
			imgIn = Bitmap.createBitmap(width, height, type);
			// The buffer is rewound so that copyPixelsFromBuffer reads from the first byte.
			map.position(0);
			// load it back from temporary 
			imgIn.copyPixelsFromBuffer(map);
			// close the temporary file and channel , then delete that also
			channel.close();
			randomAccessFile.close();

			// delete the temporary file
			file.delete();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// return the new bitmap
		return imgIn;
	}
	
	public static Bitmap scaledResize(Bitmap src, DimensionF targetDimension) {
		RectF limit = targetDimension.getRect();
		RectF resized = Utils.resizeScale(src.getWidth(), src.getHeight(), limit.width(), limit.height()).getRect();
		// Uses the size fitted with the aspect ratio kept, truncated to ints, and scales without
		// filtering.
		Bitmap bitmap = Bitmap.createScaledBitmap(src, (int) resized.width(), (int) resized.height(), false);

		return bitmap;
	}
	
	public static ArrayList<Moustache> detectFaces(Bitmap src, int maxFaces, Resources resources) {
		ArrayList<Moustache> faceResults = new ArrayList<Moustache>(maxFaces);
		Dimension displaySize = new Dimension(src.getWidth(), src.getHeight());
		
		// convert bitmap to 565 format
		// FaceDetector accepts the bitmap as RGB 565 format
		Bitmap bitmapFaces = null;
		boolean createdBitmap = false;
		// The detector needs RGB_565, so any other config is drawn onto a new 565 copy. A 565
		// source is passed through without copying.
		if (src.getConfig() != Bitmap.Config.RGB_565) {
			bitmapFaces = Bitmap.createBitmap(displaySize.w, displaySize.h, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmapFaces);
			canvas.drawBitmap(src, 0.0f, 0.0f, null);
			createdBitmap = true;
		} else {
			bitmapFaces = src;
		}
		
		FaceDetector faceDetector = new FaceDetector(displaySize.w, displaySize.h, maxFaces);
		FaceDetector.Face[] faces = new FaceDetector.Face[maxFaces];

		// The detector fills the array from index 0 and returns how many faces it found, so only
		// that many entries are read.
		int countFacesFound = faceDetector.findFaces(bitmapFaces, faces);
		PointF faceMidpoint = new PointF();
		int moustacheTemplateCount = G.templates.size();
		// Seeded from the clock, so each call picks a different random template for each face.
		Random random = new Random(System.currentTimeMillis());

		for (int i = 0; i < countFacesFound; i++) {
			FaceDetector.Face face = faces[i];
			face.getMidPoint(faceMidpoint);
			
			int x = random.nextInt(moustacheTemplateCount);
			MoustacheTemplate template = G.templates.get(x);

			Moustache m = new Moustache();
			m.eyesDistance = face.eyesDistance();
			m.faceConfidence = face.confidence();
			m.angle = face.pose(0);
			// A new PointF is made for each face because faceMidpoint is reused across the loop.
			m.midpoint = new PointF(faceMidpoint.x, faceMidpoint.y);
			m.template = template;
			faceResults.add(m);
		}

		// Only the copy made here is recycled. The caller's bitmap is left as it was.
		if (createdBitmap) {
			bitmapFaces.recycle();
		}
		// The results are ordered by Moustache's own comparison.
		Collections.sort(faceResults);

		return faceResults;
	}
	
	public static void copyRectFToRect(RectF src, Rect dst) {
		// The casts truncate toward zero, so 2.7 becomes 2 and -1.5 becomes -1.
		dst.left = (int) src.left;
		dst.top = (int) src.top;
		dst.right = (int) src.right;
		dst.bottom = (int) src.bottom;
	}
	
	/**
	 * Prefers the DATA column from the content resolver. If there is no cursor, no DATA column, no
	 * row or the value is null, it falls back to the URI's own path, which may also be null.
	 */
	public static String parseUriToFilename(Activity activity, Uri uri) {
		String selectedImagePath = null;
		//getting file path from different content types
		String filemanagerPath = uri.getPath();

		String[] projection = { MediaStore.MediaColumns.DATA };
		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);

		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				selectedImagePath = cursor.getString(column_index);
			}
		} 

		if (selectedImagePath == null) {
			selectedImagePath = filemanagerPath;
		}

		return selectedImagePath;
	}

	public static AsyncHttpClient getHttpClient(Context context) {
		// One client is created on first use and then shared by every caller. It has a 30-second
		// timeout, and its cookie store holds the application context rather than the activity
		// passed in.
		if (httpClient == null) {
			httpClient = new AsyncHttpClient();
			httpClient.setTimeout(30000);
			httpClient.setCookieStore(new PersistentCookieStore(context.getApplicationContext()));
		} 
		return httpClient;
	}
}
