/*
 * Checks whether a newer build of this app is published and, if the user agrees, downloads the
 * package to external storage, verifies its MD5 against the published value and opens the system
 * installer. The constructor records the installed package details in static fields and starts a
 * thread that reads a remote XML description (version code, download location, checksum) and
 * copies it into minVersion, expectedMd5 and downloadUrl. checkForUpdate must follow; it spins on
 * loading, and compareVersion then reads the installed version on another thread. An older install
 * posts to updateHandler, which shows the confirmation dialog, and sends 1 to resultHandler;
 * otherwise it sends 0, and an exception sends 2. UpdateDownloadTask downloads on a worker thread
 * and verifies afterwards.
 */
package ir.galvetor.android.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ir.galvetor.android.R;
import ir.galvetor.android.network.AppConnection;
import ir.galvetor.android.network.AppNetwork;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("HandlerLeak")
public class UpdateChecker
{

	private static long timestamp = 0;

	private static String versionName = "";

	private static int versionCode = 0;

	private static String packageName = "";

	private static String appName = "Apporteghal";

	private static boolean ready = false;

	private static String installedPath = "";

	private static String installedMd5 = "";

	private static String downloadUrl = "";

	/**
	 * Taken from the remote versionCode. Only an installed version code strictly lower than this
	 * starts an update: installed 11 against 12 does, while 12 against 12 does not.
	 */
	private static int minVersion = 0;

	/**
	 * Compared, ignoring case, with the digest of the downloaded file.
	 */
	private static String expectedMd5 = "";

	private static String authSeed = "ACME::ExampleCompany";

	private static String updateUrl = "https://update.example/Links/Android_Shop.xml";

	/**
	 * Built once when the class loads and shared by every instance; the download always lands at
	 * apkPath inside it.
	 */
	private static final String storageDir = Environment.getExternalStorageDirectory().getPath() + "/.ewaysshop/";

	private static final String apkPath = storageDir + "update.apk";

	static Thread updateThread = null;

	static ProgressDialog progressDialog = null;

	/**
	 * Message 0 from the check thread dismisses the spinner here rather than on that background
	 * thread.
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

	Context context = null;

	Activity activity = null;

	Thread checkThread;

	private PackageInfo localPackageInfo = null;

	Handler resultHandler = null;

	/**
	 * Volatile, so the spin in checkForUpdate sees the write made by the loading thread.
	 */
	volatile boolean loading = true;

	UpdateInfo updateInfo = new UpdateInfo();

