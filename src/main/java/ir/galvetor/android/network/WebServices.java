/*
 * Calls one SOAP 1.1 operation through ksoap2: key/value pairs collected in listParams become the
 * properties of a request built from the namespace and method name, and the request is posted to
 * URL. Three entry points return the response as a SoapObject, a SoapFault or the first property's
 * string. The static offline_service_method switch skips the network call entirely, and the static
 * offlineState records whether the last call, from any instance, failed or was skipped.
 */
package ir.galvetor.android.network;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServices {
	/**
	 * When true, every result method sends nothing and returns null, or "" for resultSTR.
	 */
	public static boolean offline_service_method = false;
	public static boolean offlineState = false;

	private String URL = "http://192.168.1.175/zoragh/backend/api/webservice/ws/1";
	private String NAMESPACE = "urn:ApiControllerwsdl";
	private String METHOD_NAME = "";
	private String SOAP_ACTION = "";

	public ArrayList<Params> listParams = new ArrayList<>();
	public Params params = new Params();
	private SoapObject request;

	public WebServices() {
		// constructor
	}

	public WebServices(String URL, String NAMESPACE, String METHOD_NAME) {
		setURL(URL);
		setNAMESPACE(NAMESPACE);
		setMETHOD_NAME(METHOD_NAME);
		// Stored but never read; getSOAP_ACTION rebuilds the value, so later setter calls still
		// take effect.
		SOAP_ACTION = getNAMESPACE() + "/" + getMETHOD_NAME();
		request = new SoapObject(getNAMESPACE(), getMETHOD_NAME());
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public void setNAMESPACE(String NAMESPACE) {
		this.NAMESPACE = NAMESPACE;
	}

	public void setMETHOD_NAME(String METHOD_NAME) {
		this.METHOD_NAME = METHOD_NAME;
	}

	public String getURL() {
		return this.URL;
	}

	public String getNAMESPACE() {
		return this.NAMESPACE;
	}

	public String getMETHOD_NAME() {
		return this.METHOD_NAME;
	}

	public String getSOAP_ACTION() {
		// For namespace "urn:ApiControllerwsdl" and method "Login" this gives
		// "urn:ApiControllerwsdl/Login".
		return getNAMESPACE() + "/" + getMETHOD_NAME();
	}

	public class Params {
		public String key;
		public String value;

		public Params() {
			// constructor
		}

		public Params(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * The list is never cleared and duplicate keys are kept, so every result call resends all
	 * pairs added so far.
	 */
	public void addParamToParamList(String key, String value) {
		this.listParams.add(new Params(key, value));
	}

	/**
	 * Rebuilds the request from scratch on each call, so earlier calls leave no properties behind.
	 */
	public SoapObject result() {
		request = new SoapObject(getNAMESPACE(), getMETHOD_NAME());
		for (int i = 0; i < listParams.size(); i++) {
			Params params = listParams.get(i);
			request.addProperty(params.key, params.value);
		}

		return webservice();
	}

	private SoapObject webservice() {

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		SoapObject response = null;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

		androidHttpTransport.debug = true;

		try {
			if (!offline_service_method) {
				androidHttpTransport.call(getSOAP_ACTION(), envelope);
				// fails early when the body carries no property
				((SoapObject) envelope.bodyIn).getProperty(0).toString();
				response = (SoapObject) envelope.getResponse();
				offlineState = false;
			} else {
				offlineState = true;
				response = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			offlineState = true;
		}

		return response;
	}

	/**
	 * Returns the server's fault, or null when the body is a normal response, the call is skipped,
	 * or a non-fault error occurs.
	 */
	public SoapFault resultSoapFault() {
		request = new SoapObject(getNAMESPACE(), getMETHOD_NAME());
		for (int i = 0; i < listParams.size(); i++) {
			Params params = listParams.get(i);
			request.addProperty(params.key, params.value);
		}

		return webserviceSoapFault();
	}

	private SoapFault webserviceSoapFault() {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;// soap web-service
		envelope.setOutputSoapObject(request);

		SoapFault response = null;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

		androidHttpTransport.debug = true;

		try {
			if (!offline_service_method) {
				androidHttpTransport.call(getSOAP_ACTION(), envelope);
				response = envelope.bodyIn instanceof SoapFault ? (SoapFault) envelope.bodyIn : null;
				offlineState = false;
			} else {
				offlineState = true;
				response = null;
			}
		} catch (SoapFault fault) {
			response = fault;
			offlineState = false;
		} catch (Exception e) {
			e.printStackTrace();
			offlineState = true;
		}

		return response;
	}

	/**
	 * Returns the first response property as text, or "" when skipped or on any error.
	 */
	public String resultSTR() {
		request = new SoapObject(getNAMESPACE(), getMETHOD_NAME());
		for (int i = 0; i < listParams.size(); i++) {
			Params params = listParams.get(i);
			request.addProperty(params.key, params.value);
		}

		return webserviceSTR();
	}

	private String webserviceSTR() {

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		String res = "";
		envelope.setOutputSoapObject(request);
		SoapObject response = null;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

		androidHttpTransport.debug = true;

		try {
			if (!offline_service_method) {
				androidHttpTransport.call(getSOAP_ACTION(), envelope);
				response = (SoapObject) envelope.bodyIn;
				res = response.getProperty(0).toString();
				offlineState = false;
			} else {
				offlineState = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			offlineState = true;
		}

		return res;
	}

}
