/*
 * Backs a spinner with an id-to-label map. Each position indexes a key array copied from the map,
 * getItem returns that key's label and getItemId returns the key itself, so a spinner's selected
 * item id is the map key. Until real data arrives it shows one placeholder under key -1.
 */
package az.myvideo.upload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import az.myvideo.upload.A;
import az.myvideo.upload.R;

import java.util.HashMap;

public class SpinnerAdapter extends BaseAdapter {

	private LayoutInflater _inflater;
	private int _layout = R.layout.simple_spinner_dropdown_item;
	private HashMap<Integer, String> _data;
	private Integer[] _keys;

	public SpinnerAdapter(Context context) {
		_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		HashMap<Integer, String> data = new HashMap<Integer, String>();
		data.put(-1, "Buffering...");
		setData(data);
	}

	public void setData(HashMap<Integer, String> data) {
		// This empties the previously held map itself, not only the reference, so a map passed to
		// setData belongs to the adapter until it is replaced.
		clear();
		_data = data;
		// Positions follow the map's iteration order, and a LinkedHashMap keeps insertion order.
		_keys = data.keySet().toArray(
				new Integer[data.size()]);
	}

	public void clear() {
		if (_data != null) {
			_data.clear();
		}
		// After clear, getCount, getItem and getItemId all need a following setData before the
		// spinner calls them.
		_data = null;
		_keys = null;
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		return _data.get(_keys[position]);
	}

	@Override
	public long getItemId(int position) {
		return _keys[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View _view;
		if (convertView == null) {
			// A recycled view is reused as is, and only its text and font are rewritten below.
			_view = _inflater.inflate(_layout, parent, false);
		} else {
			_view = convertView;
		}

		String text = getItem(position).toString();
		TextView textViewSpinnerText = (TextView) _view
				.findViewById(R.id.textViewSpinnerText);
		textViewSpinnerText.setTypeface(A.getFont());
		textViewSpinnerText.setText(text);

		return _view;
	}
}