	public UpdateChecker(Context context)
	{
		// With a null context nothing is recorded and no check is started.
		if (context != null)
		{
			this.context = context;
			activity = (Activity) context;
			try
			{
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				UpdateChecker.setTimestamp(0);
				UpdateChecker.setPackageName(packageInfo.packageName);
				UpdateChecker.setVersionName(packageInfo.versionName);
				UpdateChecker.setVersionCode(packageInfo.versionCode);
				// The argument is not read; the method hashes the file at the static
				// installedPath, and only if it is a regular file.
				UpdateChecker.loadInstalledMd5(installedMd5);

				Log.v("info", new StringBuilder(String.valueOf(packageInfo.packageName)).append("  :  ")
						.append(packageInfo.versionName).append("  :  ").append(packageInfo.versionCode).append("  :  ")
						.append(UpdateChecker.getInstalledMd5()).toString());

			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			// Sits outside the try, so the remote check starts even when the package lookup fails.
			startUpdateCheck();
		}
	}

	public static void setMinVersion(int version)
	{
		minVersion = version;
	}

	public static void setTimestamp(long timestamp)
	{
		UpdateChecker.timestamp = timestamp;
	}

	public static void setVersionName(String versionName)
	{
		UpdateChecker.versionName = versionName;
	}

	public static void setVersionCode(int versionCode)
	{
		UpdateChecker.versionCode = versionCode;
	}

	public static void setPackageName(String packageName)
	{
		UpdateChecker.packageName = packageName;
	}

	public static String getInstalledMd5()
	{
		return installedMd5;
	}

	public static void loadInstalledMd5(String installedMd5)
	{
		File apkFile = new File(installedPath);
		if (apkFile != null && apkFile.isFile())
		{
			UpdateChecker.installedMd5 = Md5Utils.computeMd5(apkFile);
		}
	}

	public static void setDownloadUrl(String downloadUrl)
	{
		UpdateChecker.downloadUrl = downloadUrl;
	}

	public static void setExpectedMd5(String expectedMd5)
	{
		UpdateChecker.expectedMd5 = expectedMd5;
	}

	private void startUpdateCheck()
	{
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
					// The copies below run only when loading returns normally. When offline,
					// nothing is parsed and updateInfo's defaults are copied, so minVersion
					// becomes 0 and no installed version counts as older.
					loadUpdateXml(context);
					setMinVersion(updateInfo.versionCode);
					setExpectedMd5(updateInfo.md5);
					setDownloadUrl(updateInfo.uri);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				progressHandler.sendEmptyMessage(0);
				loading = false;
			}
		});
		updateThread.start();

	}

	private void loadUpdateXml(Context context) throws IOException
	{
		AppConnection connection = new AppConnection(context);
		if (connection.isConnected())
		{
			InputStream xmlInputStream = AppNetwork.getInputStream(updateUrl);
			parseUpdateXml(xmlInputStream);
		}
	}

	private void parseUpdateXml(InputStream xmlInputStream)
	{
		ArrayList<String[]> section;
		// With several update sections, each later section overwrites earlier values, so the last
		// one wins for each field.
		XmlParser xmlParser = new XmlParser("root", "update", new String[] { "versionCode", "uri", "md5" });
		xmlParser.parse(xmlInputStream);
		for (int i = 0; i < xmlParser.getSectionCount(); i++)
		{
			section = xmlParser.getSection(i);
			for (int j = 0; j < section.size(); j++)
			{
				if (section.get(j)[0].equalsIgnoreCase("versionCode"))
				{
					updateInfo.versionCode = Integer.valueOf(section.get(j)[1].trim());
				}
				if (section.get(j)[0].equalsIgnoreCase("uri"))
				{
					updateInfo.uri = section.get(j)[1].trim();
				}
				if (section.get(j)[0].equalsIgnoreCase("md5"))
				{
					updateInfo.md5 = section.get(j)[1].trim();
				}
			}
		}
	}

	public void checkForUpdate(Handler resultHandler)
	{
		// The handler is stored before waiting so that the check thread and the download task can
		// report through it.
		this.resultHandler = resultHandler;
		// Busy-wait until the update info has been loaded
		while (loading);
		compareVersion();
	}

	public void compareVersion()
	{
		checkThread = new Thread(new Runnable()
		{
			public void run()
			{
				File storageDirectory = new File(storageDir);
				// The directory is created before any comparison so that a later download has
				// somewhere to write.
				if (!storageDirectory.exists())
				{
					storageDirectory.mkdirs();
				}
				PackageManager packageManager = context.getPackageManager();
				try
				{
					String packageName = context.getPackageName();
					localPackageInfo = packageManager.getPackageInfo(packageName, 0);
				}
				catch (PackageManager.NameNotFoundException e1)
				{
				}
				try
				{
					// If the package lookup failed, localPackageInfo is null, and the
					// NullPointerException here is caught below and reported as 2.
					if (localPackageInfo.versionCode < minVersion)
					{
						Log.d("trainerIMEI-VersionCode", "Using version " + localPackageInfo.versionCode
								+ ", suggest update!");
						// The dialog must be shown from the handler's thread, so it is posted.
						// resultHandler gets 1 at once, before the user answers.
						updateHandler.sendEmptyMessage(0);
						if (resultHandler != null)
						{
							resultHandler.sendEmptyMessage(1);
						}
					}
					else
					{
						if (resultHandler != null)
						{
							resultHandler.sendEmptyMessage(0);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (resultHandler != null)
					{
						resultHandler.sendEmptyMessage(2);
					}
				}
			}
		});
		checkThread.start();
	}

	private void openApkInstaller()
	{
		// Points at the downloaded file by a file URI; request code 99 is what the activity
		// receives back in its result callback.
		Intent promptInstall = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + apkPath),
				"application/vnd.android.package-archive");
		activity.startActivityForResult(promptInstall, 99);
	}

	/**
	 * Built with the looper of the thread that constructs this object, so showUpdateDialog runs
	 * there. Only 0 has an effect; other codes, such as the 1 sent on a checksum mismatch, are
	 * ignored.
	 */
	Handler updateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 0:
					showUpdateDialog();
					break;
			}
		}
	};

	private void showUpdateDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.update_self_msg).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				// AsyncTask runs onPreExecute and onPostExecute on the UI thread and
				// doInBackground on a worker thread.
				new UpdateDownloadTask().execute();
			}
		}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	class UpdateInfo
	{
		public int versionCode;

		public String uri;

		public String md5;

		public UpdateInfo()
		{
		}
	}

	private class UpdateDownloadTask extends AsyncTask<Void, Void, Void>
	{
		private final LoadingDialog progress = new LoadingDialog(context);

		void prepare()
		{
		}

		@Override
		protected void onPreExecute()
		{
			progress.setMessage(context.getText(R.string.retrieving_update).toString());
			progress.show();
			super.onPreExecute();
			prepare();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				if (downloadUrl == null)
				{
					prepare();
				}
				// An earlier download is removed before the new one is written to the same path.
				File file = new File(apkPath);
				if (file.exists())
				{
					file.delete();
				}
				FileOutputStream f = new FileOutputStream(apkPath);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(downloadUrl);
				HttpResponse response = client.execute(get);
				// A null response gets one retry. A second null makes failDownload throw
				// TimeoutException, which the catch below absorbs.
				if (response == null)
				{
					Log.d("trainerIMEI", "Problem in network... retry...");
					response = client.execute(get);
					if (response == null)
					{
						Log.d("trainerIMEI", "Major network exception... Exiting!");
						failDownload();
					}
				}
				int resp = response.getStatusLine().getStatusCode();
				// Only 401 stops the copy. Any other status writes its body to the file, where the
				// checksum comparison afterwards decides.
				if (resp == HttpURLConnection.HTTP_UNAUTHORIZED)
				{
					failDownload();
				}
				InputStream in = response.getEntity().getContent();
				byte[] buffer = new byte[8096];
				int readBytes = in.read(buffer, 0, 8096);
				// Copies in blocks of up to 8096 bytes until read returns -1 at the end of the
				// stream.
				while (readBytes != -1)
				{
					f.write(buffer, 0, readBytes);
					readBytes = in.read(buffer, 0, 8096);
				}
				Log.d("trainerIMEI", "Download done!");
				f.flush();
				f.close();
				in.close();
			}
			catch (Exception e)
			{
				// Any exception ends the download quietly, but onPostExecute still runs and the
				// checksum decides what happens.
				e.printStackTrace();
			}
			return null;
		}

		private void failDownload() throws TimeoutException
		{
			throw new TimeoutException();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			progress.dismiss();
			super.onPostExecute(result);
			// With no expected checksum, neither verification nor the installer happens.
			if (expectedMd5 != null)
			{
				try
				{
					File file = new File(apkPath);
					// The file is hashed again, and only an exact match (ignoring case) opens the
					// installer. A mismatch shows a toast and sends 2 to resultHandler.
					if (!expectedMd5.equalsIgnoreCase(Md5Utils.computeMd5(file)))
					{
						Log.d("trainerIMEI", expectedMd5 + " VS " + Md5Utils.computeMd5(file));
						updateHandler.sendEmptyMessage(1);
						throw new Exception(expectedMd5 + " VS " + Md5Utils.computeMd5(file));
					}
					else
					{
						openApkInstaller();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(context, context.getString(R.string.md5_auto_update_error), Toast.LENGTH_LONG)
							.show();
					progress.dismiss();
					if (resultHandler != null)
					{
						resultHandler.sendEmptyMessage(2);
					}
					super.onPostExecute(result);
				}
			}
		}
	}

	public static class Md5Utils
	{
		/**
		 * One digest shared by all calls and created on first use; digest() resets it for the next
		 * file.
		 */
		private static MessageDigest digest;

		public static String computeMd5(File file)
		{
			if (digest == null)
			{
				try
				{
					digest = MessageDigest.getInstance("MD5");
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}
			}
			String result = null;
			byte[] buffer = new byte[1024];
			int read = 0;
			try
			{
				InputStream is = new FileInputStream(file);
				while ((read = is.read(buffer)) > 0)
				{
					digest.update(buffer, 0, read);
				}
				is.close();
				byte[] md5sum = digest.digest();
				// The signum of 1 keeps the value positive, and toString(16) drops leading zeros.
				// A digest whose first byte is 0x0a gives 31 characters instead of 32.
				BigInteger bigInt = new BigInteger(1, md5sum);
				result = bigInt.toString(16);
				// Fill to 32 chars
			}
			catch (Exception e)
			{
			}
			// Pads on the left to 32 characters: a 31-character result runs the loop once (i from
			// 1 while i < 2) and gains one zero, while a 32-character result gains none.
			if (result.length() != 33)
			{
				String temp = "";
				for (int i = 1; i < 33 - result.length(); i++)
				{
					temp = temp.concat("0");
				}
				return temp.concat(result);
			}
			else
			{
				return result;
			}
		}
	}

}
