/*
 * Holds one service record and moves it between an XML feed, the SQLite table eways_service and a
 * list screen. importServices turns each parsed XML section into an item and saves it. queryList
 * and findById rebuild items from cursor rows. createAdapter runs queryList and flattens the
 * results into maps that ServiceAdapter draws one row at a time. Enum ordinals tie these paths
 * together: ServiceColumn order fixes the query projection, so each ordinal is a cursor index, and
 * ServiceViewId order pairs each map key with its view id. createAdapter writes the static
 * currentOperator, which every ServiceAdapter reads when choosing row icons and colors.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ir.galvetor.android.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ServiceItem {
	/**
	 * key is the table's primary key. save writes it as text, queries read it back with getString,
	 * and list rows carry it as their tag.
	 */
	String key = "";
	int operatorId = 0;
	boolean creditOperator = false;
	/**
	 * serviceId defaults to 1 while operatorId defaults to 0, so an XML section without those tags
	 * is saved under service 1 and operator 0.
	 */
	int serviceId = 1;
	String name = "";
	String price = "";
	String timeout = "";
	String code = "";
	String description = "";

	/**
	 * Package-private, so code outside this package cannot build items directly and gets them from
	 * queryList or findById.
	 */
	ServiceItem() {
	}

	public String getKey() {
		return this.key;
	}
	public int getOperatorId() {
		return this.operatorId;
	}
	public boolean isCreditOperator() {
		return this.creditOperator;
	}
	public int getServiceId() {
		return this.serviceId;
	}
	public String getName() {
		return this.name;
	}
	public String getPrice() {
		return this.price;
	}
	public String getTimeout() {
		return this.timeout;
	}
	public String getCode() {
		return this.code;
	}
	public String getDescription() {
		return this.description;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}
	public void setCreditOperator(boolean creditOperator) {
		this.creditOperator = creditOperator;
	}
	public void setServiceId(int id) {
		this.serviceId = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Each constant's name doubles as a map key in loadItemMaps and as an entry of the from array,
	 * and its viewId is the matching entry of the to array.
	 */
	private enum ServiceViewId {
		ctrl(R.id.listitem_service_ctrl),
		title(R.id.listitem_service_title),
		code(R.id.listitem_service_code),
		icon(R.id.listitem_service_operator_icon);

		int viewId;
		ServiceViewId(int id) {
			this.viewId = id;
		}

		public int getViewId() {
			return this.viewId;
		}
	};

	/**
	 * Slot i gets the name of the constant with ordinal i, so this array lines up with getViewIds:
	 * slot 2 holds "code" here and R.id.listitem_service_code there.
	 */
	private static String[] getViewIdNames() {
		String[] retv = new String[ServiceViewId.values().length];
		for (ServiceViewId item : ServiceViewId.values()) {
			retv[item.ordinal()] = item.name();
		}

		return retv;
	}

	private static int[] getViewIds() {
		int[] retv = new int[ServiceViewId.values().length];
		for (ServiceViewId item : ServiceViewId.values()) {
			retv[item.ordinal()] = item.getViewId();
		}

		return retv;
	}

	/**
	 * Used both as the layout passed to the base adapter and as the layout getView inflates
	 * directly.
	 */
	static int listItemLayout = R.layout.listitem_service;

	/**
	 * This is shared by all adapters, and whichever createAdapter call ran last decides the icon
	 * and code color that every ServiceAdapter row uses when drawn; it starts at 1.
	 */
	static int currentOperator = 1;
	/**
	 * Must run before the list is drawn, because it sets the currentOperator that getView reads;
	 * it constructs a new AppDatabase on each call.
	 */
	public static SimpleAdapter createAdapter(Context context, int operatorId, boolean creditOperator, int serviceId) {
		currentOperator = operatorId;
		List<Map<String, Object>> items = loadItemMaps(context, operatorId, creditOperator, serviceId);

		return new ServiceAdapter(context, items, listItemLayout, ServiceItem.getViewIdNames(), ServiceItem.getViewIds());
	}

	private static List<Map<String, Object>> loadItemMaps(Context context,
			int operatorId, boolean creditOperator, int serviceId) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		AppDatabase db = new AppDatabase(context);
		// queryList can return null when the query itself throws, and that case yields an empty
		// list here rather than an error.
		Vector<ServiceItem> serviceList = ServiceItem.queryList(db, operatorId, creditOperator, serviceId);
		if (serviceList != null) {
			for (ServiceItem service : serviceList) {
				Map<String, Object> item = new HashMap<String, Object>();
				// Only ctrl, title and code get entries; icon has none because getView sets the
				// image itself from currentOperator.
				item.put(ServiceViewId.ctrl.name(), service.key);
				item.put(ServiceViewId.title.name(), service.name);
				item.put(ServiceViewId.code.name(), service.code);

				items.add(item);
			}
		}

		return items;
	}

	public static class ServiceAdapter extends SimpleAdapter {
		List<? extends Map<String, ?>> items;
		Activity activity;

		public ServiceAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			// The data list is kept so that getCount and getView read the same maps handed to the
			// base class.
			items = data;
			// The context must be an Activity, because any other Context fails this cast with
			// ClassCastException; getView takes its LayoutInflater from it.
			activity = (Activity)context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View row = inflater.inflate(ServiceItem.listItemLayout, parent, false);

			TextView title = (TextView)row.findViewById(ServiceViewId.title.getViewId());
			title.setText((items.get(position).get(ServiceViewId.title.name())).toString());

			TextView code = (TextView)row.findViewById(ServiceViewId.code.getViewId());
			code.setText((items.get(position).get(ServiceViewId.code.name())).toString());
			ImageView operatorIcon = (ImageView)row.findViewById(R.id.listitem_service_operator_icon);
			// Operator ids 1 to 4 each get their own icon and code background, while any other
			// value, such as 0, leaves the layout's defaults.
			switch (currentOperator)
			{
			case 1:
				operatorIcon.setImageResource(R.drawable.mtn_icon);
				code.setBackgroundResource(R.color.code_bg_mtn);
				break;
			case 2:
				operatorIcon.setImageResource(R.drawable.mci_icon);
				code.setBackgroundResource(R.color.code_bg_mci);
				break;
			case 3:
				operatorIcon.setImageResource(R.drawable.taliya_icon);
				code.setBackgroundResource(R.color.code_bg_taliya);
				break;
			case 4:
				operatorIcon.setImageResource(R.drawable.rightel_icon);
				code.setBackgroundResource(R.color.code_bg_rightel);
				break;
			default:
				break;
			}
			
			// The tag is the item's key as text, the same form findById takes, so a click handler
			// can load the full record from the row.
			row.setTag(items.get(position).get(ServiceViewId.ctrl.name()).toString());

			return row;
		}
	}

	/**
	 * Declaration order is the column order returned by getColumnNames and so of every cursor, and
	 * queryList and findById read each column at index ordinal(); names must also match the
	 * table's columns.
	 */
	private enum ServiceColumn {
		_id,
		_provide,
		_creditprovider,
		_serviceid,
		_name,
		_price,
		_timeout,
		_code,
		_description
	};

	private static String[] getColumnNames() {
		String[] retv = new String[ServiceColumn.values().length];
		for (ServiceColumn item : ServiceColumn.values()) {
			retv[item.ordinal()] = item.name();
		}

		return retv;
	}

	/**
	 * Column names come from ServiceColumn, so the schema and the queries share one spelling, and
	 * "if not exists" leaves an existing table untouched.
	 */
	private static final String createTableSql = 
			"create table if not exists eways_service (" +
					ServiceColumn._id.name() + " INTEGER not null, "+
					ServiceColumn._provide.name() + " INTEGER not null, " +
					ServiceColumn._creditprovider.name() + " INTEGER , " + 
					ServiceColumn._serviceid.name() + " INTEGER , " + 
				ServiceColumn._name.name() + " text not null, " +
				ServiceColumn._price.name() + " INTEGER, " +
				ServiceColumn._timeout.name() + " text, " +
					ServiceColumn._code.name() + " text, " +
					ServiceColumn._description.name() + " text, " +
					"primary key(" + ServiceColumn._id.name() + ")) ; " +
					"CREATE UNIQUE INDEX '' ON eways_service (" + ServiceColumn._id.name() + ");";

	public static void createTable(AppDatabase db) {
		db.execSql(createTableSql);
	}

	public static void clearTable(AppDatabase db) {
		db.deleteFrom("eways_service");
	}

	/**
	 * newRecord is passed through to AppDatabase.save together with a where clause selecting this
	 * key; importServices always passes true.
	 */
	public void save(AppDatabase db, boolean newRecord) {
		ContentValues values = new ContentValues();
		values.put(ServiceColumn._id.name(), this.getKey());
		values.put(ServiceColumn._provide.name(), this.getOperatorId());
		// The flag is written as the text "1" or "0", and because the column has INTEGER affinity
		// it is stored as a number that matches the integer compared in queryList.
		if (this.isCreditOperator())
			values.put(ServiceColumn._creditprovider.name(), "1");
		else
			values.put(ServiceColumn._creditprovider.name(), "0");
		values.put(ServiceColumn._serviceid.name(), getServiceId());
		values.put(ServiceColumn._name.name(), this.getName());
		// price is text here but the column is INTEGER, so numeric text such as "5000" is stored
		// as the integer 5000 and getString reads it back as "5000".
		values.put(ServiceColumn._price.name(), this.getPrice());
		values.put(ServiceColumn._timeout.name(), this.getTimeout());
		values.put(ServiceColumn._code.name(), this.getCode());
		values.put(ServiceColumn._description.name(), this.getDescription());
		// quotes are doubled so the key stays a single SQL literal
		db.save(newRecord, "eways_service", ServiceColumn._id.name() + "='" + String.valueOf(this.getKey()).replace("'", "''") + "' ", values);
	}
	
	public static Vector<ServiceItem> queryList(AppDatabase db, int operatorId, boolean creditOperator, int serviceId) {
		Cursor c = null;
		Vector<ServiceItem> serviceList = null;
		try {
			int creditOperatorInt = creditOperator ? 1 : 0;
			// For operator 2, service 5 and credit true the filter reads _provide=2 AND
			// _serviceid=5 AND _creditprovider=1, ordered by _id; only ints are concatenated, so
			// no quoting is needed.
			c = db.query("eways_service", ServiceItem.getColumnNames(), 
					ServiceColumn._provide + "=" + operatorId +
					" AND " + ServiceColumn._serviceid + "=" + serviceId +
					" AND " + ServiceColumn._creditprovider + "=" + creditOperatorInt
					, ServiceColumn._id.name() + " asc");
			// The list is created only after query returns, so with the empty catch an exception
			// from query leaves null, while one raised during row reading returns the rows added
			// so far.
			serviceList = new Vector<ServiceItem>();
			if (c.moveToFirst()) {
				do {
					ServiceItem item = new ServiceItem();

					item.setKey(c.getString(ServiceColumn._id.ordinal()));
					item.setOperatorId(c.getInt(ServiceColumn._provide.ordinal()));
					// Any stored value other than 1 reads back as false.
					if (c.getInt(ServiceColumn._creditprovider.ordinal()) == 1)
						item.setCreditOperator(true);
					else
						item.setCreditOperator(false);

					item.setServiceId(c.getInt(ServiceColumn._serviceid.ordinal()));
					item.setName(c.getString(ServiceColumn._name.ordinal()));
					item.setPrice(c.getString(ServiceColumn._price.ordinal()));
					item.setTimeout(c.getString(ServiceColumn._timeout.ordinal()));
					item.setCode(c.getString(ServiceColumn._code.ordinal()));
					item.setDescription(c.getString(ServiceColumn._description.ordinal()));
					

					serviceList.add(item);
				} while (c.moveToNext());
			}

		} catch (Exception ex) {
		} finally {
			// The finally block releases the cursor on both normal and exceptional exit.
			if (c != null)
				c.close();
		}		

		return serviceList;
	}
	
	/**
	 * Returns the first row whose key matches, or null when none matches or the query throws.
	 */
	public static ServiceItem findById(AppDatabase db, String id) {
		ServiceItem retv = null;
		Cursor c = null;
		try {
			// quotes are doubled so the id stays a single SQL literal
			c = db.query("eways_service", ServiceItem.getColumnNames(), 
					ServiceColumn._id + "='" + String.valueOf(id).replace("'", "''") + "'", 
					ServiceColumn._id.name() + " asc");
			if (c.moveToFirst()) {
				retv = new ServiceItem();

				retv.setKey(c.getString(ServiceColumn._id.ordinal()));
				retv.setOperatorId(c.getInt(ServiceColumn._provide.ordinal()));
				if (c.getInt(ServiceColumn._creditprovider.ordinal()) == 1)
					retv.setCreditOperator(true);
				else
					retv.setCreditOperator(false);

				retv.setServiceId(c.getInt(ServiceColumn._serviceid.ordinal()));
				retv.setName(c.getString(ServiceColumn._name.ordinal()));
				retv.setPrice(c.getString(ServiceColumn._price.ordinal()));
				retv.setTimeout(c.getString(ServiceColumn._timeout.ordinal()));
				retv.setCode(c.getString(ServiceColumn._code.ordinal()));
				retv.setDescription(c.getString(ServiceColumn._description.ordinal()));
			}

		} catch (Exception ex) {
		} finally {
			if (c != null)
				c.close();
		}		

		return retv;
	}

	/**
	 * Each section becomes one row, saved with newRecord set to true. Unknown tags are
	 * skipped, and tags that are absent leave the field defaults in place.
	 */
	public static void importServices(AppDatabase db, InputStream s) {
		// These tag names are the same strings matched against each pair's first element below.
		XmlParser parser = new XmlParser("services", "service", 
				new String[]{"id", "operatorid", "creditoperator", "serviceid","timeout","code","description","price", "name"});
		parser.parse(s);
		for (int i = 0; i < parser.getSectionCount(); i++) {
			// Each entry is a pair holding the tag name at index 0 and its text at index 1, and
			// the text is trimmed before use.
			ArrayList<String[]> section = parser.getSection(i);
			
			ServiceItem item = new ServiceItem();
			for (int l = 0; l < section.size(); l++) {
				// If a tag appears twice in one section, the later value overwrites the earlier
				// one.
				if (section.get(l)[0].equals("id")) {
					item.setKey(section.get(l)[1].trim());
				} else if (section.get(l)[0].equals("operatorid")) {
					// The operator text is converted through CidRecord.operatorIdOf rather than
					// parsed as a number.
					item.setOperatorId(CidRecord.operatorIdOf(section.get(l)[1].trim()));
				} else if (section.get(l)[0].equals("creditoperator")) {
					if (section.get(l)[1].trim().equals("1"))
						item.setCreditOperator(true);
					else
						item.setCreditOperator(false);
				} else if (section.get(l)[0].equals("serviceid")) {
					// Integer.parseInt throws NumberFormatException on non-numeric text, and
					// nothing here catches it, so the import stops at that section with earlier
					// sections already saved.
					item.setServiceId(Integer.parseInt(section.get(l)[1].trim()));
				} else if (section.get(l)[0].equals("timeout")) {
					item.setTimeout(section.get(l)[1].trim());
				} else if (section.get(l)[0].equals("code")) {
					item.setCode(section.get(l)[1].trim());
				} else if (section.get(l)[0].equals("description")) {
					item.setDescription(section.get(l)[1].trim());
				} else if (section.get(l)[0].equals("price")) {
					item.setPrice(section.get(l)[1].trim());
				} else if (section.get(l)[0].equals("name")) {
					item.setName(section.get(l)[1].trim());
				}
			}
			item.save(db, true);
		}
		
	} 
}
