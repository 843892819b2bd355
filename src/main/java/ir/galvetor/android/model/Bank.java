/*
 * Stores bank id and name pairs in the banks table and maps bank ids to logo drawables. Rows come
 * from importFromXml, which parses a banks/bank XML stream and saves each bank, or from save
 * directly. loadAll reads them back sorted by id. createTable must run on the AppDatabase before
 * any save or load.
 */
package ir.galvetor.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import ir.galvetor.android.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

public class Bank {
	

	private static final String createTableSql = "create table "
		+ "if not exists eways_banks ("
		+ BankColumn._id.name() + " INTEGER not null, "
		+ BankColumn._name.name() + " text not null, "
		+ "primary key(" + BankColumn._id.name() + ")) ;";
	
	/**
	 * Index i holds the name of the column with ordinal i, so the cursor column positions used in
	 * loadAll match BankColumn ordinals.
	 */
	private static String[] columnNames(){
		
		BankColumn[] columns = BankColumn.values();
		String[] retValues = new String[columns.length];
		for(BankColumn column : columns)
			retValues[column.ordinal()] = column.name();
		return retValues;
	}
	
	public static void createTable(AppDatabase database){
			
		database.execSql(createTableSql);
	}
	
	public static void clearTable(AppDatabase database){
		
		database.deleteFrom("eways_banks");
	}
	
	int bankId = -1;
	
	String extra = "";
	
	String bankName = "";

	Bank(){
		
	}
	
	public int getId(){
		
		return bankId;
	}

	public String getName() {
		
		return bankName;
	}
	
	public void setId(int id){
		
		bankId = id;
	}

	public void setName(String name) {
		
		this.bankName = name;
	}

	/**
	 * Rows are keyed by id: with newRecord true, any existing row with the same id is deleted
	 * first, so importing the same bank twice leaves one row.
	 */
	public void save(AppDatabase database, boolean newRecord){
		
		ContentValues values = new ContentValues();
		values.put(BankColumn._id.name(), getId());
		values.put(BankColumn._name.name(), getName());
		database.save(newRecord, "eways_banks", 
				BankColumn._id.name() + "='" + getId() + "' ", values);
	}
	
	/**
	 * Returns null if the query itself throws, and an empty vector when the table has no rows. If
	 * a row fails, exceptions are swallowed and the banks read so far are returned.
	 */
	public static Vector<Bank> loadAll(AppDatabase database){
		
		Cursor cursor = null;
		Vector<Bank> banks = null;
		try{
			cursor = database.query("eways_banks", columnNames(), null, 
					BankColumn._id.name() + " asc");
			banks = new Vector<Bank>();
			if(cursor.moveToFirst()){
				do{
					Bank temp = new Bank();
					temp.setId(cursor.getInt(BankColumn._id.ordinal()));
					temp.setName(cursor.getString(BankColumn._name.ordinal()));
					banks.add(temp);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			
		}finally{
			if(cursor != null) cursor.close();
		}
		return banks;
	}
	
	/**
	 * A bank with no id child keeps -1, and one with no name keeps an empty string. A non-numeric
	 * id makes parseInt throw out of this method after earlier banks are already saved.
	 */
	public static void importFromXml(AppDatabase database, InputStream data){
		
		XmlParser xmlParser = new XmlParser("banks", "bank", new String[]{"id","name"});
		xmlParser.parse(data);
		int sectionCount = xmlParser.getSectionCount();
		ArrayList<String[]> section;
		Bank tempBank;
		for(int i=0; i<sectionCount; i++){
			section = xmlParser.getSection(i);
			tempBank = new Bank();
			for(int j=0; j<section.size(); j++){
				if(section.get(j)[0].equals("id"))
					tempBank.setId(Integer.parseInt(section.get(j)[1].trim()));
				else if(section.get(j)[0].equals("name"))
					tempBank.setName(section.get(j)[1].trim());
			}
			tempBank.save(database, true);
		}
	}
	
	/**
	 * Declaration order fixes the ordinals that columnNames and loadAll rely on; reordering the
	 * constants shifts the cursor indices.
	 */
	private enum BankColumn{
		
		_id,
		_name
	}
	
	/**
	 * Ids 0 to 11 and 20 to 31 pair up, with n and n+20 sharing a logo: for example, 1 and 21 both
	 * give bank_logo_pars. Any other id gives bank_logo_other.
	 */
	public static int getLogoResource(int bankId){
		
		int logoResId = R.drawable.bank_logo_other;
		switch(bankId){
			case 1:
			case 21:
				logoResId = R.drawable.bank_logo_pars;
				break;
			case 0:
			case 20:
				logoResId = R.drawable.bank_logo_melat;
				break;
			case 2:
			case 22:
				logoResId = R.drawable.bank_logo_tejarat;
				break;
			case 3:
			case 23:
				logoResId = R.drawable.bank_logo_meli;
				break;
			case 4:
			case 24:
				logoResId = R.drawable.bank_logo_saman;
				break;
			case 5:
			case 25:
				logoResId = R.drawable.bank_logo_pasaragad;
				break;
			case 6:
			case 26:
				logoResId = R.drawable.bank_logo_ampad;
				break;
			case 7:
			case 27:
				logoResId = R.drawable.bank_logo_sina;
				break;
			case 8:
			case 28:
				logoResId = R.drawable.bank_logo_en;
				break;
			case 9:
			case 29:
				logoResId = R.drawable.bank_logo_maskan;
				break;
			case 10:
			case 30:
				logoResId = R.drawable.bank_logo_ayande;
				break;
			case 11:
			case 31:
				logoResId = R.drawable.bank_logo_refah;
				break;
		}
		
		return logoResId;
	}
}
