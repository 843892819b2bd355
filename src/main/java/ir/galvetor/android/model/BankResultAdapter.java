/*
 * Holds one pin, serial and ctrl result per instance and turns a vector of them into a
 * SimpleAdapter for the listitem_bankresult row layout. The BankResultColumn enum pairs each map
 * key with the view it fills. buildRows builds one map per item, and BankViewBinder decides how
 * each value reaches its view.
 */
package ir.galvetor.android.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ir.galvetor.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BankResultAdapter {

	String pin;

	String serial;
	
	int ctrl	;

	/**
	 * Each constant's name is the row-map key and resId is the view it fills. columnNames and
	 * columnResIds both index by ordinal, so the two arrays stay parallel for SimpleAdapter.
	 */
	private enum BankResultColumn{
		ctrl(R.id.listitem_bankresult_ctrl),
		pin(R.id.listitem_bankresult_pin),
		serial(R.id.listitem_bankresult_serial);
		
		private int resId;
		
		private BankResultColumn(int resId){
			
			this.resId = resId;
		}
		
		public int getResId(){
			
			return resId;
		}
	}

	final static int layoutResId = R.layout.listitem_bankresult;

	public String getPin() {
		return pin;
	}

	public String getSerial() {
		return serial;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}
	
	private static String[] columnNames(){
		
		BankResultColumn[] columns = BankResultColumn.values();
		String[] retValues = new String[columns.length];
		for(BankResultColumn column : columns){
			retValues[column.ordinal()] = column.name();
		}
		return retValues;
	}

	private static int[] columnResIds(){

		BankResultColumn[] columns = BankResultColumn.values();
		int[] retValues = new int[columns.length];
		for(BankResultColumn column : columns)
			retValues[column.ordinal()] = column.getResId();
		return retValues;
	}

	/**
	 * A null vector yields an empty list and so an empty adapter. ctrl goes in boxed as an
	 * Integer, while pin and serial stay null unless set.
	 */
	private static List<Map<String, Object>> buildRows(Context context, Vector<BankResultAdapter> items){

		List<Map<String, Object>> retList = new ArrayList<Map<String,Object>>();
		if(items != null){
			Iterator<BankResultAdapter> iterator = items.iterator();
			Map<String, Object> dataItem;
			BankResultAdapter tempItem;
			while(iterator.hasNext()){
				dataItem = new HashMap<String, Object>();
				tempItem = iterator.next();
				dataItem.put(BankResultColumn.ctrl.name(), tempItem.ctrl);
				dataItem.put(BankResultColumn.pin.name(), tempItem.pin);
				dataItem.put(BankResultColumn.serial.name(), tempItem.serial);
				retList.add(dataItem);
			}
		}
		return retList;
	}

	public static SimpleAdapter createAdapter(Context context, Vector<BankResultAdapter> items){

		SimpleAdapter retAdapter = new SimpleAdapter(context, 
				buildRows(context, items), layoutResId, columnNames(), columnResIds());
		retAdapter.setViewBinder(new BankViewBinder());
		return retAdapter;
	}

	/**
	 * Matches the exact runtime class name, so a subclass of these widgets does not match.
	 * Returning false lets SimpleAdapter fall back to its default binding.
	 */
	public static class BankViewBinder implements SimpleAdapter.ViewBinder{

		public boolean setViewValue(View view, Object data,
				String textRepresentation) {

			// textRepresentation is the value's string form. For an ImageView it must parse as an
			// int drawable id, such as a ctrl value, or parseInt throws.
			if(view.getClass().toString().equalsIgnoreCase("class android.widget.TextView"))
				((TextView)view).setText(textRepresentation);
			else if(view.getClass().toString().equalsIgnoreCase("class android.widget.LinearLayout"))
				view.setTag(textRepresentation);
			else if(view.getClass().toString().equalsIgnoreCase("class android.widget.RelativeLayout"))
				view.setTag(textRepresentation);
			else if(view.getClass().toString().equalsIgnoreCase("class android.widget.ImageView"))
				((ImageView)view).setImageResource(Integer.parseInt(textRepresentation));
			else
				return false;
			return true;
		}
	}
}
