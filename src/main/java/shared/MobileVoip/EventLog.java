/*
 * Shows the store's most recent events, up to the eventsLimit integer resource, as a list. It also
 * adds each event the store reports while the screen exists, putting it at the top. onEvent never
 * touches the list itself; it posts a task to the activity's Handler, and only that task changes
 * the list. onDestroy unregisters the screen and nulls the handler and adapter, so later events
 * are dropped. Rows are colored by event type.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dellmont.SipGo.R;

import shared.MobileVoip.events.EventLog.EventListener;
import shared.MobileVoip.events.EventLog.EventRecord;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List screen of recent log events. Events arriving from the store (events.EventLog) while the
 * screen exists are added at the top.
 */
public class EventLog extends ListActivity implements EventListener
{
	private ArrayList<EventRecord> events = new ArrayList<EventRecord>();
	private EventAdapter adapter;
	/**
	 * Made with the activity on the thread that creates it; onDestroy sets it to null, which is
	 * how onEvent knows to drop events.
	 */
	Handler handler = new Handler();	

	@Override
	public void onEvent(EventRecord e) {
		// Read once into a local so an onDestroy on another thread cannot null it between the
		// check and the post.
		Handler h = handler;
		if (h != null) {
			h.post(new AddEventTask(e));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is given this same list object, so events added to it later show once the
		// adapter is told the data changed.
		events = shared.MobileVoip.events.EventLog.INSTANCE.getRecentEvents(getResources().getInteger(R.integer.eventsLimit));
        shared.MobileVoip.events.EventLog.INSTANCE.addListener(this);
		adapter = new EventAdapter(this, MobileApplication.eventLogItemLayout, events);
		setListAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		shared.MobileVoip.events.EventLog.INSTANCE.removeListener(this);
		adapter = null;
		handler = null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * Binds EventRecord objects to the item layout and view ids held by MobileApplication.
	 */
	public class EventAdapter extends ArrayAdapter<EventRecord> {

		private List<EventRecord> items;
		private int layoutRes;
		/**
		 * Reassigned on every getView call for the row being bound; nothing reads them between
		 * calls.
		 */
		private TextView timeView, titleView, messageView;
		private LinearLayout layout;
	
		public EventAdapter(Context context, int textViewResourceId, List<EventRecord> objects) {
			super(context, textViewResourceId, objects);
			layoutRes = textViewResourceId;
			items = objects;
		}
	
		@Override
		public EventRecord getItem(int i)
		{
			if (items == null) return null;
			return items.get(i);
		}
	
		@Override
		public int getCount() {
			if (items == null) return 0;
			return items.size();
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one and inflates the item layout only
			// otherwise.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(layoutRes, parent, false);
			}
			
			// White text on black for any type without its own case; the cyan and green
			// backgrounds switch the text to black.
			int background = Color.BLACK;
			int foreground = Color.WHITE;			

			EventRecord event = getItem(position);
			if (event != null) {
				timeView = convertView.findViewById(MobileApplication.eventLogTimeId);
				titleView = convertView.findViewById(MobileApplication.eventLogTitleId);
				messageView = convertView.findViewById(MobileApplication.eventLogMessageId);
				layout = convertView.findViewById(MobileApplication.eventLogLayoutId);
				
				switch (event.type)
				{
				case Application:
					background = Color.RED;
					break;										
				case Connectivity:
					background = Color.CYAN;
					foreground = Color.BLACK;
					break;
				case VCCB:
					background = Color.BLUE;
					break;
				case C2DM:
					background = Color.GREEN;
					foreground = Color.BLACK;
					break;
				case User:
					background = Color.MAGENTA;							
					break;
				case P2P:
					background = Color.DKGRAY;
					break;
				default:
					break;
				}

				layout.setBackgroundColor(background);
				// Medium date and time in US format, whatever the device locale.
				timeView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US).format(
						event.time));
				timeView.setTextColor(foreground);
				titleView.setText(event.type.getName());
				titleView.setTextColor(foreground);		
				messageView.setText(event.info);
				messageView.setTextColor(foreground);
			}
			return convertView;
		}
	}

	private class AddEventTask implements Runnable {
		private EventRecord event;

		public AddEventTask(EventRecord event) {
			this.event = event;
		}

		@Override
		public void run() {
			// A null adapter means the activity was destroyed after the post, so the event is
			// dropped.
			if (adapter != null) {
				// Inserting at index 0 keeps the newest event at the top.
				events.add(0, event);
				adapter.notifyDataSetChanged();
				getListView().invalidate();
			}
		}
	}

}
