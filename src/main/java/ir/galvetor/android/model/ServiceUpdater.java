/*
 * Fetches a remote XML list of data files, each with a name, version number and download location,
 * on a background thread while a non-cancelable spinner covers the screen. It then checks each
 * known file's version against the one stored in shared preferences. The constructor starts the
 * fetch right away, and checkForUpdates must be called afterwards; it holds the calling thread
 * until the fetch thread clears waiting. When anything is newer, a dialog asks the user. On yes, a
 * second thread downloads each newer file, replaces its table inside a database transaction,
 * records the new version and reports to the listener handler: 0 means nothing to update, 1 means
 * all applied, 2 means at least one failed.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import ir.galvetor.android.R;
import ir.galvetor.android.network.AppConnection;
import ir.galvetor.android.network.AppNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ServiceUpdater
{
	/**
	 * Preferences keys that hold the last applied version of each data file. A missing key reads
	 * as 0, so any remote version of 1 or more counts as new.
	 */
	public static String keyServicesVersion = "ver_xml_services";
	public static String keyCidVersion = "ver_xml_cid";
	public static String keyUssdVersion = "ver_xml_ussdcharge";
	public static String keyBankVersion = "ver_xml_bank";

	/**
	 * Matched exactly, case included, against each remote entry's xmlName. An entry whose name
	 * matches none of these is parsed but never offered.
	 */
	public static String typeServices = "services";
	public static String typeCid = "cid";
	public static String typeUssdCharge = "ussdcharge";
	public static String typeBank = "bank";

	private static String dataUrl = "https://update.example/Links/Android_ShopData.xml";

	/**
	 * Static, so a new instance can interrupt a fetch thread that an earlier instance started.
	 */
	static Thread updateThread = null;

	static ProgressDialog progressDialog = null;

	/**
	 * Message 0 comes from the fetch thread when it ends. Dismissing goes through this handler
	 * instead of happening on that background thread, and it closes whichever dialog the static
	 * field held last.
	 */
	static Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 0:
					progressDialog.dismiss();
					break;
			}
		}
	};

	Thread applyThread;

	ArrayList<ServiceEntry> entries = new ArrayList<ServiceEntry>();

	/**
	 * Volatile, so the spin in checkForUpdates sees the write made by the fetch thread.
	 */
	volatile boolean waiting = true;

	Handler listener = null;

	boolean hasUpdates = false;

	/**
	 * Kept in step with updateIndexes: position k names the type, and updateIndexes at k is that
	 * entry's index in entries. For example, if only the bank file at entries index 3 is newer,
	 * the lists hold "bank" and 3.
	 */
	ArrayList<String> updateTypes = new ArrayList<String>();

	ArrayList<Integer> updateIndexes = new ArrayList<Integer>();

	Context context;

	Activity activity;

	AppDatabase dbHelper;

	SharedPreferences prefs;

	public ServiceUpdater(Context context)
	{
		this.context = context;
		// The cast means the context passed in must be an Activity, or construction throws
		// ClassCastException.
		this.activity = (Activity) context;
		dbHelper = new AppDatabase(context);
		prefs = activity.getSharedPreferences("eways_pref", Context.MODE_PRIVATE);
		startFetch();
	}

	private void startFetch()
	{
		// The static reference is cleared before the interrupt. Interrupt only requests a stop, so
		// the older thread may still finish and send its own dismiss message.
		Thread tmpThread = updateThread;
		updateThread = null;
		if (tmpThread != null)
		{
			tmpThread.interrupt();
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("wait..");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
		updateThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// An IOException is swallowed, which leaves entries empty or partly filled.
					// The dismiss message and the cleared flag follow either way, so
					// checkForUpdates still goes on to compare.
					fetchXml();
				}
				catch (IOException e)
				{
				}
				progressHandler.sendEmptyMessage(0);
				waiting = false;
			}
		});
		updateThread.start();
	}

	private void fetchXml() throws IOException
	{
		AppConnection connection = new AppConnection(context);
		// With no connection nothing is parsed, entries stays empty and the listener later
		// receives 0.
		if (connection.isConnected())
		{
			InputStream xmlInputStream = AppNetwork.getInputStream(dataUrl);
			parseXml(xmlInputStream);
		}
	}

	private void parseXml(InputStream xmlInputStream)
	{
		ArrayList<String[]> section;
		// Each update element under root becomes one section of field name/value pairs limited to
		// these three fields.
		XmlParser xmlParser = new XmlParser("root", "update", new String[] { "xmlName", "versionCode", "uri" });
		xmlParser.parse(xmlInputStream);
		for (int i = 0; i < xmlParser.getSectionCount(); i++)
		{
			section = xmlParser.getSection(i);
			ServiceEntry entry = new ServiceEntry();
			for (int j = 0; j < section.size(); j++)
			{
				// Field names are matched ignoring case and values are trimmed, so a versionCode
				// of " 7 " gives 7. A field that is absent keeps the entry's default: null name or
				// uri, or version 0.
				if (section.get(j)[0].equalsIgnoreCase("xmlName"))
				{
					entry.setName(section.get(j)[1].trim());
				}
				if (section.get(j)[0].equalsIgnoreCase("versionCode"))
				{
					entry.setVersion(Integer.valueOf(section.get(j)[1].trim()));
				}
				if (section.get(j)[0].equalsIgnoreCase("uri"))
				{
					entry.setUri(section.get(j)[1].trim());
				}
			}
			entries.add(entry);
		}
	}

	/**
	 * The listener is stored before waiting so that compareVersions and the apply thread can
	 * report through it.
	 */
	public void checkForUpdates(Handler listener)
	{
		this.listener = listener;
		// Busy-wait until the data list has been loaded
		while (waiting);
		compareVersions();
	}

	public void compareVersions()
	{
		for (int i = 0; i < entries.size(); i++)
		{
			if (entries.get(i).getName().equals(typeServices))
			{
				// Only a strictly greater remote version counts. Remote 5 against stored 4 is
				// queued; remote 5 against stored 5 is skipped.
				if (entries.get(i).getVersion() > prefs.getInt(keyServicesVersion, 0))
				{
					updateTypes.add(typeServices);
					updateIndexes.add(i);
					hasUpdates = true;
				}
			}
			else if (entries.get(i).getName().equals(typeCid))
			{
				if (entries.get(i).getVersion() > prefs.getInt(keyCidVersion, 0))
				{
					updateTypes.add(typeCid);
					updateIndexes.add(i);
					hasUpdates = true;
				}
			}
			else if (entries.get(i).getName().equals(typeUssdCharge))
			{
				if (entries.get(i).getVersion() > prefs.getInt(keyUssdVersion, 0))
				{
					updateTypes.add(typeUssdCharge);
					updateIndexes.add(i);
					hasUpdates = true;
				}
			}
			else if (entries.get(i).getName().equals(typeBank))
			{
				if (entries.get(i).getVersion() > prefs.getInt(keyBankVersion, 0))
				{
					updateTypes.add(typeBank);
					updateIndexes.add(i);
					hasUpdates = true;
				}
			}
		}
		// The listener hears 0 here only when nothing is newer. With updates it hears later from
		// the apply thread, and hears nothing if the user answers no.
		if (hasUpdates)
		{
			showUpdateDialog();
		}
		else
		{
			if (listener != null)
			{
				listener.sendEmptyMessage(0);
			}
		}
	}

	private void showUpdateDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.update_services_msg).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				// Downloads and imports run on their own thread, off the thread that handled the
				// click.
				applyThread = new Thread(new Runnable()
				{
					public void run()
					{
						boolean error = false;
						// Each queued type is handled on its own, so one failure does not stop the
						// rest.
						for (int i = 0; i < updateIndexes.size(); i++)
						{
							String uri = entries.get(updateIndexes.get(i)).getUri();
							try
							{
								InputStream xmlStream = AppNetwork.getInputStream(uri);
								// a file that can't be fetched leaves the table as it is
								if (xmlStream == null) throw new IOException("no answer from " + uri);
								// Clearing and importing share one transaction, so a failed import
								// is undone instead of leaving an empty or half-filled table.
								dbHelper.beginTransaction();
								// The new version is only written to preferences after the
								// database commit. A failure therefore keeps the old version, and
								// the same file is offered again on the next check.
								SharedPreferences.Editor editor = prefs.edit();
								if (updateTypes.get(i).equals(typeServices))
								{
									ServiceItem.clearTable(dbHelper);
									ServiceItem.importServices(dbHelper, xmlStream);
									editor.putInt(keyServicesVersion, entries.get(updateIndexes.get(i)).getVersion());
								}
								else if (updateTypes.get(i).equals(typeCid))
								{
									CidRecord.clearTable(dbHelper);
									CidRecord.importFromStream(dbHelper, xmlStream);
									editor.putInt(keyCidVersion, entries.get(updateIndexes.get(i)).getVersion());
								}
								else if (updateTypes.get(i).equals(typeUssdCharge))
								{
									UssdCharge.clearTable(dbHelper);
									UssdCharge.importUssds(dbHelper, xmlStream);
									editor.putInt(keyUssdVersion, entries.get(updateIndexes.get(i)).getVersion());
								}
								else if (updateTypes.get(i).equals(typeBank))
								{
									Bank.clearTable(dbHelper);
									Bank.importFromXml(dbHelper, xmlStream);
									editor.putInt(keyBankVersion, entries.get(updateIndexes.get(i)).getVersion());
								}
								dbHelper.commitTransaction();
								editor.commit();
							}
							catch (Exception e)
							{
								// the half-done import is rolled back, which also frees the database
								dbHelper.cancelTransaction();
								error = true;
							}
						}
						// Without a listener the work still happens, but no result is reported.
						if (listener == null)
						{
							return;
						}
						// A single failed type yields 2, even when the others succeeded.
						if (error)
						{
							listener.sendEmptyMessage(2);
						}
						else
						{
							listener.sendEmptyMessage(1);
						}
					}
				});
				applyThread.start();
			}

		}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Declining stores nothing, so the same updates are offered again next time, and
				// the listener gets no message.
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * One section of the remote list. Its fields stay at their defaults when the XML leaves them
	 * out.
	 */
	private class ServiceEntry
	{
		String name;

		int version;

		String uri;

		public String getName()
		{
			return name;
		}

		public int getVersion()
		{
			return version;
		}

		public String getUri()
		{
			return uri;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setVersion(int version)
		{
			this.version = version;
		}

		public void setUri(String uri)
		{
			this.uri = uri;
		}

	}
}
