/*
 * Stores purchased charge cards in the eways_boughtcards table and shows them as list rows. Each
 * instance mirrors one row: save writes its fields through ContentValues, while loadAll and
 * findById rebuild instances from a cursor whose column positions follow the Column enum order.
 * The adapter factories load every row and keep either the unused or the used cards that are not
 * flagged deleted. They turn each card into a map keyed by ItemView names and hand the list to
 * BoughtCardAdapter, which builds each row view from those maps. Deleting only sets the _isdeleted
 * flag and saves again, so rows stay in the table.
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

public class BoughtCard {

	// BoughtCard table columns enumerator
	private enum Column {
		/**
		 * Each constant's ordinal is used as its cursor column index, which holds because
		 * getColumnNames lists the columns in this same order. The create statement may list them
		 * differently, since every query names its columns.
		 */
		_id, _pin, _serial, _shargetype, _price, _operatorId, _message, _date, _paymentid, _authority, _mobile, _isused, _usedFor, _isdeleted
	}

	/**
	 * Each constant's name is the key in a row's data map and its argument is the layout view it
	 * fills; ctrl carries the card id that getView puts in the row tag.
	 */
	private enum ItemView {
		ctrl(R.id.listitem_boughtcard_ctrl), pin(R.id.listitem_boughtcard_pin), serial(
				R.id.listitem_boughtcard_serial), chargetype(
				R.id.listitem_boughtcard_chargetype), operatorIcon(
				R.id.listitem_boughtcard_operator_icon);

		int viewId;

		ItemView(int i) {
			viewId = i;
		}

		public int getViewId() {
			return viewId;
		}
	};

	// BoughtCard item layout
	static int layoutId = R.layout.listitem_boughtcard;

	// adapter listing bought cards
	public static class BoughtCardAdapter extends SimpleAdapter {

		List<? extends Map<String, ?>> items;
		Activity activity;

		public BoughtCardAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			// Kept so getView can read the row maps directly by position.
			this.items = data;
			// The cast throws ClassCastException unless the context is an Activity; getView needs
			// the activity for its layout inflater.
			activity = (Activity) context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = activity.getLayoutInflater();
			// A new row is inflated on every call and convertView is ignored, so no view is
			// reused; false leaves the row unattached while parent supplies its layout params. The
			// pin, serial and chargetype values below must be non-null, since toString is called
			// on each.
			View rowView = inflater.inflate(BoughtCard.layoutId, parent, false);

			((TextView) rowView.findViewById(ItemView.pin.getViewId()))
					.setText(items.get(position).get(ItemView.pin.name())
							.toString());
			((TextView) rowView.findViewById(ItemView.serial.getViewId()))
					.setText(items.get(position).get(ItemView.serial.name())
							.toString());
			((TextView) rowView.findViewById(ItemView.chargetype.getViewId()))
					.setText(items.get(position)
							.get(ItemView.chargetype.name()).toString());

			ImageView logo = ((ImageView) rowView
					.findViewById(ItemView.operatorIcon.getViewId()));

			// The operator id was stored as an Integer by loadUnused or loadUsed and is parsed
			// back from its text, e.g. 3 becomes "3" and then 3 again.
			int operatorId = Integer.parseInt(items.get(position)
					.get(ItemView.operatorIcon.name()).toString());
			// Ids 1 to 4 each pick their own icon; any other id, including the default 0 of a card
			// whose operator was never set, shows the launcher icon.
			switch (operatorId) {
			case 1:
				logo.setImageResource(R.drawable.mtn_icon);
				break;
			case 2:
				logo.setImageResource(R.drawable.mci_icon);
				break;
			case 3:
				logo.setImageResource(R.drawable.taliya_icon);
				break;
			case 4:
				logo.setImageResource(R.drawable.rightel_icon);
				break;
			default:
				logo.setImageResource(R.drawable.ic_launcher);
				break;
			}

			// The tag holds the card id as text, e.g. "12", the same String form that findById and
			// markDeleted accept.
			rowView.setTag(items.get(position).get(ItemView.ctrl.name())
					.toString());

			return rowView;
		}
	}

	/**
	 * These defaults describe an unsaved card: id 0 makes save leave out _id, and used and deleted
	 * start false, so the card counts as unused.
	 */
	int id = 0;
	String pin = "";
	String serial = "";
	String chargeType = "";
	int price = 0;
	int operatorId = 0;
	String authority = "";
	String message = "";
	String paymentId = "";
	/**
	 * Written to a text column by save and read back with getLong.
	 */
	Long date = 0L;
	String mobile = "";
	boolean used = false;
	int usedFor = 0;
	boolean deleted = false;

	public int getId() {
		return this.id;
	}

	public String getPin() {
		return this.pin;
	}

	public String getSerial() {
		return this.serial;
	}

	public String getChargeType() {
		return this.chargeType;
	}

	public int getPrice() {
		return this.price;
	}

	public int getOperatorId() {
		return this.operatorId;
	}

	public String getAuthority() {
		return this.authority;
	}

	public boolean isUsed() {
		return this.used;
	}

	public int getUsedFor() {
		return this.usedFor;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public String getMessage() {
		return this.message;
	}

	public Long getDate() {
		return this.date;
	}

	public String getPaymentId() {
		return this.paymentId;
	}

	public String getMobile() {
		return this.mobile;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setChargeType(String chargeType) {
		this.chargeType = chargeType;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public void setUsedFor(int usedFor) {
		this.usedFor = usedFor;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	// get item keys
	private static String[] getItemKeys() {
		// Keys and view ids are written at each constant's ordinal, so the two arrays line up
		// entry for entry as SimpleAdapter's from and to arguments.
		String[] keys = new String[ItemView.values().length];
		for (ItemView itemview : ItemView.values()) {
			keys[itemview.ordinal()] = itemview.name();
		}
		return keys;
	}

	// get item view IDs
	private static int[] getItemViewIds() {
		int[] ids = new int[ItemView.values().length];
		for (ItemView itemview : ItemView.values()) {
			ids[itemview.ordinal()] = itemview.getViewId();
		}
		return ids;
	}

	/**
	 * Each call reads the table anew, and the adapter gets a fixed list, so later saves only show
	 * up in a newly created adapter.
	 */
	public static SimpleAdapter createUnusedAdapter(Context context) {
		List<Map<String, Object>> data = loadUnused(context);
		return new BoughtCardAdapter(context, data, BoughtCard.layoutId,
				BoughtCard.getItemKeys(), BoughtCard.getItemViewIds());
	}

	public static SimpleAdapter createUsedAdapter(Context context) {
		List<Map<String, Object>> data = loadUsed(context);
		return new BoughtCardAdapter(context, data, BoughtCard.layoutId,
				BoughtCard.getItemKeys(), BoughtCard.getItemViewIds());
	}

	/**
	 * Opens its own AppDatabase, loads every row and keeps those with used and deleted both false,
	 * in loadAll's highest-id-first order. A null from loadAll gives an empty list.
	 */
	private static List<Map<String, Object>> loadUnused(Context context) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		AppDatabase db = new AppDatabase(context);
		Vector<BoughtCard> bcards = BoughtCard.loadAll(db);
		if (bcards != null) {
			for (BoughtCard bc : bcards) {
				if ((bc.used == false) && (bc.deleted == false)) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(ItemView.ctrl.name(), bc.id);
					item.put(ItemView.pin.name(), bc.pin);
					item.put(ItemView.serial.name(), bc.serial);
					item.put(ItemView.chargetype.name(), bc.chargeType);
					item.put(ItemView.operatorIcon.name(), bc.operatorId);
					items.add(item);
				}
			}
		}
		return items;
	}

	/**
	 * Works like loadUnused, except that it keeps cards marked used; deleted cards are still
	 * skipped.
	 */
	private static List<Map<String, Object>> loadUsed(Context context) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		AppDatabase db = new AppDatabase(context);
		Vector<BoughtCard> bcards = BoughtCard.loadAll(db);
		if (bcards != null) {
			for (BoughtCard bc : bcards) {
				if ((bc.used == true) && (bc.deleted == false)) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(ItemView.ctrl.name(), bc.id);
					item.put(ItemView.pin.name(), bc.pin);
					item.put(ItemView.serial.name(), bc.serial);
					item.put(ItemView.chargetype.name(), bc.chargeType);
					item.put(ItemView.operatorIcon.name(), bc.operatorId);
					items.add(item);
				}
			}
		}
		return items;
	}

	// get column names
	private static String[] getColumnNames() {
		// get columns
		String[] columnNames = new String[Column.values().length];
		// Each name is placed at its ordinal, which gives the projection order that the cursor
		// readers depend on.
		for (Column column : Column.values()) {
			columnNames[column.ordinal()] = column.name();
		}
		return columnNames;
	}

	// table create SQL statement

	private final static String createTableSql = "create table if not exists "
	// table name
			+ "eways_boughtcards"
			+ " ("
			// columns
			+ Column._id.name()
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ Column._pin.name()
			+ " text, "
			+ Column._serial.name()
			+ " text, "
			+ Column._shargetype.name()
			+ " text, "
			+ Column._price.name()
			+ " INTEGER, "
			+ Column._operatorId.name()
			+ " INTEGER, "
			+ Column._authority.name()
			+ " text, "
			+ Column._mobile.name()
			+ " text, "
			+ Column._message.name()
			+ " text, "
			+ Column._date.name()
			+ " text, "
			+ Column._paymentid.name()
			+ " text, "
			+ Column._isused.name()
			+ " INTEGER, "
			+ Column._usedFor.name()
			+ " INTEGER, "
			+ Column._isdeleted.name() + " INTEGER ) ;";

	// create table in data base
	public static void createTable(AppDatabase db) {
		// The statement uses create if not exists, so repeated calls leave an existing table and
		// its rows as they are.
		db.execSql(createTableSql);
	}

	// save BoughtCard parms to DB table
	public long save(AppDatabase db) {

		// A saved card keeps its _id, so a re-save replaces its row under the same id.
		ContentValues values = new ContentValues();
		// A zero id means the card has no row yet, so _id is left out and the autoincrement key
		// can supply one if a row is inserted.
		if (getId() != 0) {
			values.put(Column._id.name(), getId());
		}
		values.put(Column._pin.name(), getPin());
		values.put(Column._serial.name(), getSerial());
		values.put(Column._shargetype.name(), getChargeType());
		values.put(Column._price.name(), getPrice());
		values.put(Column._operatorId.name(), getOperatorId());
		values.put(Column._authority.name(), getAuthority());
		values.put(Column._mobile.name(), getMobile());
		values.put(Column._message.name(), getMessage());
		values.put(Column._date.name(), getDate());
		values.put(Column._paymentid.name(), getPaymentId());
		// Booleans are stored as 1 or 0; loadAll and findById treat only 1 as true.
		if (isUsed()) {
			values.put(Column._isused.name(), 1);
		} else {
			values.put(Column._isused.name(), 0);
		}
		values.put(Column._usedFor.name(), getUsedFor());
		if (isDeleted()) {
			values.put(Column._isdeleted.name(), 1);
		} else {
			values.put(Column._isdeleted.name(), 0);
		}

		// The where clause quotes the id, e.g. _id='7', or _id='0' for a new card, and whatever
		// AppDatabase.save reports is passed back unchanged.
		return db.save(true,
				"eways_boughtcards",
				Column._id + "='" + getId() + "'",
				values);
	}

	// load all Vector of BoughtCard objects
	public static Vector<BoughtCard> loadAll(AppDatabase db) {

		// Stays null if the query itself throws, so callers must handle null as well as an empty
		// vector; loadUnused, loadUsed and markUsedDeleted all check for it.
		Vector<BoughtCard> vbc = null;
		Cursor cursor = null;
		try {
			// Rows come back highest _id first.
			cursor = db.query("eways_boughtcards",
					getColumnNames(),
					// where statement
					null,
					// order
					Column._id.name() + " DESC");

			vbc = new Vector<BoughtCard>();

			// moveToFirst is false on an empty table, which leaves the vector empty.
			if (cursor.moveToFirst()) {
				do {
					BoughtCard bc = new BoughtCard();

					bc.setId(cursor.getInt(Column._id.ordinal()));

					bc.setPin(cursor.getString(Column._pin.ordinal()));

					bc.setSerial(cursor.getString(Column._serial.ordinal()));

					bc.setChargeType(cursor.getString(Column._shargetype
							.ordinal()));

					bc.setPrice(cursor.getInt(Column._price.ordinal()));

					bc.setOperatorId(cursor.getInt(Column._operatorId.ordinal()));

					bc.setAuthority(cursor
							.getString(Column._authority.ordinal()));

					bc.setMobile(cursor.getString(Column._mobile.ordinal()));

					bc.setMessage(cursor.getString(Column._message.ordinal()));

					// _date is declared text but is read with getLong, matching the Long that save
					// puts there.
					bc.setDate(cursor.getLong(Column._date.ordinal()));

					bc.setPaymentId(cursor.getString(Column._paymentid
							.ordinal()));

					// Any stored value other than 1 counts as not used; _isdeleted below is read
					// the same way.
					if (cursor.getInt(Column._isused.ordinal()) == 1)
						bc.setUsed(true);
					else
						bc.setUsed(false);

					bc.setUsedFor(cursor.getInt(Column._usedFor.ordinal()));

					if (cursor.getInt(Column._isdeleted.ordinal()) == 1)
						bc.setDeleted(true);
					else
						bc.setDeleted(false);

					vbc.add(bc);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Any exception raised while reading is swallowed, so a failure partway through returns
		// the cards read up to that point.
		return vbc;
	}

	// find BoughtCard item by id
	public static BoughtCard findById(AppDatabase db, String id) {
		BoughtCard bc = null;
		Cursor cursor = null;
		try {
			// sqlEscapeString wraps the id in single quotes and doubles any quotes inside it, so
			// the id is compared as a literal, e.g. _id='5'.
			cursor = db.query(
					"eways_boughtcards",
					getColumnNames(),

					// where statement
					Column._id + "=" + DatabaseUtils.sqlEscapeString(id),
					null);

			// Only the first matching row is read; with no match, or after any exception, the
			// method returns null.
			if (cursor.moveToFirst()) {
				bc = new BoughtCard();

				bc.setId(cursor.getInt(Column._id.ordinal()));

				bc.setPin(cursor.getString(Column._pin.ordinal()));

				bc.setSerial(cursor.getString(Column._serial.ordinal()));

				bc.setChargeType(cursor.getString(Column._shargetype.ordinal()));

				bc.setPrice(cursor.getInt(Column._price.ordinal()));

				bc.setOperatorId(cursor.getInt(Column._operatorId.ordinal()));

				bc.setAuthority(cursor.getString(Column._authority.ordinal()));

				bc.setMobile(cursor.getString(Column._mobile.ordinal()));

				bc.setMessage(cursor.getString(Column._message.ordinal()));

				bc.setDate(cursor.getLong(Column._date.ordinal()));

				bc.setPaymentId(cursor.getString(Column._paymentid.ordinal()));

				if (cursor.getInt(Column._isused.ordinal()) == 1)
					bc.setUsed(true);
				else
					bc.setUsed(false);

				bc.setUsedFor(cursor.getInt(Column._usedFor.ordinal()));

				if (cursor.getInt(Column._isdeleted.ordinal()) == 1)
					bc.setDeleted(true);
				else
					bc.setDeleted(false);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bc;
	}

	/**
	 * The delete is soft: the row stays and only its _isdeleted flag becomes 1, which hides it
	 * from both adapters. An unknown id does nothing.
	 */
	public static void markDeleted(AppDatabase db, String id) {

		BoughtCard bc = BoughtCard.findById(db, id);
		if (bc != null) {
			bc.setDeleted(true);
			bc.save(db);
		}
	}

	/**
	 * Soft-deletes every used card that is not already deleted and saves each one separately;
	 * unused cards are left alone.
	 */
	public static void markUsedDeleted(AppDatabase db) {

		Vector<BoughtCard> vbc = BoughtCard.loadAll(db);
		if (vbc != null) {
			for (BoughtCard bc : vbc) {
				if ((bc.used == true) && (bc.isDeleted() == false)) {
					bc.setDeleted(true);
					bc.save(db);
				}
			}
		}
	}
}
