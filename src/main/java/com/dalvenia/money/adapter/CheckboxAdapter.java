/*
 * Shows a list of checkable rows, each with an optional separator header, value, details text and
 * icon, taken from a payload list handed in through addAllOrigins. getView reads each row's
 * content from that list by position, while the row count and getItem come from the ArrayAdapter's
 * own list, so the two lists must line up position by position. Toggling a checkbox writes the new
 * state back into the payloads, and an optional post-processor can adjust each row view after it
 * is filled.
 */
package com.dalvenia.money.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.money.R;

import java.util.List;

public class CheckboxAdapter<T> extends ArrayAdapter<CheckboxAdapterPayload<T>> {
	
	private final static String LOGTAG = CheckboxAdapter.class.getSimpleName();
	
	private final Activity context;
	/**
	 * Payload list stored by addAllOrigins as the caller's own list and read by getView; it must
	 * be set before the first row is drawn.
	 */
	private List<CheckboxAdapterPayload<T>> shadowItems;
	private final int detailViewResourceId;

    private PayloadPostProcessor<T> processor;
	
	public CheckboxAdapter(Activity context, int resource, int textViewResourceId, int detailViewResourceId) {
		super(context, resource, textViewResourceId);
		this.context = context;
		this.detailViewResourceId = detailViewResourceId;
	}
	
	public class ViewHolder {
		TextView separator;
		TextView value;
		TextView details;
		CheckBox checkbox;
		ImageView icon;
	}
	
	@SuppressLint("ViewHolder") @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			v = inflater.inflate(R.layout.listitem_textwithcheckbox, null);
            final ViewHolder viewHolder = new ViewHolder();
			viewHolder.separator = (TextView) v.findViewById(R.id.fragment_textwitchcheckbox_separator);
			viewHolder.value = (TextView) v.findViewById(R.id.fragment_textwitchcheckbox_value);
			viewHolder.details = (TextView) v.findViewById(R.id.fragment_textwitchcheckbox_details);
			viewHolder.checkbox = (CheckBox) v.findViewById(R.id.fragment_textwitchcheckbox_checked);
			viewHolder.icon = (ImageView) v.findViewById(R.id.fragment_textwitchcheckbox_icon);
			v.setTag(viewHolder);
			// The checkbox tag carries the payload for this position and is reset on recycled
			// views, so the listener updates the row now shown.
			viewHolder.checkbox.setTag(shadowItems.get(position));
			
		} else {
			((ViewHolder) v.getTag()).checkbox.setTag(shadowItems.get(position));
		}
		
		final CheckboxAdapterPayload<T> element = (CheckboxAdapterPayload<T>) shadowItems.get(position);
		final ViewHolder holder = (ViewHolder) v.getTag();
		
		holder.separator.setText(shadowItems.get(position).separator);
		// A null or empty separator hides the header view entirely.
		if(holder.separator.getText() == null || "".equals(holder.separator.getText())) {
			holder.separator.setVisibility(View.GONE);
		} else {
			holder.separator.setVisibility(View.VISIBLE);
		}
		
		holder.value.setText(shadowItems.get(position).value);
        holder.details.setText(shadowItems.get(position).details);
		// The old listener is removed before setChecked, so restoring a recycled row's state does
		// not write into the previous row's payload.
		holder.checkbox.setOnCheckedChangeListener(null);
		holder.checkbox.setChecked(shadowItems.get(position).checked);
		holder.checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes the new state through the tag, the ArrayAdapter's item and the shadow
				// list; where one object sits in several of these, each write lands on it.
				CheckboxAdapterPayload<T> element = (CheckboxAdapterPayload<T>) holder.checkbox.getTag();
				element.checked = buttonView.isChecked();
				((CheckboxAdapterPayload<T>)CheckboxAdapter.this.getItem(position)).checked = isChecked;
				shadowItems.get(position).checked = isChecked;
				Log.i(LOGTAG, "onCheckedChange: " + Boolean.toString(shadowItems.get(position).checked));
				Log.i(LOGTAG, " . " + shadowItems.get(position));
			}
		});

		// A background id of 0 means no icon, and the image view is cleared.
		if (shadowItems.get(position).iconBgResId != 0) {
			holder.icon.setBackgroundResource(shadowItems.get(position).iconBgResId);
			holder.icon.setImageResource(shadowItems.get(position).iconResId);
		} else {
			holder.icon.setBackgroundResource(0);
			holder.icon.setImageDrawable(null);
		}

        // The processor runs last, so its changes override anything set above.
        if (processor != null) {
            processor.process(v, shadowItems.get(position));
        }

		return v;
	}
	
	public void addAllOrigins(List<CheckboxAdapterPayload<T>> payload) {
		this.shadowItems = payload;
	}

    public PayloadPostProcessor<T> getProcessor() {
        return processor;
    }

    public void setProcessor(PayloadPostProcessor<T> processor) {
        this.processor = processor;
    }

    /**
     * Hook for per-row customisation, called with the filled row view and its payload.
     */
    public interface PayloadPostProcessor<T> {
        public void process(View convertView, CheckboxAdapterPayload<T> element);
    }

}
