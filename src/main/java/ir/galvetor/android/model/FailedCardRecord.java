/*
 * Keeps a local log of failed charge purchases in eways_failedcards and removes entries by setting
 * an isdeleted flag instead of deleting rows. save writes every field except the id and lets
 * AUTOINCREMENT number new rows, passing a where clause on _id to AppDatabase.save. loadAll and
 * findById rebuild records, treating an isdeleted value of 1 as deleted; deleteById and
 * markAllDeleted set the flag and save the record again. createAdapter lists only records that are
 * not flagged, newest id first, and FailedCardAdapter draws the serial, the charge type and an
 * operator icon for each one.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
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

public class FailedCardRecord
{
	/**
	 * Assigned by the database; a record built in memory keeps 0 until it is read back.
	 */
	int						id			= 0;
	String					message		= "";
	String					chargeType	= "";
	int						price		= 0;
	int						operatorId	= 0;
	String					paymentId	= "";
	String					mobile		= "";
	String					authority	= "";
	/**
	 * Boxed Long, stored in a text column and read back with getLong.
	 */
	Long					date		= 0L;
	/**
	 * Soft-delete flag, stored as 0 or 1 in _isdeleted.
	 */
	boolean					deleted		= false;

	static int				itemLayout	= R.layout.listitem_faildcard;

	/**
	 * _id uses AUTOINCREMENT, so new rows get increasing ids. No column is declared not null.
	 */
	private static final String	createTableSql
		= "create table if not exists eways_failedcards"
		+ " ("
		+ FailedCardColumn._id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ FailedCardColumn._price.name() + " INTEGER, "
		+ FailedCardColumn._operatorId.name() + " INTEGER, "
		+ FailedCardColumn._chargetype.name() + " text, "
		+ FailedCardColumn._authority.name() + " text, "
		+ FailedCardColumn._mobile.name() + " text, "
		+ FailedCardColumn._message.name() + " text, "
		+ FailedCardColumn._date.name() + " text, "
		+ FailedCardColumn._paymentid.name() + " text, "
		+ FailedCardColumn._isdeleted.name() + " INTEGER "
		+ ") ;";

	public int getId()
	{
		return id;
	}

	public String getMessage()
	{
		return message;
	}

	public String getChargeType()
	{
		return chargeType;
	}

	public int getPrice()
	{
		return price;
	}

	public int getOperatorId()
	{
		return operatorId;
	}

	public String getPaymentId()
	{
		return paymentId;
	}

	public String getMobile()
	{
		return mobile;
	}

	public String getAuthority()
	{
		return authority;
	}

	public Long getDate()
	{
		return date;
	}
	
	public boolean isDeleted()
	{
		return deleted;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setChargeType(String chargeType)
	{
		this.chargeType = chargeType;
	}

	public void setPrice(int price)
	{
		this.price = price;
	}

	public void setOperatorId(int operatorId)
	{
		this.operatorId = operatorId;
	}

	public void setPaymentId(String paymentId)
	{
		this.paymentId = paymentId;
	}

	public void setMobile(String mobile)
	{
		this.mobile = mobile;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}

	public void setDate(Long date)
	{
		this.date = date;
	}
	
	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	private static String[] viewNames()
	{
		String[] retVal = new String[FailedCardViewId.values().length];
		for (FailedCardViewId view : FailedCardViewId.values())
			retVal[view.ordinal()] = view.name();
		return retVal;
	}

	private static int[] viewIds()
	{
		int[] retVal = new int[FailedCardViewId.values().length];
		for (FailedCardViewId view : FailedCardViewId.values())
			retVal[view.ordinal()] = view.getViewId();
		return retVal;
	}

	public static SimpleAdapter createAdapter(Context context)
	{
		List<Map<String, Object>> data = buildRows(context);

		return new FailedCardAdapter(context, data, itemLayout, FailedCardRecord.viewNames(), FailedCardRecord.viewIds());
	}

	/**
	 * Skips flagged records and keeps loadAll's order, which puts the highest id first. The row id
	 * and the operator id go into the map as Integer values; the adapter later reads them with
	 * toString.
	 */
	private static List<Map<String, Object>> buildRows(Context context)
	{
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		AppDatabase db = new AppDatabase(context);

		Vector<FailedCardRecord> all = FailedCardRecord.loadAll(db);
		if (all != null)
		{
			for (FailedCardRecord entity : all)
			{
				if (!entity.deleted)
				{
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(FailedCardViewId.ctrl.name(), entity.id);
					item.put(FailedCardViewId.serial.name(), entity.paymentId);
					item.put(FailedCardViewId.chargetype.name(), entity.chargeType);
					item.put(FailedCardViewId.operatorIcon.name(), entity.operatorId);
					data.add(item);
				}
			}
		}
		return data;
	}

	/**
	 * Each constant's name is a map key, and its viewId is the matching view in
	 * listitem_faildcard.
	 */
	private enum FailedCardViewId
	{
		ctrl(R.id.listitem_failedcard_ctrl), serial(R.id.listitem_failedcard_serial), chargetype(R.id.listitem_failedcard_chargetype), operatorIcon(R.id.listitem_failedcard_operator_icon);

		int	viewId	= 0;

		FailedCardViewId(int id)
		{
			this.viewId = id;
		}

		public int getViewId()
		{
			return this.viewId;
		}
	}

	/**
	 * This order differs from the column order in createTableSql. What matters is that
	 * columnNames() requests the columns in this enum order, so the ordinals match the cursor
	 * indexes.
	 */
	private enum FailedCardColumn
	{
		_id, _chargetype, _price, _operatorId, _message, _date, _paymentid, _authority, _mobile,_isdeleted
	}

	private static String[] columnNames()
	{
		String[] retVal = new String[FailedCardColumn.values().length];
		for (FailedCardColumn column : FailedCardColumn.values())
			retVal[column.ordinal()] = column.name();
		return retVal;
	}

	public static void createTable(AppDatabase db)
	{
		db.execSql(createTableSql);		
	}

	/**
	 * _id is not written, so a new record gets its id from AUTOINCREMENT. The where clause quotes
	 * the current id; a record that was never loaded gives "_id='0'". The long from
	 * AppDatabase.save is returned unchanged.
	 */
	public long save(AppDatabase db)
	{
		ContentValues values = new ContentValues();
		values.put(FailedCardColumn._price.name(), getPrice());
		values.put(FailedCardColumn._mobile.name(), getMobile());
		values.put(FailedCardColumn._operatorId.name(), getOperatorId());
		values.put(FailedCardColumn._paymentid.name(), getPaymentId());
		values.put(FailedCardColumn._authority.name(), getAuthority());
		values.put(FailedCardColumn._message.name(), getMessage());
		values.put(FailedCardColumn._date.name(), getDate());
		values.put(FailedCardColumn._chargetype.name(), getChargeType());
		// SQLite has no boolean type, so the flag is written as 1 or 0.
		if(this.isDeleted())
			values.put(FailedCardColumn._isdeleted.name(), 1);
		else
			values.put(FailedCardColumn._isdeleted.name(), 0);
		

		return db.save(true, "eways_failedcards", FailedCardColumn._id + "='" + getId() + "'", values);
	}

	public static Vector<FailedCardRecord> loadAll(AppDatabase db)
	{
		Vector<FailedCardRecord> all = null;
		Cursor cursor = null;
		try
		{
			// Ordered by _id descending, which puts the most recently inserted rows first. A query
			// failure is logged under the tag "error" and returns null.
			cursor = db.query("eways_failedcards", columnNames(), null, FailedCardColumn._id.name() + " DESC");
			all = new Vector<FailedCardRecord>();
			if (cursor.moveToFirst())
			{
				FailedCardRecord record = null;
				do
				{
					record = new FailedCardRecord();
					record.setId(cursor.getInt(FailedCardColumn._id.ordinal()));
					record.setChargeType(cursor.getString(FailedCardColumn._chargetype.ordinal()));
					record.setPrice(cursor.getInt(FailedCardColumn._price.ordinal()));
					record.setOperatorId(cursor.getInt(FailedCardColumn._operatorId.ordinal()));
					record.setAuthority(cursor.getString(FailedCardColumn._authority.ordinal()));
					record.setMobile(cursor.getString(FailedCardColumn._mobile.ordinal()));
					record.setMessage(cursor.getString(FailedCardColumn._message.ordinal()));
					record.setDate(cursor.getLong(FailedCardColumn._date.ordinal()));
					record.setPaymentId(cursor.getString(FailedCardColumn._paymentid.ordinal()));
					
					// Any value other than 1, including NULL read as 0, counts as not deleted.
					if(cursor.getInt(FailedCardColumn._isdeleted.ordinal()) == 1)
						record.setDeleted(true);
					else
						record.setDeleted(false);
					
					all.add(record);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			Log.e("error", "getAllEntity: " + e.toString());
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return all;
	}

	/**
	 * frid goes through String.valueOf and sqlEscapeString, so "12" becomes _id='12'. Flagged
	 * records are returned too; the result is null when nothing matches or the query throws.
	 */
	public static FailedCardRecord findById(AppDatabase db, String frid)
	{
		FailedCardRecord retVal = null;
		Cursor cursor = null;
		try
		{
			cursor = db.query("eways_failedcards", columnNames(), FailedCardColumn._id + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(frid)), null);
			if (cursor.moveToFirst())
			{
				retVal = new FailedCardRecord();
				retVal.setId(cursor.getInt(FailedCardColumn._id.ordinal()));
				retVal.setChargeType(cursor.getString(FailedCardColumn._chargetype.ordinal()));
				retVal.setPrice(cursor.getInt(FailedCardColumn._price.ordinal()));
				retVal.setOperatorId(cursor.getInt(FailedCardColumn._operatorId.ordinal()));
				retVal.setAuthority(cursor.getString(FailedCardColumn._authority.ordinal()));
				retVal.setMobile(cursor.getString(FailedCardColumn._mobile.ordinal()));
				retVal.setMessage(cursor.getString(FailedCardColumn._message.ordinal()));
				retVal.setDate(cursor.getLong(FailedCardColumn._date.ordinal()));
				retVal.setPaymentId(cursor.getString(FailedCardColumn._paymentid.ordinal()));
				
				if(cursor.getInt(FailedCardColumn._isdeleted.ordinal()) == 1)
					retVal.setDeleted(true);
				else
					retVal.setDeleted(false);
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
	 * Flags the row instead of removing it, and rewrites the whole record through save. Does
	 * nothing when the id is not found.
	 */
	public static void deleteById(AppDatabase db, String frid)
	{
		FailedCardRecord record = findById(db, frid);
		if(record != null)
		{
			record.setDeleted(true);
			record.save(db);
		}
	}
	
	/**
	 * Saves only the records that are not flagged yet, with one save call for each. If loadAll
	 * returns null, nothing happens.
	 */
	public static void markAllDeleted(AppDatabase db)
	{
		Vector<FailedCardRecord> all = loadAll(db);
		if(all != null)
		{
			for(FailedCardRecord entity : all)
			{
				if(entity.isDeleted() == false)
				{
					entity.setDeleted(true);
					entity.save(db);
				}
			}
		}
	}
	
	public static class FailedCardAdapter extends SimpleAdapter
	{
		List<? extends Map<String, ?>>	items;
		Activity						activity;

		public FailedCardAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
			items = data;
			activity = (Activity) context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			View retVal = inflater.inflate(itemLayout, parent, false);

			TextView serial = (TextView) retVal.findViewById(FailedCardViewId.serial.getViewId());
			serial.setText(items.get(position).get(FailedCardViewId.serial.name()).toString());

			TextView chargetype = (TextView) retVal.findViewById(FailedCardViewId.chargetype.getViewId());
			chargetype.setText(items.get(position).get(FailedCardViewId.chargetype.name()).toString());

			ImageView icon = (ImageView) retVal.findViewById(FailedCardViewId.operatorIcon.getViewId());
			// The operator id comes back as an Integer and is parsed from its string form. Values
			// 1 to 4 match the ids given to MTN, MCI, TALIYA and RIGHTEL in
			// CidRecord.operatorIdOf; 0, 5 to 7 and anything else show ic_launcher.
			switch(Integer.parseInt(items.get(position).get(FailedCardViewId.operatorIcon.name()).toString()))
			{
				case 1:
					icon.setImageResource(R.drawable.mtn_icon);
					break;
				case 2:
					icon.setImageResource(R.drawable.mci_icon);
					break;
				case 3:
					icon.setImageResource(R.drawable.taliya_icon);
					break;
				case 4:
					icon.setImageResource(R.drawable.rightel_icon);
					break;
				default:
					icon.setImageResource(R.drawable.ic_launcher);
					break;
			}

			// The row id is kept as a String, the same form that findById and deleteById take.
			retVal.setTag(items.get(position).get(FailedCardViewId.ctrl.name()).toString());
			return retVal;
		}
	}
}
