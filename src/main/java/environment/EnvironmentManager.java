package environment;

import com.evbenor.ui.BuildConfig;

import exception.IllegalEnvironmentException;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The environment the app runs in, and the settings it gives: the API base address, the app id and
 * key sent with every request, and the GCM sender id. They are read from environment.properties on
 * the class path, keyed by the environment's name ("staging.api_url"); a system property of the same
 * key ("evbenor.staging.api_url") overrides the file. The environment itself is STAGING in a debug
 * build and LIVE otherwise, unless the system property "evbenor.environment" names one.
 */
public class EnvironmentManager {

	public enum Environment { LIVE, STAGING }

	private static EnvironmentManager _instance;

	private final Properties _settings = new Properties();

	public static synchronized EnvironmentManager getInstance() {
		if (_instance == null) {
			_instance = new EnvironmentManager();
		}
		return _instance;
	}

	private EnvironmentManager() {
		try {
			InputStream in = EnvironmentManager.class.getResourceAsStream("/environment.properties");
			if (in != null) {
				_settings.load(in);
				in.close();
			}
		} catch (Exception e) {
		}
	}

	public Environment getEnvironment() {
		String name = System.getProperty("evbenor.environment");
		if (name != null) {
			return Environment.valueOf(name);
		}
		return BuildConfig.DEBUG ? Environment.STAGING : Environment.LIVE;
	}

	/**
	 * The API base address, without a trailing slash; callers append "/v1/...".
	 */
	public String enviroment() throws IllegalEnvironmentException {
		return _setting("api_url");
	}

	public String appId() throws IllegalEnvironmentException {
		return _setting("app_id");
	}

	public String appKey() throws IllegalEnvironmentException {
		return _setting("app_key");
	}

	public String gcmSenderID() throws IllegalEnvironmentException {
		return _setting("gcm_sender_id");
	}

	private String _setting(String name) throws IllegalEnvironmentException {
		String key = getEnvironment().name().toLowerCase(Locale.ROOT) + "." + name;
		String value = System.getProperty("evbenor." + key, _settings.getProperty(key));
		if (value == null) {
			throw new IllegalEnvironmentException();
		}
		return value;
	}
}
