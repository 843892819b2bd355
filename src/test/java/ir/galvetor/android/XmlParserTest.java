package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;

import ir.galvetor.android.model.XmlParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parser every data import and update check rests on. */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

	private static XmlParser parse(String root, String section, String[] fields, String asset) throws Exception {
		XmlParser parser = new XmlParser(root, section, fields);
		parser.parse(app().getAssets().open(asset));
		return parser;
	}

	@Test
	public void shippedFilesGiveEverySectionWithAllItsFieldsInOrder() throws Exception {
		String[][] formats = {
				{ "cid.xml", "cids", "cid", "29", "id", "oid", "price", "name" },
				{ "ussdcharge.xml", "ussds", "ussd", "5", "ussd_id", "operator_id", "code", "title" },
				{ "services.xml", "services", "service", "9", "id", "operatorid", "creditoperator", "serviceid", "timeout", "code", "description", "price", "name" },
				{ "bank.xml", "banks", "bank", "12", "id", "name" } };
		for (String[] f : formats) {
			String[] fields = Arrays.copyOfRange(f, 4, f.length);
			XmlParser parser = parse(f[1], f[2], fields, f[0]);
			assertEquals(f[0], Integer.parseInt(f[3]), parser.getSectionCount());
			for (int i = 0; i < parser.getSectionCount(); i++) {
				ArrayList<String[]> section = parser.getSection(i);
				for (int j = 0; j < fields.length; j++)
					assertEquals(f[0] + " " + i, fields[j], section.get(j)[0]);
			}
		}
		ArrayList<String[]> cid = parse("cids", "cid", new String[] { "id", "oid", "price", "name" }, "cid.xml").getSection(0);
		assertEquals("1", cid.get(0)[1].trim());
		assertEquals("MTN", cid.get(1)[1].trim());
		assertEquals("Irancell 1000 toman", cid.get(3)[1].trim());
		ArrayList<String[]> service = parse("services", "service", new String[] { "id", "operatorid", "creditoperator", "serviceid", "timeout", "code",
				"description", "price", "name" }, "services.xml").getSection(1);
		assertEquals("", service.get(6)[1].trim());
		assertEquals("*555*4*3#", service.get(5)[1].trim());
	}

	@Test
	public void onlySectionsInsideTheRootCountAndOtherTagsAreSkipped() throws Exception {
		assertEquals(0, parse("cids", "cid", new String[] { "id", "name" }, "bank.xml").getSectionCount());
		assertEquals(0, parse("banks", "cid", new String[] { "id", "name" }, "bank.xml").getSectionCount());

		XmlParser parser = new XmlParser("root", "update", new String[] { "xmlName", "versionCode", "uri" });
		parser.parse(new ByteArrayInputStream(("<data><update><xmlName>early</xmlName><versionCode>9</versionCode><uri>x</uri></update>"
				+ "<root><note>n</note><update><xmlName>\n  cid.xml \n</xmlName><extra>e</extra><versionCode> 3 </versionCode>"
				+ "<uri>http://update.example/Links/cid.xml</uri></update></root></data>").getBytes("UTF-8")));
		assertEquals(1, parser.getSectionCount());
		ArrayList<String[]> update = parser.getSection(0);
		assertEquals(3, update.size());
		assertEquals("cid.xml", update.get(0)[1].trim());
		assertEquals("3", update.get(1)[1].trim());
		assertEquals("http://update.example/Links/cid.xml", update.get(2)[1].trim());

		// a section lacking a field gives the fields it has; an empty one gives none
		parser.parse(new ByteArrayInputStream("<root><update><xmlName>bank</xmlName><versionCode>2</versionCode></update><update/></root>"
				.getBytes("UTF-8")));
		assertEquals(2, parser.getSectionCount());
		assertEquals("versionCode", parser.getSection(0).get(1)[0]);
		assertEquals(2, parser.getSection(0).size());
		assertEquals(0, parser.getSection(1).size());
	}
}
