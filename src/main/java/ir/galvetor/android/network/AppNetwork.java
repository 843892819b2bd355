/*
 * Provides several independent ways to fetch HTTP content: plain HttpURLConnection downloads to a
 * local file, a background AsyncTask copy that reports a percentage, hand-off to the system
 * DownloadManager, Apache HttpClient GET helpers, and a form-encoded POST. Timeout, network type
 * and roaming settings live in the static NetworkConfigs class, so every instance reads and writes
 * the same values. The URL and local path are per-instance and must be set, through the
 * constructor or setters, before downloadFile, OpenHttpConnection or systemDownloadFile run. The
 * HttpClient helpers turn off automatic redirects and follow at most one Location header
 * themselves.
 */
package ir.galvetor.android.network;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AppNetwork{
	/**
	 * Set by systemDownloadFile; downloadReference holds the id its enqueue call returns.
	 */
	DownloadManager downloadManager;
	private String URL;
	private String fullPath;
	long downloadReference;

	public AppNetwork() {

	}

	/**
	 * The first three arguments overwrite static NetworkConfigs fields, so building a second
	 * instance changes the settings seen by the first.
	 */
	public AppNetwork(int timeOut, String networkType,
			boolean allowedOverRoaming, String URL, String LocalPath) {
		NetworkConfigs.networkType = networkType;
		NetworkConfigs.allowedOverRoaming = allowedOverRoaming;
		NetworkConfigs.TimeOut = timeOut;
		this.URL = URL;
		this.fullPath = LocalPath;
	}

	public int getTimeOut() {
		return NetworkConfigs.TimeOut;
	}

	public String getNetworkType() {
		return NetworkConfigs.networkType;
	}

	public boolean getAllowedOverRoaming() {
		return NetworkConfigs.allowedOverRoaming;
	}

	public String getURL() {
		return this.URL;
	}

	public String getLocalPath() {
		return this.fullPath;
	}

	public void setTimeOut(int TimeOut) {
		NetworkConfigs.TimeOut = TimeOut;
	}

	public void setNetworkType(String networkType) {
		NetworkConfigs.networkType = networkType;
	}

	public void setAllowedOverRoaming(boolean allowedOverRoaming) {
		NetworkConfigs.allowedOverRoaming = allowedOverRoaming;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	// global configs static class
	public static class NetworkConfigs {
		public static final String verStr = "1.0.0";
		/**
		 * In milliseconds; used as the read timeout in OpenHttpConnection and as the connect and
		 * socket timeouts of the HttpClient helpers.
		 */
		public static int TimeOut = 60000;
		public static String LOGIN_USER_NAME = "usernameLogin";
		public static String TERMINAL_INFO = Build.MODEL + "(" + Build.PRODUCT
				+ ")" + ";v" + Build.VERSION.RELEASE + ";"
				+ System.getProperty("os.arch");
		// Network types
		public static String networkType = "NETWORK_WIFI";
		public static boolean allowedOverRoaming = false;
	}

	/**
	 * Every failure, including a thrown exception from either step, is swallowed, so the caller
	 * gets no sign of success or failure.
	 */
	public void downloadFile() {

		try {

			InputStream input = OpenHttpConnection();

			// This makes its own GET request for the same URL, so the stream from the previous
			// line is only closed, never read.
			saveFileToPath();
			input.close();

		} catch (Exception e) {

		}

	}

	void saveFileToPath() {

		int BUFFER_SIZE = 1024;

		String strPath = this.getURL();

		String fileName = strPath.substring(strPath.lastIndexOf("/") + 1);

		// Runs outside the try, so a local path with no '/' gives lastIndexOf -1 and substring
		// throws to the caller.
		String localPath = this.getLocalPath().substring(0,
				this.getLocalPath().lastIndexOf("/"));

		try {

			URL url = new URL(strPath);

			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();

			connection.setRequestMethod("GET");

			connection.setDoOutput(false);

			connection.connect();

			FileOutputStream fileOutputStream = new FileOutputStream(new File(
					localPath, fileName));

			InputStream inputStream = connection.getInputStream();

			byte[] buffer = new byte[BUFFER_SIZE];

			int byteRead = -1;

			// Stops on a read of zero or fewer bytes, i.e. at end of stream (-1).
			while ((byteRead = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, byteRead);
			}

			fileOutputStream.close();

		} catch (Exception e) {
			Log.d("Downloader", e.getMessage());
		}

	}

	/**
	 * Returns the response body only for HTTP 200; any other status, or an exception after the
	 * connection is opened, yields null. A malformed URL still throws, because URL creation sits
	 * outside the try.
	 */
	public InputStream OpenHttpConnection() throws IOException {

		InputStream in = null;

		int response = -1;

		URL url = new URL(getURL());

		URLConnection conn = url.openConnection();

		try {

			HttpURLConnection httpConn = (HttpURLConnection) conn;

			// Only the read timeout is applied to this connection; the HttpConnectionParams below
			// are set on a separate parameters object.
			httpConn.setReadTimeout(getTimeOut());

			BasicHttpParams httpParameters = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParameters,
					NetworkConfigs.TimeOut);

			HttpConnectionParams.setSoTimeout(httpParameters,
					NetworkConfigs.TimeOut);

			httpConn.setRequestMethod("GET");
			httpConn.connect();

			response = httpConn.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}

		} catch (Exception ex) {

		}
		return in;
	}

	@SuppressLint("NewApi")
	public void systemDownloadFile(Context context, String fileName) {
		IntentFilter filter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		Uri downloadUri = Uri.parse(getURL());
		DownloadManager.Request request = new DownloadManager.Request(
				downloadUri);

		// Wi-Fi is the default set just below, and later matching branches overwrite it.
		if (NetworkConfigs.networkType.equalsIgnoreCase("NETWORK_WIFI")) {

		}

		// Wi-Fi only, which stays in force for any network type other than "NETWORK_MOBILE" or
		// "BOTH".
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		if (NetworkConfigs.networkType.equalsIgnoreCase("NETWORK_MOBILE")) {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE);
		}

		if (NetworkConfigs.networkType
				.equalsIgnoreCase("BOTH")) {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
					| DownloadManager.Request.NETWORK_WIFI);
		}

		request.setAllowedOverRoaming(NetworkConfigs.allowedOverRoaming);

		// The local path is treated as a subdirectory of the app's external files directory, not
		// as an absolute path.
		request.setDestinationInExternalFilesDir(context, this.getLocalPath(),
				fileName);

		downloadReference = downloadManager.enqueue(request);
	}

	/**
	 * Returns at once; poll softDownloaderPercentDownload for progress. Only the URL passed to
	 * execute is downloaded.
	 */
	public void softDownloader(String fromURL, String toPath, String fileName) {
		new DownloadFileFromURL(fromURL, toPath, fileName).execute(fromURL);
	}

	/**
	 * volatile because the background task writes it and other threads read it; it is never reset
	 * between downloads.
	 */
	volatile int percentDownloaded = 0;

	public int softDownloaderPercentDownload() {
		return percentDownloaded;
	}

	/**
	 * Background Async Task to download file
	 * */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		String fromURL;
		String toPath;
		String fileName;

		public DownloadFileFromURL(String fromURL, String toPath, String fileName) {

			this.fromURL = fromURL;
			this.toPath = toPath;
			this.fileName = fileName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// getting file length
				int fileLength = connection.getContentLength();

				// input stream to read file - with 8k buffer
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				// Output stream to write file
				OutputStream output = new FileOutputStream(this.toPath
						+ this.fileName);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;

					// writing data to file; without a length the percentage stays unknown
					if (fileLength > 0)
						percentDownloaded = (int) ((total * 100) / fileLength);
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String file_url) {

		}

	}

	@SuppressLint("NewApi")
	private static void checkStrictMode() {

		// permitAll lifts StrictMode limits on the current thread, including network access from
		// the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();

			StrictMode.setThreadPolicy(policy);
		}

	}

	// feches an inputstream from a url and returns it
	public static InputStream getInputStream(String url) {
		InputStream inputStream = null;
		try {
			URL mURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
			inputStream = conn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * Returns null on any failure. When either credential is given, it is registered for the URL's
	 * host and port, and a port of -1 (none in the URL) matches any port in AuthScope.
	 */
	public HttpResponse getHttpResponse(String url, String usr, String pwd,
			Context mctx) {
		HttpResponse response = null;
		try {

			HttpParams httpParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParams,
					NetworkConfigs.TimeOut);
			HttpConnectionParams.setSoTimeout(httpParams,
					NetworkConfigs.TimeOut);

			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);

			// disable redirect
			httpclient.setRedirectHandler(new RedirectHandler() {
				@Override
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					// Returning false stops the client from following redirects, so the Location
					// check below sees the raw redirect response.
					return false;
				}

				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					return null;
				}
			});

			HttpGet httpget = new HttpGet(url);
			if (usr != null || pwd != null) {
				URL mURL = new URL(url);
				httpclient.getCredentialsProvider().setCredentials(
						new AuthScope(mURL.getHost(), mURL.getPort()),
						new UsernamePasswordCredentials(usr, pwd));
			}

			response = httpclient.execute(httpget);

			// check for Moved Permanently
			Header[] tmp = response.getHeaders("Location");

			// Any response carrying a Location header is re-requested once at that address; a
			// second redirect is returned as is.
			if (tmp.length > 0) {
				String newURL = tmp[0].getValue();
				httpget = null;
				httpget = new HttpGet(newURL);

				// the credentials go only to the host they were given for
				if ((usr != null || pwd != null)
						&& new URL(newURL).getHost().equalsIgnoreCase(new URL(url).getHost())) {
					URL mURL = new URL(newURL);
					httpclient.getCredentialsProvider().setCredentials(
							new AuthScope(mURL.getHost(), mURL.getPort()),
							new UsernamePasswordCredentials(usr, pwd));
				}

				response = null;
				response = httpclient.execute(httpget);
			}

		} catch (Exception e) {
			response = null;
		}
		return response;
	}

	/**
	 * Returns a client with the shared timeouts, automatic redirects off and optional credentials
	 * scoped to the URL's host; it is null if setup throws, for example on a malformed URL with
	 * credentials. Pass it to fetch.
	 */
	public DefaultHttpClient createHttpClient(String url, String usr, String pwd) {

		DefaultHttpClient httpclient = null;

		try {

			HttpParams httpParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParams,
					NetworkConfigs.TimeOut);
			HttpConnectionParams.setSoTimeout(httpParams,
					NetworkConfigs.TimeOut);

			httpclient = new DefaultHttpClient(httpParams);

			// disable redirect
			httpclient.setRedirectHandler(new RedirectHandler() {
				@Override
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					return false;
				}

				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					return null;
				}
			});

			if (usr != null || pwd != null) {
				URL mURL = new URL(url);
				httpclient.getCredentialsProvider().setCredentials(
						new AuthScope(mURL.getHost(), mURL.getPort()),
						new UsernamePasswordCredentials(usr, pwd));
			}

			httpclient
					.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
						@Override
						public long getKeepAliveDuration(HttpResponse response,
								HttpContext context) {
							// Returns a keep-alive duration of 0 for every response.
							return 0;
						}
					});
			httpclient
					.setReuseStrategy(new ConnectionReuseStrategy() {

						@Override
						public boolean keepAlive(HttpResponse response,
								HttpContext context) {
							// Always reports that the connection may be kept alive, whatever the
							// response says.
							return true;
						}

					});

		} catch (Exception e) {
			httpclient = null;
		}
		return httpclient;
	}

	/**
	 * Credentials come only from the client; a null client raises an exception inside the try, so
	 * the result is null.
	 */
	public HttpResponse fetch(String fetch_file, DefaultHttpClient mHttpClient) {
		HttpResponse response = null;
		try {

			HttpGet httpget = new HttpGet(fetch_file);

			response = mHttpClient.execute(httpget);

			// check for Moved Permanently
			Header[] tmp = response.getHeaders("Location");

			if (tmp.length > 0) {
				String newURL = tmp[0].getValue();
				httpget = null;
				httpget = new HttpGet(newURL);

				response = null;
				response = mHttpClient.execute(httpget);
			}

		} catch (Exception e) {
			response = null;
		}
		return response;

	}

	/**
	 * Sends a single GET with the shared timeouts and no credentials; a redirect response is
	 * returned as is, not followed.
	 */
	public HttpResponse imgWsGet(String url) {
		HttpResponse response = null;
		try {

			HttpParams httpParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParams,
					NetworkConfigs.TimeOut);
			HttpConnectionParams.setSoTimeout(httpParams,
					NetworkConfigs.TimeOut);

			DefaultHttpClient htlc = new DefaultHttpClient(httpParams);

			// disable redirect
			htlc.setRedirectHandler(new RedirectHandler() {
				@Override
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					return false;
				}

				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					return null;
				}
			});

			HttpGet httpget = new HttpGet(url);

			response = htlc.execute(httpget);

		} catch (Exception e) {
			System.out.println("=============================================");
			e.printStackTrace();
			System.out.println("=============================================");
			response = null;
		}

		return response;
	}

	/**
	 * Pairs names and values by index, so ParamValue needs at least ParamName.length entries; a
	 * shorter array throws an exception this method does not catch. Returns the body text, or "0"
	 * when the request fails with a protocol or I/O error.
	 */
	public static String postHttp(String url, String[] ParamName,
			String[] ParamValue) {
		// A default client, so NetworkConfigs.TimeOut does not apply here.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		String dataResult = "0";
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					ParamName.length);

			for (int i = 0; i < ParamName.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(ParamName[i],
						ParamValue[i]));
			}

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			dataResult = EntityUtils.toString(entity);
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		}
		return dataResult;
	}
}
