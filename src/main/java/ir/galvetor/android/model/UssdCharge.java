/*
 * Keeps USSD charge codes per operator in the SQLite table ussd_charge and shows them in a list.
 * importUssds parses XML sections into items and saves each one. queryList rebuilds the items for
 * one operator from cursor rows, and createAdapter flattens those into maps that UssdAdapter
 * draws. UssdViewId order pairs each map key with its view id, and UssdColumn order fixes the
 * query projection so that each ordinal is a cursor index.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ir.galvetor.android.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class UssdCharge {
	/**
	 * ussdId is the primary key and stays 0 when an imported section has no ussd_id.
	 */
	int ussdId = 0;
	int operatorId = 0;
	String ussd = "";
	String title = "";

	UssdCharge() {
	}

	public int getUssdId() {
		return this.ussdId;
	}
	public int getOperatorId() {
		return this.operatorId;
	}
	public String getUssd() {
		return this.ussd;
	}
	public String getTitle() {
		return this.title;
	}

	public void setUssdId(int ussdId) {
		this.ussdId = ussdId;
	}
	public void setOperatorId(int oid) {
		this.operatorId = oid;
	}
	public void setUssd(String ussd) {
		this.ussd = ussd;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	private enum UssdViewId {
		ctrl(R.id.listitem_ussdcharge_ctrl),
		type(R.id.listitem_ussdcharge_type),
		code(R.id.listitem_ussdcharge_code);

		int viewId;
		UssdViewId(int id) {
			this.viewId = id;
		}

		public int getViewId() {
			return this.viewId;
		}
	};

	/**
	 * Slot i holds the name of the constant with ordinal i, matching slot i of getViewIds, so each
	 * map key is paired with its view.
	 */
	private static String[] getViewIdNames() {
		String[] retv = new String[UssdViewId.values().length];
		for (UssdViewId item : UssdViewId.values()) {
			retv[item.ordinal()] = item.name();
		}

		return retv;
	}

	private static int[] getViewIds() {
		int[] retv = new int[UssdViewId.values().length];
		for (UssdViewId item : UssdViewId.values()) {
			retv[item.ordinal()] = item.getViewId();
		}

		return retv;
	}

	static int listItemLayout = R.layout.listitem_ussdcharge;

	/**
	 * Constructs a new AppDatabase on each call and loads only the rows for operatorId.
	 */
	public static SimpleAdapter createAdapter(Context context, int operatorId) {
		List<Map<String, Object>> items = loadItemMaps(context, operatorId);

		return new UssdAdapter(context, items, listItemLayout, UssdCharge.getViewIdNames(), UssdCharge.getViewIds());
	}

	private static List<Map<String, Object>> loadItemMaps(Context context,
			int operatorId) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		AppDatabase db = new AppDatabase(context);
		Vector<UssdCharge> ussdList = UssdCharge.queryList(db, operatorId);
		// queryList returns null when the query throws, which gives an empty list here.
		if (ussdList != null) {
			for (UssdCharge ussd : ussdList) {
				Map<String, Object> item = new HashMap<String, Object>();
				// ctrl holds the numeric id boxed as an Integer, and getView turns it into the row
				// tag text, the form findById takes.
				item.put(UssdViewId.ctrl.name(), ussd.ussdId);
				item.put(UssdViewId.type.name(), ussd.title);
				item.put(UssdViewId.code.name(), ussd.ussd);

				items.add(item);
			}
		}

		return items;
	}

	public static class UssdAdapter extends SimpleAdapter {
		List<? extends Map<String, ?>> items;
		Activity activity;

		public UssdAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			items = data;
			activity = (Activity)context;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View row = inflater.inflate(UssdCharge.listItemLayout, parent, false);

			TextView type = (TextView)row.findViewById(UssdViewId.type.getViewId());
			type.setText((items.get(position).get(UssdViewId.type.name())).toString());

			TextView code = (TextView)row.findViewById(UssdViewId.code.getViewId());
			// The code is shown with "PIN#" appended, so a stored code such as *123* displays as
			// *123*PIN#.
			code.setText((items.get(position).get(UssdViewId.code.name())).toString() + "PIN#");
			
			row.setTag(items.get(position).get(UssdViewId.ctrl.name()).toString());

			return row;
		}
	}

	/**
	 * Declaration order is the projection order from getColumnNames, so queryList and findById
	 * read each column at index ordinal().
	 */
	private enum UssdColumn {
		_id,
		_provide,
		_ussd,
		_title
	};

	private static String[] getColumnNames() {
		String[] retv = new String[UssdColumn.values().length];
		for (UssdColumn item : UssdColumn.values()) {
			retv[item.ordinal()] = item.name();
		}

		return retv;
	}

	/**
	 * _provide has TEXT affinity, so save stores integer operator ids as text; in queries SQLite
	 * applies that affinity to the numeric literal, so _provide=2 still matches a stored "2".
	 */
	private static final String createTableSql = 
			"create table if not exists ussd_charge (" +
					UssdColumn._id.name() + " INTEGER not null, "+
					UssdColumn._provide.name() + " text not null, " + 
					UssdColumn._ussd.name() + " text not null, " + 
					UssdColumn._title.name() + " text not null," +
					"primary key(" + UssdColumn._id.name() + ")) ;";

	public static void createTable(AppDatabase db) {
		db.execSql(createTableSql);
	}

	public static void clearTable(AppDatabase db) {
		db.deleteFrom("ussd_charge");
	}

	public void save(AppDatabase db, boolean newRecord) {
		ContentValues values = new ContentValues();
		values.put(UssdColumn._id.name(), this.getUssdId());
		values.put(UssdColumn._provide.name(), this.getOperatorId());
		values.put(UssdColumn._ussd.name(), this.getUssd());
		values.put(UssdColumn._title.name(), this.getTitle());
		// The id is an int, so the quoted where clause needs no escaping; for id 7 it reads
		// _id='7'.
		db.save(newRecord, "ussd_charge", UssdColumn._id.name() + "='" + this.getUssdId() + "'", values);
	}
	
	public static Vector<UssdCharge> queryList(AppDatabase db, int operatorId) {
		Cursor c = null;
		Vector<UssdCharge> ussdList = null;
		try {
			c = db.query("ussd_charge", UssdCharge.getColumnNames(), 
					UssdColumn._provide + "=" + operatorId, UssdColumn._id.name() + " asc");
			// The list is created only after query returns, so with the empty catch an exception
			// from query leaves null, while one raised during row reading returns the rows read so
			// far.
			ussdList = new Vector<UssdCharge>();
			if (c.moveToFirst()) {
				do {
					UssdCharge item = new UssdCharge();

					item.setUssdId(c.getInt(UssdColumn._id.ordinal()));
					item.setUssd(c.getString(UssdColumn._ussd.ordinal()));
					item.setTitle(c.getString(UssdColumn._title.ordinal()));
					item.setOperatorId(c.getInt(UssdColumn._provide.ordinal()));

					ussdList.add(item);
				} while (c.moveToNext());
			}

		} catch (Exception ex) {
		} finally {
			if (c != null)
				c.close();
		}		

		return ussdList;
	}
	
	/**
	 * Returns the first row with a matching id, or null when none matches or the query throws.
	 */
	public static UssdCharge findById(AppDatabase db, String id) {
		UssdCharge retv = null;
		Cursor c = null;
		try {
			// quotes are doubled so the id stays a single SQL literal
			c = db.query("ussd_charge", UssdCharge.getColumnNames(), 
					UssdColumn._id + "='" + String.valueOf(id).replace("'", "''") + "'",
					UssdColumn._id.name() + " asc");
			if (c.moveToFirst()) {
				retv = new UssdCharge();

				retv.setUssdId(c.getInt(UssdColumn._id.ordinal()));
				retv.setOperatorId(c.getInt(UssdColumn._provide.ordinal()));
				retv.setUssd(c.getString(UssdColumn._ussd.ordinal()));
				retv.setTitle(c.getString(UssdColumn._title.ordinal()));
			}

		} catch (Exception ex) {
		} finally {
			if (c != null)
				c.close();
		}		

		return retv;
	}

	public static void importUssds(AppDatabase db, InputStream s) {
		XmlParser parser = new XmlParser("ussds", "ussd", 
				new String[]{"ussd_id", "operator_id", "code", "title"});
		parser.parse(s);
		for (int i = 0; i < parser.getSectionCount(); i++) {
			ArrayList<String[]> section = parser.getSection(i);
			
			UssdCharge item = new UssdCharge();
			// Each entry pairs a tag name at index 0 with its text at index 1; unknown tags are
			// ignored, and a repeated tag keeps its last value.
			for (int l = 0; l < section.size(); l++) {
				if (section.get(l)[0].equals("ussd_id")) {
					// Integer.parseInt throws NumberFormatException on non-numeric ussd_id or
					// operator_id, and nothing catches it, so the import stops with earlier
					// sections already saved.
					item.setUssdId(Integer.parseInt(section.get(l)[1].trim()));
				} else if (section.get(l)[0].equals("operator_id")) {
					item.setOperatorId(Integer.parseInt(section.get(l)[1].trim()));
				} else if (section.get(l)[0].equals("code")) {
					item.setUssd(section.get(l)[1].trim());
				} else if (section.get(l)[0].equals("title")) {
					item.setTitle(section.get(l)[1].trim());
				}
			}
			// newRecord is always true here, and sections without ussd_id all save under id 0.
			item.save(db, true);
		}
		
	} 
}
