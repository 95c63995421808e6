package testsupport;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: the device's WebView has an icon database, which Robolectric lacks. This one
 * keeps no icons.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

	@Implementation
	protected static WebIconDatabase getInstance() {
		return new WebIconDatabase() {
			public void open(String path) { }
			public void close() { }
			public void removeAllIcons() { }
			public void requestIconForPageUrl(String url, IconListener listener) { }
			public void bulkRequestIconForPageUrl(ContentResolver resolver, String where, IconListener listener) { }
			public void retainIconForPageUrl(String url) { }
			public void releaseIconForPageUrl(String url) { }
		};
	}
}
