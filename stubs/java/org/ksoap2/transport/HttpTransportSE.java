// Stands in for ksoap2's HttpTransportSE (no registry serves ksoap2): posts the envelope's request
// as a SOAP 1.1 message over HTTP and reads the answer's Body back into the envelope.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String url;
	/** Set by callers; this stand-in keeps no dumps. */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] request = write((SoapObject) envelope.bodyOut, envelope.dotNet).getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				throw new IOException("HTTP " + code);
			try {
				envelope.bodyIn = read(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		if (envelope.bodyIn instanceof SoapFault)
			throw (SoapFault) envelope.bodyIn;
	}

	private static String write(SoapObject request, boolean dotNet) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
		String tag = dotNet ? request.getName() : "n0:" + request.getName();
		sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(request.getNamespace())).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String name = request.getPropertyName(i);
			Object value = request.getProperty(i);
			sb.append('<').append(name).append('>');
			if (value != null)
				sb.append(escape(value.toString()));
			sb.append("</").append(name).append('>');
		}
		return sb.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Object read(InputStream in) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException("unreadable SOAP answer", e);
		}
		Element body = firstChild(doc.getDocumentElement(), "Body");
		Element content = body == null ? null : firstChild(body, null);
		if (content == null)
			throw new IOException("SOAP answer without a Body element");
		if ("Fault".equals(content.getLocalName()) && ENV.equals(content.getNamespaceURI())) {
			Element code = firstChild(content, "faultcode");
			Element string = firstChild(content, "faultstring");
			return new SoapFault(code == null ? "" : code.getTextContent(),
					string == null ? "" : string.getTextContent());
		}
		return toSoapObject(content);
	}

	/** Elements with child elements become SoapObjects; leaf elements become their text. */
	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) n;
			object.addProperty(child.getLocalName(),
					firstChild(child, null) != null ? toSoapObject(child) : child.getTextContent());
		}
		return object;
	}

	/** The first child element with this local name, or the first child element when name is null. */
	private static Element firstChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}
}
