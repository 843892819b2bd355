/*
 * Builds its item data once, in the constructor, from the type: three parallel lists of tag, label
 * text and image resource. getView turns one position into a freshly built row. The adapter's item
 * is the tag and its item id is the position.
 */
package ir.galvetor.android.startup;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galvetor.android.R;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.Bank;
import ir.galvetor.android.model.CidRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Adapter of the selection galleries. Each item view carries its tag, read by the screens through
 * getSelectedView().getTag(). Types: 1 cid records of provider id (price), 2 counts 1..10,
 * 3 banks (logo and name), 4 operators 1..4 (icon), 5 services 1..3 (name), 6 the direct types
 * of operator 1 (name).
 */
public class SelectorAdapter extends BaseAdapter {

	/**
	 * The order sets the tags: the icon at index i gets tag i + 1.
	 */
	private static final int[] operatorIcons = { R.drawable.mtn_icon, R.drawable.mci_icon,
			R.drawable.taliya_icon, R.drawable.rightel_icon };

	private static final int[] serviceNames = { R.string.services_pattern_call,
			R.string.services_pattern_gprs, R.string.services_pattern_other };

	private Context context;

	/**
	 * Kept in step by addItem, so the same position in each list describes one item.
	 */
	private List<Object> tags = new ArrayList<Object>();
	private List<String> texts = new ArrayList<String>();
	private List<Integer> images = new ArrayList<Integer>();

	public SelectorAdapter(Context context, int type, int id) {
		this.context = context;
		// An unknown type adds nothing, which leaves an empty adapter.
		switch (type) {
		case 1:
			// Only type 1 uses id, as the provider; the other types ignore it.
			addRecords(id, false);
			break;
		case 2:
			for (int i = 1; i <= 10; i++)
				addItem(Integer.valueOf(i), String.valueOf(i), 0);
			break;
		case 3:
			Vector<Bank> banks = Bank.loadAll(new AppDatabase(context));
			// A null result from loadAll gives an empty gallery instead of an error.
			if (banks != null) {
				for (Bank bank : banks)
					addItem(Integer.valueOf(bank.getId()), bank.getName(),
							Bank.getLogoResource(bank.getId()));
			}
			break;
		case 4:
			for (int i = 0; i < operatorIcons.length; i++)
				addItem(Integer.valueOf(i + 1), null, operatorIcons[i]);
			break;
		case 5:
			for (int i = 0; i < serviceNames.length; i++)
				addItem(Integer.valueOf(i + 1), context.getString(serviceNames[i]), 0);
			break;
		case 6:
			addRecords(CidRecord.operatorIdOf("TMTN"), true);
			break;
		}
	}

	private void addRecords(int provider, boolean showName) {
		Vector<CidRecord> records = CidRecord.findByProvider(new AppDatabase(context), provider);
		if (records != null) {
			for (CidRecord record : records)
				addItem(record.getId(), showName ? record.getName() : record.getPrice(), 0);
		}
	}

	private void addItem(Object tag, String text, int image) {
		tags.add(tag);
		texts.add(text);
		// Image 0 means no image, and getView checks for it.
		images.add(Integer.valueOf(image));
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String text = texts.get(position);
		int image = images.get(position).intValue();

		LinearLayout item = new LinearLayout(context);
		item.setOrientation(LinearLayout.HORIZONTAL);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(10, 5, 10, 5);
		if (image != 0) {
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(image);
			item.addView(imageView);
		}
		if (text != null) {
			TextView textView = new TextView(context);
			textView.setText(text);
			textView.setTextSize(18);
			textView.setTextColor(Color.BLACK);
			textView.setPadding(5, 0, 5, 0);
			item.addView(textView);
		}
		// The tag lets a screen read which item is selected straight from the selected view.
		item.setTag(tags.get(position));
		return item;
	}
}
