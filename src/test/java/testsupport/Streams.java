package testsupport;

import static testsupport.AppTestBase.launch;
import static testsupport.AppTestBase.waitUntil;

import adapter.StreamViewAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import api.StreamManager;

import com.evbenor.ui.R;
import com.evbenor.ui.WorkStreamActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import model.StreamMessage;

import notifications.StreamNotifications;

import org.robolectric.RuntimeEnvironment;

import utilities.ObservingService;

/**
 * A work stream as its user reaches it from the inbox, and taps on its messages.
 */
public final class Streams {

	private Streams() {
	}

	/**
	 * Runs a request and waits until its notification has been posted.
	 */
	public static void awaitPosted(String notification, Runnable request) throws Exception {
		boolean[] posted = {false};
		ObservingService.getInstance().addObserver(notification, (o, n) -> posted[0] = true);
		request.run();
		waitUntil(() -> posted[0]);
	}

	/**
	 * Stores the stream as the inbox does, opens it and waits for its newest messages.
	 */
	public static WorkStreamActivity openStream(int streamId) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		awaitPosted(StreamNotifications.streamViewCompleteNotification, () -> new StreamManager(context).viewStream(streamId));
		WorkStreamActivity stream = launch(WorkStreamActivity.class, new Intent().putExtra("streamId", streamId));
		waitUntil(() -> stream.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
		return stream;
	}

	/**
	 * The messages the stream shows, in list order.
	 */
	public static List<StreamMessage> shown(WorkStreamActivity stream) {
		ListAdapter list = _list(stream).getAdapter();
		StreamViewAdapter adapter = (StreamViewAdapter) (list instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list).getWrappedAdapter() : list);
		List<StreamMessage> shown = new ArrayList<StreamMessage>();
		for (int i = 0; i < adapter.getCount(); i++) {
			StreamMessage message = new StreamMessage(stream, (Integer) adapter.getItem(i));
			message.load();
			shown.add(message);
		}
		return shown;
	}

	/**
	 * Taps the first message of the type about the given proposal, invoice or deposit, away from
	 * the row's left edge, once the stream has loaded; older pages are pulled in until it shows.
	 */
	public static void tap(WorkStreamActivity stream, String type, int dataId) throws Exception {
		waitUntil(() -> stream.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
		for (int pulls = 0; pulls < 5; pulls++) {
			List<StreamMessage> shown = shown(stream);
			for (int i = 0; i < shown.size(); i++) {
				if (shown.get(i).getStreamMessageType().equals(type) && shown.get(i).messageDataId() == dataId) {
					ListView list = _list(stream);
					long now = SystemClock.uptimeMillis();
					list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
					list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
					return;
				}
			}
			AppTestBase.pull((PullToRefreshListView) stream.findViewById(R.id.pull_refresh_list));
		}
		throw new AssertionError("no " + type + " " + dataId + " shown");
	}

	private static ListView _list(WorkStreamActivity stream) {
		return ((PullToRefreshListView) stream.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}
}
