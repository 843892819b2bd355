/*
 * Collects flat records from an XML stream: inside the element named rootTag, each sectionTag
 * element becomes one section holding its listed field children in document order. parse drives a
 * namespace-aware SAX reader through XmlContentHandler, which fills the sections list.
 * getSectionCount and getSection then read that list back as name and value pairs. Call parse
 * before the getters, since sections is rebuilt at each document start.
 */
package ir.galvetor.android.model;

import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {
	
	private String rootTag;
	
	private String sectionTag;

	/**
	 * Template fields: only their names are used, to decide which child elements of a section are
	 * captured.
	 */
	private ArrayList<XmlField> fields;
	
	private ArrayList<ArrayList<XmlField>> sections =
		new ArrayList<ArrayList<XmlField>>();
	
	private int fieldCount;

    private static final String xmlDirectory = Environment.
                        getExternalStorageDirectory().toString()+"/apporteghal_xml";

	private Document document = null;
	
	private Element rootElement = null;
	
	public XmlParser(String rootTag, String sectionTag, String[] fields){
				
		this.fields = new ArrayList<XmlField>();

		for (int i=0; i<fields.length; i++)
			this.fields.add(new XmlField(fields[i], null));
		
		this.rootTag = rootTag;
		this.sectionTag = sectionTag;
		fieldCount = this.fields.size();
	}
	
	/**
	 * index must be below getSectionCount or get throws. Fields appear in document order, and a
	 * field repeated in the XML appears twice.
	 */
	public ArrayList<String[]> getSection(int index){
	
		ArrayList<String[]> section = new ArrayList<String[]>();
		
		// a section lacking some fields gives the ones it has
		for(int i=0; i<sections.get(index).size(); i++){
			section.add(new String[]{sections.get(index).get(i).getName(), sections.get(index).get(i).getValue()});
		}
		
		return section;
	}
	
	public int getSectionCount(){
		
		return sections.size();
	}

	/**
	 * Any configuration, SAX or IO error makes this return quietly, and sections completed before
	 * the error stay in the list.
	 */
	public void parse(InputStream input) {

		SAXParserFactory parserFactory;
		SAXParser parser;
		try {
			parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parser = parserFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// external entities are resolved to empty content
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			ContentHandler xmlContentHandler = new XmlContentHandler();
			reader.setContentHandler(xmlContentHandler);
			InputSource inputSource = new InputSource(input);
			reader.parse(inputSource);
			
		}catch (ParserConfigurationException e) {
			return ;
		} catch (SAXException e) {
			return ;
		} catch (IOException e) {
			return ;
		}
	}
	
	private class XmlField{
		
		private String name = "";
		private String value = "";
		
		private XmlField(String name, String value){
			super();
			if (name != null) this.name = name;
			if (value != null) this.value = value;
		}
		public String getName() {
			return name;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			if (value != null) this.value = value;
		}
	}

	public class XmlContentHandler extends DefaultHandler {

		private boolean inRoot = false;

		private boolean inSection = false;

		private XmlField currentField = null;

		private ArrayList<XmlField> currentRow = null;
		
		private XmlField templateField;

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Whitespace-only chunks are dropped, and every other chunk is appended after a space.
			// So <id>5</id> yields " 5", and text split across calls is joined with spaces;
			// callers such as Bank.importFromXml trim the values.
			String text = new String(ch, start, length);
			if((text = text.trim()).equalsIgnoreCase("")) return;
			if(currentField != null){
				String value = (currentField.getValue()==null)?"":currentField.getValue();
				currentField.setValue(value + " " + text);
			}
			super.characters(ch, start, length);
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			// A section ends only on its own end tag, and a field only on the end tag matching its
			// name. Unlisted elements nested inside a field therefore leave it open, and their
			// text joins its value.
			if(inSection){
				if(localName.trim().equals(sectionTag)){
					sections.add(currentRow);
					inSection = false;
					currentRow = null;
				}else if(currentField != null){
					if(localName.trim().equals(currentField.getName())){
						currentRow.add(currentField);
						currentField = null;
					}
				}
			}
		}

		@Override
		public void startDocument() throws SAXException {
			// Starts a fresh list for each document, so parsing again replaces earlier results.
			sections = new ArrayList<ArrayList<XmlField>>();
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// inRoot is never reset, so once the root opens, sectionTag elements are recognised at
			// any depth, even after the root closes.
			if(inRoot){
				if(inSection){
					if(currentRow == null) 
						currentRow = new ArrayList<XmlField>();
					// Only names listed in fields start a capture, and other elements are skipped.
					// A new listed element replaces a field that is still open, and that field is
					// dropped.
					for(int i=0; i<fieldCount; i++){
						templateField = fields.get(i);
						if(templateField.getName().equals(localName.trim())){
							currentField = new XmlField(localName.trim(), "");
							break;
						}
					}
				}else if(localName.trim().equals(sectionTag)){
					inSection = true;
					currentRow = new ArrayList<XmlField>();
				}
			}else{
				if(localName.trim().equals(rootTag)){
					inRoot = true;
				}
			}
		}
	}	
}
