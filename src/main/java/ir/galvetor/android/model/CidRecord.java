/*
 * Stores rows of the eways_cid table as plain objects, fills the table from an XML stream, reads
 * the rows back and shows them in a list. importFromStream parses each "cid" element, turns its
 * operator code into a number through operatorIdOf, and writes the record with save in replace
 * mode keyed on its id. loadAll, findByProvider and findById all request columns through
 * columnNames(), and then read cursor fields by CidColumn ordinal. createAdapter turns the loaded
 * records into maps keyed by CidViewId names, and CidAdapter builds each row view from those maps.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ir.galvetor.android.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CidRecord
{	
	String						id			= "";
	int							provider	= 0;
	String						price		= "";
	String						name		= "";

	/**
	 * Shared by createAdapter and CidAdapter.getView, which inflates this layout itself for every
	 * row.
	 */
	static int					itemLayout	= R.layout.listitem_cid;

	/**
	 * _id is the primary key, so only one row exists per id. _price is declared INTEGER, although
	 * the class keeps the price as a String.
	 */
	private static final String	createTableSql 
		= "create table if not exists eways_cid"
		+ " ("
		+ CidColumn._id.name() + " INTEGER not null, "
		+ CidColumn._provide.name() + " text not null, "
		+ CidColumn._name.name() + " text not null, "
		+ CidColumn._price.name() + " INTEGER not null, "
		+ "primary key(" + CidColumn._id.name() + ")"
		+ ") ; "
		+ "CREATE INDEX '' ON eways_cid (" + CidColumn._price.name() + ");";
	
	/**
	 * Package-private, so instances come from the load, find and import methods in this class.
	 */
	CidRecord()
	{
		
	}

	public String getId()
	{
		return id;
	}

	public int getProvider()
	{
		return provider;
	}

	public String getPrice()
	{
		return price;
	}

	public String getName()
	{
		return name;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setProvider(int provider)
	{
		this.provider = provider;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Builds the SimpleAdapter "from" keys in ordinal order, so position i here pairs with
	 * viewIds()[i].
	 */
	private static String[] viewNames()
	{
		String[] retVal = new String[CidViewId.values().length];
		for (CidViewId view : CidViewId.values())
			retVal[view.ordinal()] = view.name();
		return retVal;
	}

	private static int[] viewIds()
	{
		int[] retVal = new int[CidViewId.values().length];
		for (CidViewId view : CidViewId.values())
			retVal[view.ordinal()] = view.getViewId();
		return retVal;
	}

	/**
	 * Loads every row from a new AppDatabase when it is called, so the list is a snapshot taken at
	 * that moment. The context must be an Activity, because CidAdapter casts it.
	 */
	public static SimpleAdapter createAdapter(Context context)
	{
		List<Map<String, Object>> data = buildRows(context);

		return new CidAdapter(context, data, itemLayout, CidRecord.viewNames(), CidRecord.viewIds());
	}
	
	/**
	 * Each record becomes a map with its id under "ctrl" and its name under "title"; provider and
	 * price are not carried over. If loadAll returns null, the result is an empty list.
	 */
	private static List<Map<String, Object>> buildRows(Context context)
	{
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		AppDatabase db = new AppDatabase(context);

		Vector<CidRecord> all = loadAll(db);
		if (all != null)
		{
			for (CidRecord entity : all)
			{
				Map<String, Object> item = new HashMap<String, Object>();
				item.put(CidViewId.ctrl.name(), entity.id);
				item.put(CidViewId.title.name(), entity.name);
				data.add(item);
			}
		}
		return data;
	}

	/**
	 * Each constant's name is the map key for a row field, and its viewId is the view in
	 * listitem_cid that the field is bound to.
	 */
	private enum CidViewId
	{
		ctrl(R.id.listitem_cid_ctrl), title(R.id.listitem_cid_title);

		int	viewId	= 0;

		CidViewId(int id)
		{
			this.viewId = id;
		}

		public int getViewId()
		{
			return this.viewId;
		}
	}
	
	/**
	 * The order of the constants is the column order in columnNames(), so each ordinal is also the
	 * cursor index of that column.
	 */
	private enum CidColumn
	{
		_id, _provide, _name, _price
	}

	private static String[] columnNames()
	{
		String[] retVal = new String[CidColumn.values().length];
		for (CidColumn column : CidColumn.values())
			retVal[column.ordinal()] = column.name();
		return retVal;
	}

	public static void createTable(AppDatabase db)
	{
		db.execSql(createTableSql);		
	}
	
	public static void clearTable(AppDatabase db)
	{		
		db.deleteFrom("eways_cid");
	}

	/**
	 * The where clause quotes the id with sqlEscapeString, so id 123 becomes "_id='123' ". That
	 * clause and the replace flag are passed to AppDatabase.save together.
	 */
	public void save(AppDatabase db, boolean replace)
	{
		ContentValues values = new ContentValues();
		values.put(CidColumn._id.name(), getId());
		values.put(CidColumn._provide.name(), getProvider());
		values.put(CidColumn._price.name(), getPrice());
		values.put(CidColumn._name.name(), getName());

		db.save(replace, "eways_cid",  CidColumn._id.name() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(getId())) + " " , values);
	}
	
	public static Vector<CidRecord> loadAll(AppDatabase db)
	{
		Vector<CidRecord> all = null;
		Cursor cursor = null;
		try
		{
			// Rows come back in ascending _id order. If the query itself throws, all is still null
			// and null is returned; an exception during the loop returns the records gathered so
			// far.
			cursor = db.query("eways_cid", columnNames(), null, CidColumn._id.name() + " asc");
			all = new Vector<CidRecord>();
			if (cursor.moveToFirst())
			{
				CidRecord record = null;
				do
				{
					// records of operator 5 (TMCI) are left out
					if (cursor.getInt(CidColumn._provide.ordinal()) != 5)
					{
						record = new CidRecord();
						record.setId(cursor.getString(CidColumn._id.ordinal()));
						record.setPrice(cursor.getString(CidColumn._price.ordinal()));
						record.setProvider(cursor.getInt(CidColumn._provide.ordinal()));
						record.setName(cursor.getString(CidColumn._name.ordinal()));
						all.add(record);
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return all;
	}
	
	/**
	 * Unlike loadAll, this does not skip provider 5. For provider 2 the filter reads "_provide=2",
	 * and results are ordered by _price ascending.
	 */
	public static Vector<CidRecord> findByProvider(AppDatabase db, int provider)
	{
		Vector<CidRecord> all = null;
		Cursor cursor = null;
		try
		{
			cursor = db.query("eways_cid", columnNames(), CidColumn._provide + "=" + provider, CidColumn._price.name() + " asc");
			all = new Vector<CidRecord>();
			if (cursor.moveToFirst())
			{
				CidRecord record = null;
				do
				{
					record = new CidRecord();
					record.setId(cursor.getString(CidColumn._id.ordinal()));
					record.setPrice(cursor.getString(CidColumn._price.ordinal()));
					record.setProvider(cursor.getInt(CidColumn._provide.ordinal()));
					record.setName(cursor.getString(CidColumn._name.ordinal()));
					all.add(record);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return all;
	}
	
	/**
	 * Only the first matching row is used. The result is null when no row matches or the query
	 * throws.
	 */
	public static CidRecord findById(AppDatabase db, String cid)
	{
		CidRecord retVal = null;
		Cursor cursor = null;
		try
		{
			cursor = db.query("eways_cid", columnNames(), CidColumn._id + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(cid)), CidColumn._id.name() + " asc");
			if (cursor.moveToFirst())
			{
				retVal = new CidRecord();
				retVal.setId(cursor.getString(CidColumn._id.ordinal()));
				retVal.setProvider(cursor.getInt(CidColumn._provide.ordinal()));
				retVal.setPrice(cursor.getString(CidColumn._price.ordinal()));
				retVal.setName(cursor.getString(CidColumn._name.ordinal()));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return retVal;
	}
	
	/**
	 * Each section is a list of [tag, value] pairs for one cid element. Unknown tags are ignored,
	 * and a missing tag leaves the field's default, "" or 0.
	 */
	public static void importFromStream(AppDatabase db, InputStream inputStream) 
	{
		XmlParser xmlParser = new XmlParser("cids", "cid", new String[]
		{ "id", "oid", "price", "name" });

		ArrayList<String[]> section = null;
		xmlParser.parse(inputStream);
		for (int i = 0; i < xmlParser.getSectionCount(); i++)
		{
			section = xmlParser.getSection(i);
			CidRecord record = new CidRecord();
			for (int j = 0; j < section.size(); j++)
			{
				if (section.get(j)[0].equals("id"))
					record.setId(section.get(j)[1].trim());
				else if (section.get(j)[0].equals("oid"))
					record.setProvider(operatorIdOf(section.get(j)[1].trim()));
				else if (section.get(j)[0].equals("price"))
					record.setPrice(section.get(j)[1].trim());
				else if (section.get(j)[0].equals("name"))
					record.setName(section.get(j)[1].trim());
			}
			// Every parsed record is saved with replace set to true. The table is not cleared
			// here; clearTable is separate.
			record.save(db, true);
		}
	}
	
	// maps an operator code to its numeric id, 0 when unknown
	public static int operatorIdOf(String name)
	{
		// Matching is exact and case-sensitive, so "mtn" gives 0. A null name throws
		// NullPointerException.
		int retVal = 0;
		if (name.equals("MTN"))
			retVal = 1;
		else if (name.equals("MCI"))
			retVal = 2;
		else if (name.equals("TALIYA"))
			retVal = 3;
		else if (name.equals("RIGHTEL"))
			retVal = 4;
		else if (name.equals("TMCI"))
			retVal = 5;
		else if (name.equals("TMTN"))
			retVal = 6;
		else if (name.equals("TTALIYA"))
			retVal = 7;
		return retVal;
	}
	
	/**
	 * Inflates a fresh row for every position instead of reusing convertView, and fills only the
	 * title; the id goes into the view's tag.
	 */
	public static class CidAdapter extends SimpleAdapter
	{
		List<? extends Map<String, ?>>	items;
		Activity						activity;

		public CidAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
			items = data;
			// Throws ClassCastException if the context passed in is not an Activity.
			activity = (Activity) context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			View retVal = inflater.inflate(itemLayout, parent, false);

			TextView title = (TextView) retVal.findViewById(CidViewId.title.getViewId());
			title.setText(items.get(position).get(CidViewId.title.name()).toString());

			// The cid id string travels with the row view, so code that gets the view back can
			// read which record it shows.
			retVal.setTag(items.get(position).get(CidViewId.ctrl.name()).toString());
			return retVal;
		}
	}
}
