/*
 * Loads a picture, reports its size, and saves a copy with an image and/or text watermark drawn on
 * it as a JPEG in a cache folder. getPictureSize decodes the source into globalBmp, and mark later
 * reads that bitmap, so getPictureSize must succeed before mark. Otherwise mark reports status
 * false. mark runs on a new thread and composites globalBmp, a scaled watermark image and the text
 * onto a fresh bitmap, then writes it under a timestamp name and returns the path. clearCache
 * deletes the saved files on another thread.
 */
package com.dorrobex.pictureWarterMark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WarterMarkModule extends UZModule {

	/**
	 * Written by getPictureSize and read by the mark thread; each getPictureSize call replaces it,
	 * and a failed decode sets it to null.
	 */
	private Bitmap globalBmp;
	private static String SAVE_DIR;
	
	public WarterMarkModule(UZWebView webView) {
		super(webView);
		// Output goes to a "wartermark" folder under the app's external cache dir, created on
		// construction if absent; each new module instance reassigns this static path.
		SAVE_DIR = mContext.getExternalCacheDir().getAbsolutePath() + "/wartermark";
		File file = new File(SAVE_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	public void jsmethod_getPictureSize(final UZModuleContext uzContext) {
		String path = uzContext.optString("path");
		try (InputStream inputStream = UZUtility.guessInputStream(uzContext.makeRealPath(path))) {
			globalBmp = BitmapFactory.decodeStream(inputStream);
			// When decoding fails no callback is sent, and a later mark reports status false.
			if (globalBmp != null) {
				callback(uzContext, globalBmp.getWidth(), globalBmp.getHeight());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void callback(UZModuleContext uzContext, int w, int h) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("w", w);
			ret.put("h", h);
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drawing and JPEG encoding run on a new thread; the result comes back through markCallback.
	 */
	public void jsmethod_mark(final UZModuleContext uzContext) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				mark(uzContext);
			}
		});
		thread.start();
	}
	
	public void mark(final UZModuleContext uzContext) {
		if (globalBmp == null) {
			markCallback(uzContext, false, null);
		} else {
			JSONObject warterMarkObj = uzContext.optJSONObject("watermark");
			// Without a "watermark" object mark returns without any callback.
			if (warterMarkObj != null) {
				String markedText = warterMarkObj.optString("text");
				// Defaults: text at (0,0), size 14, white; optInt gives 0 for a missing x or y.
				int textX = 0;
				int textY = 0;
				int textSize = 14;
				int textColor = UZUtility.parseCssColor("#FFF");
				JSONObject textAttributeObj = warterMarkObj.optJSONObject("textAttribute");
				if (textAttributeObj != null) {
					JSONObject pointObj = textAttributeObj.optJSONObject("point");
					if (pointObj != null) {
						textX = pointObj.optInt("x");
						textY = pointObj.optInt("y");
					}
					textSize = textAttributeObj.optInt("textSize", 14);
					textColor = UZUtility.parseCssColor(textAttributeObj.optString("textColor", "#FFF"));
				}

				// Default watermark image box is 50x30 at the origin.
				int x = 0;
				int y = 0;
				int w = 50;
				int h = 30;
				JSONObject rect = warterMarkObj.optJSONObject("rect");
				if (rect != null) {
					x = rect.optInt("x");
					y = rect.optInt("y");
					w = rect.optInt("w", 50);
					h = rect.optInt("h", 30);
				}
				
				String imagePath = warterMarkObj.optString("image");
				// A missing or unloadable image leaves this null, and only the text is drawn.
				Bitmap waterMarkBmp = UZUtility.getLocalImage(uzContext.makeRealPath(imagePath));
				Paint paint = new Paint();
				// Drawing goes to a new copy, so globalBmp stays unmarked and can be marked again
				// with other settings.
				Bitmap canvasBmp = Bitmap.createBitmap(globalBmp.getWidth(), globalBmp.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(canvasBmp);
				canvas.drawBitmap(globalBmp, 0, 0, paint);
				
				if (waterMarkBmp != null) {
					// Scaled to exactly w x h, so the source rect covers the whole bitmap and maps
					// 1:1 onto target. For example, x=10, y=20, w=50, h=30 gives a target of
					// (10,20)-(60,50).
					waterMarkBmp = Bitmap.createScaledBitmap(waterMarkBmp, w, h, true);
					Rect src = new Rect();
					src.left = 0;
					src.top = 0;
					src.right = waterMarkBmp.getWidth();
					src.bottom = waterMarkBmp.getHeight();
					Rect target = new Rect();
					target.left = x;
					target.top = y;
					target.right = x + w;
					target.bottom = y + h;
					canvas.drawBitmap(waterMarkBmp, src, target, paint);
				}
				
				if (!TextUtils.isEmpty(markedText)) {
					Paint textPaint = new Paint();
					textPaint.setTextSize(textSize);
					textPaint.setColor(textColor);
					// Ascent is negative, so with an ascent of -13 and textY 5 the baseline is
					// drawn at y=18.
					Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
					// the point is the top-left of the text, so shift down by the ascent
					canvas.drawText(markedText, textX, textY + Math.abs(fontMetrics.ascent), textPaint);
				}
				
				// Names the file by the current millisecond time, giving SAVE_DIR/<millis>.jpg.
				String path = SAVE_DIR + "/" + System.currentTimeMillis() + ".jpg";
				try (FileOutputStream output = new FileOutputStream(path)) {
					// Quality 100; JPEG keeps no alpha channel.
					canvasBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
					// Success is reported only after compress returns. If the file can't be
					// opened, the catch below reports false.
					markCallback(uzContext, true, path);
				} catch (IOException e) {
					e.printStackTrace();
					markCallback(uzContext, false, null);
				}
			}
		}
	}
	
	public void jsmethod_clearCache(final UZModuleContext uzContext) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				clearCache();
			}
		});
		thread.start();
	}
	
	/**
	 * The "path" key is added only when status is true.
	 */
	public void markCallback(UZModuleContext uzContext, boolean status, String savePath) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", status);
			if (status) {
				ret.put("path", savePath);
			}
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void clearCache() {
		File saveDir = new File(SAVE_DIR);
		File[] fileList = saveDir.listFiles();
		// listFiles returns null when the folder is missing or unreadable, which makes the loop a
		// no-op.
		int size = fileList == null ? 0 : fileList.length;
		for (int i = 0; i< size; i++) {
			// Delete results are ignored, and clearCache sends no callback to the caller.
			fileList[i].delete();
		}
	}

}
