// Stands in for ksoap2's SoapEnvelope (no registry serves ksoap2): the SOAP version and the body read back.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	public int version;
	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
