package utilities;

import api.RequestNotification;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Notification centre: observers register under a notification name and get each notification
 * posted under it, on the posting thread. Each name has its own Observable, whose notifyObservers
 * works on a copy of its observers, so an observer may add or remove itself while notified.
 */
public class ObservingService {

	private static ObservingService _instance;

	private final HashMap<String, Channel> _channels = new HashMap<String, Channel>();

	private static class Channel extends Observable {
		@Override
		protected synchronized void clearChanged() {
			// Left set: each post sets it anyway, and a post running alongside must still see it set.
		}

		void post(RequestNotification notification) {
			setChanged();
			notifyObservers(notification);
		}
	}

	public static synchronized ObservingService getInstance() {
		if (_instance == null) {
			_instance = new ObservingService();
		}
		return _instance;
	}

	public synchronized void addObserver(String name, Observer observer) {
		Channel channel = _channels.get(name);
		if (channel == null) {
			channel = new Channel();
			_channels.put(name, channel);
		}
		channel.addObserver(observer);
	}

	public synchronized void removeObserver(String name, Observer observer) {
		Channel channel = _channels.get(name);
		if (channel != null) {
			channel.deleteObserver(observer);
		}
	}

	public void postNotification(RequestNotification notification) {
		Channel channel;
		synchronized (this) {
			channel = _channels.get(notification.getRequestName());
		}
		if (channel != null) {
			channel.post(notification);
		}
	}

	/**
	 * Posts a notification that carries only its name.
	 */
	public void postNotification(String name) {
		RequestNotification notification = new RequestNotification();
		notification.setRequestName(name);
		postNotification(notification);
	}
}
