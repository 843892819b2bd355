/*
 * Stores direct charge purchases in the eways_boughtcards_direct table and lists them; each record
 * holds a mobile number and a payment id rather than a pin and serial. Each instance mirrors one
 * row: save writes its fields through ContentValues, and loadAll and findById rebuild instances
 * from cursors whose column indexes follow the DirectColumn order. createAdapter loads every row,
 * keeps those not flagged deleted, maps each to DirectItemView keys and hands the list to
 * DirectBoughtCardAdapter to build the rows. markDeleted and markAllDeleted only set the deleted
 * flag and save again.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ir.galvetor.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DirectBoughtCard {

	// DirectBoughtCard table columns enumerator
	private enum DirectColumn {
		/**
		 * Ordinals double as cursor column indexes because getColumnNames builds the projection in
		 * this order. The create statement lists the columns in another order, which does not
		 * matter because queries name them.
		 */
		_id, _shargetype, _price, _mobileNo, _payment_id, _operatorId, _isdeleted, _message, _authority, _date
	}

	/**
	 * Each constant's name is the key in a row map and its argument is the view it fills; ctrl
	 * carries the record id into the row tag.
	 */
	private enum DirectItemView {
		ctrl(R.id.listitem_boughtcarddirect_ctrl), price(
				R.id.listitem_boughtcarddirect_price), number(
				R.id.listitem_boughtcarddirect_mobileno), chargetype(
				R.id.listitem_boughtcarddirect_chargetype), paymentid(
				R.id.listitem_boughtcarddirect_peymentid), operatorIcon(
				R.id.listitem_boughtcarddirect_operator_icon);

		int viewId;

		DirectItemView(int i) {
			viewId = i;
		}

		public int getViewId() {
			return viewId;
		}
	};

	// DirectBoughtCard item layout
	static int layoutId = R.layout.listitem_boughtcarddirect;

	// adapter listing directly bought cards
	public static class DirectBoughtCardAdapter extends SimpleAdapter {

		List<? extends Map<String, ?>> items;
		Activity activity;

		public DirectBoughtCardAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			// Kept so getView can read each row's map by position.
			this.items = data;
			// The cast needs an Activity context and throws ClassCastException otherwise; getView
			// uses the activity's inflater.
			activity = (Activity) context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = activity.getLayoutInflater();
			// Every call inflates a new row and ignores convertView. The price, number, chargetype
			// and paymentid values must be non-null, since toString is called on each.
			View rowView = inflater.inflate(DirectBoughtCard.layoutId, parent,
					false);

			((TextView) rowView.findViewById(DirectItemView.price.getViewId()))
					.setText(items.get(position)
							.get(DirectItemView.price.name()).toString());
			((TextView) rowView
					.findViewById(DirectItemView.number.getViewId()))
					.setText(items.get(position)
							.get(DirectItemView.number.name()).toString());
			((TextView) rowView.findViewById(DirectItemView.chargetype
					.getViewId())).setText(items.get(position)
					.get(DirectItemView.chargetype.name()).toString());
			((TextView) rowView.findViewById(DirectItemView.paymentid
					.getViewId())).setText(items.get(position)
					.get(DirectItemView.paymentid.name()).toString());

			// The tag holds the record id as text, the same String form that findById and
			// markDeleted take.
			rowView.setTag(items.get(position).get(DirectItemView.ctrl.name())
					.toString());

			ImageView logo = ((ImageView) rowView
					.findViewById(DirectItemView.operatorIcon.getViewId()));

			// The stored Integer is parsed back from its text; e.g. 6 becomes "6" and then 6,
			// which selects the mtn_icon branch.
			int operatorId = Integer.parseInt(items.get(position)
					.get(DirectItemView.operatorIcon.name()).toString());
			// Ids 1 and 6 share one icon, 2 and 5 share another, and 3 and 7 a third. Any unlisted
			// id falls back to the icon used for 1.
			switch (operatorId) {
			case 1:
				logo.setImageResource(R.drawable.mtn_icon);
				break;
			case 6:
				logo.setImageResource(R.drawable.mtn_icon);
				break;
			case 2:
				logo.setImageResource(R.drawable.mci_icon);
				break;
			case 5:
				logo.setImageResource(R.drawable.mci_icon);
				break;
			case 3:
			case 7:
				logo.setImageResource(R.drawable.taliya_icon);
				break;
			case 4:
				logo.setImageResource(R.drawable.rightel_icon);
				break;
			default:
				logo.setImageResource(R.drawable.mtn_icon);
				break;
			}

			return rowView;
		}

	}

	/**
	 * These defaults describe an unsaved record with id 0 and deleted false, which is the kind of
	 * record createAdapter lists.
	 */
	int id = 0;
	String chargeType = "";
	int price = 0;
	String paymentId = "";
	/**
	 * Stored in the _mobileNo column and shown under the number key.
	 */
	String number = "";
	int operatorId = 0;
	boolean deleted = false;
	String message = "";
	String authority = "";
	Long date = 0L;

	public int getId() {
		return this.id;
	}

	public String getChargeType() {
		return this.chargeType;
	}

	public int getPrice() {
		return this.price;
	}

	public String getPaymentId() {
		return this.paymentId;
	}

	public String getNumber() {
		return this.number;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public int getOperatorId() {
		return this.operatorId;
	}

	public String getMessage() {
		return this.message;
	}

	public String getAuthority() {
		return this.authority;
	}

	public Long getDate() {
		return this.date;
	}

	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setChargeType(String chargeType) {
		this.chargeType = chargeType;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	// get item keys
	private static String[] getItemKeys() {
		// Writing each entry at its ordinal keeps the keys and view ids aligned by index for
		// SimpleAdapter's from and to arrays.
		String[] keys = new String[DirectItemView.values().length];
		for (DirectItemView itemview : DirectItemView.values()) {
			keys[itemview.ordinal()] = itemview.name();
		}
		return keys;
	}

	// get item view IDs
	private static int[] getItemViewIds() {
		int[] ids = new int[DirectItemView.values().length];
		for (DirectItemView itemview : DirectItemView.values()) {
			ids[itemview.ordinal()] = itemview.getViewId();
		}
		return ids;
	}

	/**
	 * Reads the table on each call; the adapter receives a fixed list, so later saves appear only
	 * in a newly created adapter.
	 */
	public static SimpleAdapter createAdapter(Context context) {
		List<Map<String, Object>> data = loadItems(context);
		return new DirectBoughtCardAdapter(context, data,
				DirectBoughtCard.layoutId, DirectBoughtCard.getItemKeys(),
				DirectBoughtCard.getItemViewIds());
	}

	/**
	 * Opens its own AppDatabase and keeps every record not flagged deleted, in loadAll's
	 * highest-id-first order; a null from loadAll gives an empty list.
	 */
	private static List<Map<String, Object>> loadItems(Context context) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		AppDatabase db = new AppDatabase(context);
		Vector<DirectBoughtCard> dcards = DirectBoughtCard.loadAll(db);
		if (dcards != null) {
			for (DirectBoughtCard dc : dcards) {
				if (dc.deleted == false) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(DirectItemView.ctrl.name(), dc.id);
					item.put(DirectItemView.price.name(), dc.price);
					item.put(DirectItemView.number.name(), dc.number);
					item.put(DirectItemView.chargetype.name(), dc.chargeType);
					item.put(DirectItemView.paymentid.name(), dc.paymentId);
					item.put(DirectItemView.operatorIcon.name(), dc.operatorId);
					items.add(item);
				}
			}
		}
		return items;
	}

	// get column names
	private static String[] getColumnNames() {
		// get columns
		String[] columnNames = new String[DirectColumn.values().length];
		// Each name lands at its ordinal, giving the projection order that loadAll and findById
		// read by index.
		for (DirectColumn column : DirectColumn.values()) {
			columnNames[column.ordinal()] = column.name();
		}
		return columnNames;
	}

	// table create SQL statement

	private final static String createTableSql = "create table if not exists "
	// table name
			+ "eways_boughtcards_direct"
			+ " ("
			// columns
			+ DirectColumn._id.name()
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DirectColumn._shargetype.name()
			+ " text, "
			+ DirectColumn._price.name()
			+ " INTEGER, "
			+ DirectColumn._operatorId.name()
			+ " INTEGER, "
			+ DirectColumn._mobileNo.name()
			+ " text, "
			+ DirectColumn._payment_id.name()
			+ " text, "
			+ DirectColumn._message.name()
			+ " text, "
			+ DirectColumn._authority.name()
			+ " text, "
			+ DirectColumn._date.name()
			+ " text, "
			+ DirectColumn._isdeleted.name()
			+ " INTEGER ) ;";

	// create table in data base
	public static void createTable(AppDatabase db) {
		// create if not exists leaves an existing table and its rows as they are, so repeated
		// calls change nothing.
		db.execSql(createTableSql);
	}

	// save DirectBoughtCard parms to DB table
	public void save(AppDatabase db) {

		// No _id is ever put in the values, so the key is left to the table's autoincrement and to
		// the where clause below.
		ContentValues values = new ContentValues();
		values.put(DirectColumn._shargetype.name(), getChargeType());
		values.put(DirectColumn._price.name(), getPrice());
		values.put(DirectColumn._operatorId.name(), getOperatorId());
		values.put(DirectColumn._mobileNo.name(), getNumber());
		values.put(DirectColumn._payment_id.name(), getPaymentId());
		values.put(DirectColumn._message.name(), getMessage());
		values.put(DirectColumn._authority.name(), getAuthority());
		values.put(DirectColumn._date.name(), getDate());

		// Stored as 1 or 0; the readers treat only 1 as deleted.
		if (isDeleted()) {
			values.put(DirectColumn._isdeleted.name(), 1);
		} else {
			values.put(DirectColumn._isdeleted.name(), 0);
		}

		// The where clause quotes the id, e.g. _id='0' for a new record; whatever AppDatabase.save
		// returns is dropped, since this method returns void.
		db.save(true, "eways_boughtcards_direct", DirectColumn._id + "='"
				+ getId() + "'", values);
	}

	// load all Vector of DirectBoughtCard objects
	public static Vector<DirectBoughtCard> loadAll(AppDatabase db) {

		// Stays null when the query throws; loadItems and markAllDeleted both check for that.
		Vector<DirectBoughtCard> vd = null;
		Cursor cursor = null;
		try {
			// Rows are ordered by descending _id.
			cursor = db.query("eways_boughtcards_direct",
					getColumnNames(),
					// where statement
					null,
					// order
					DirectColumn._id.name() + " DESC");

			vd = new Vector<DirectBoughtCard>();

			// An empty table skips the loop and returns an empty vector.
			if (cursor.moveToFirst()) {
				do {
					DirectBoughtCard dc = new DirectBoughtCard();

					dc.setId(cursor.getInt(DirectColumn._id.ordinal()));

					dc.setChargeType(cursor.getString(DirectColumn._shargetype
							.ordinal()));

					dc.setPrice(cursor.getInt(DirectColumn._price.ordinal()));

					dc.setOperatorId(cursor.getInt(DirectColumn._operatorId
							.ordinal()));

					dc.setNumber(cursor.getString(DirectColumn._mobileNo
							.ordinal()));

					dc.setPaymentId(cursor.getString(DirectColumn._payment_id
							.ordinal()));

					dc.setMessage(cursor.getString(DirectColumn._message
							.ordinal()));

					dc.setAuthority(cursor.getString(DirectColumn._authority
							.ordinal()));

					// _date is a text column but is read with getLong, matching the Long that save
					// writes.
					dc.setDate(cursor.getLong(DirectColumn._date.ordinal()));

					if (cursor.getInt(DirectColumn._isdeleted.ordinal()) == 1)
						dc.setDeleted(true);
					else
						dc.setDeleted(false);

					vd.add(dc);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Exceptions are swallowed, so a failure partway through returns the records read so far.
		return vd;
	}

	// find DirectBoughtCard item by id
	public static DirectBoughtCard findById(AppDatabase db, String id) {
		DirectBoughtCard dc = null;
		Cursor cursor = null;
		try {
			// sqlEscapeString quotes the id text, e.g. 9 becomes '9', so the where clause compares
			// it as a literal.
			cursor = db.query(
					"eways_boughtcards_direct",
					getColumnNames(),

					// where statement
					DirectColumn._id + "=" + DatabaseUtils.sqlEscapeString(id),
					null);

			// Only the first matching row is read; no match, or any exception, returns null.
			if (cursor.moveToFirst()) {
				dc = new DirectBoughtCard();

				dc.setId(cursor.getInt(DirectColumn._id.ordinal()));

				dc.setChargeType(cursor.getString(DirectColumn._shargetype
						.ordinal()));

				dc.setPrice(cursor.getInt(DirectColumn._price.ordinal()));

				dc.setOperatorId(cursor.getInt(DirectColumn._operatorId
						.ordinal()));

				dc.setNumber(cursor.getString(DirectColumn._mobileNo.ordinal()));

				dc.setPaymentId(cursor.getString(DirectColumn._payment_id
						.ordinal()));

				dc.setMessage(cursor.getString(DirectColumn._message.ordinal()));

				dc.setAuthority(cursor.getString(DirectColumn._authority
						.ordinal()));

				dc.setDate(cursor.getLong(DirectColumn._date.ordinal()));

				if (cursor.getInt(DirectColumn._isdeleted.ordinal()) == 1)
					dc.setDeleted(true);
				else
					dc.setDeleted(false);

			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dc;
	}

	/**
	 * The delete is soft: the row stays with _isdeleted set to 1, which drops it from
	 * createAdapter's list. An unknown id does nothing.
	 */
	public static void markDeleted(AppDatabase db, String id) {

		DirectBoughtCard bc = DirectBoughtCard.findById(db, id);
		if (bc != null) {
			bc.setDeleted(true);
			bc.save(db);
		}
	}

	/**
	 * Flags every record not already deleted and saves each one separately, so the next adapter
	 * built by createAdapter is empty.
	 */
	public static void markAllDeleted(AppDatabase db) {

		Vector<DirectBoughtCard> vbc = DirectBoughtCard.loadAll(db);
		if (vbc != null) {
			for (DirectBoughtCard dbc : vbc) {
				if (dbc.isDeleted() == false) {
					dbc.setDeleted(true);
					dbc.save(db);
				}
			}
		}
	}

}
