/*
 * Stand-in for Shutterbug's FetchableImageView (com.applidium.shutterbug), written from the app's calls:
 * an ImageView that shows a placeholder, fetches its image over HTTP off the UI thread, shows it and
 * tells its listener. No cache.
 */
package com.applidium.shutterbug;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FetchableImageView extends ImageView {

	public interface FetchableImageViewListener {
		void onImageFetched(Bitmap bitmap, String url);
		void onImageFailure(String url);
	}

	private static final ExecutorService _fetcher = Executors.newFixedThreadPool(3);

	private FetchableImageViewListener _listener;
	/** The url last asked for; a fetch that finishes after another setImage does not replace the image. */
	private String _url;

	public FetchableImageView(Context context) {
		super(context);
	}

	public FetchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(FetchableImageViewListener listener) {
		_listener = listener;
	}

	public void setImage(String url) {
		setImage(url, null);
	}

	public void setImage(final String url, Drawable placeholder) {
		_url = url;
		setImageDrawable(placeholder);
		if (url == null || url.length() == 0) {
			_report(url, null);
			return;
		}
		_fetcher.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = _fetch(url);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (bitmap != null && url.equals(_url))
							setImageBitmap(bitmap);
						_report(url, bitmap);
					}
				});
			}
		});
	}

	private void _report(String url, Bitmap bitmap) {
		if (_listener == null)
			return;
		if (bitmap != null)
			_listener.onImageFetched(bitmap, url);
		else
			_listener.onImageFailure(url);
	}

	/** The decoded image, or null when the request or the decoding fails. */
	private static Bitmap _fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
