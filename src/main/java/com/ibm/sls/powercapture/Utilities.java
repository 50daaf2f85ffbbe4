package com.ibm.sls.powercapture;

import java.io.File;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Helpers shared by the capture and the HMC connection: name=value lookup in HMC CLI output and
 * XML files for recording and replay.
 */
public class Utilities {

	/**
	 * Returns the value after the first "element=" in src, up to the next comma or line end, or
	 * null when src holds no such name.
	 */
	public static String extract(String src, String element) {
		int start = src.indexOf(element + "=");
		if (start < 0) { return null; }
		start += element.length() + 1;
		int end = start;
		while (end < src.length() && ",\r\n".indexOf(src.charAt(end)) < 0) {
			end++;
		}
		return src.substring(start, end);
	}

	/**
	 * Parses an XML file as HMCRESTConnection parses an HMC answer (not namespace aware).
	 */
	public static Document parseXMLFile(String path) throws Exception {
		return HMCRESTConnection.newDocumentBuilderFactory().newDocumentBuilder().parse(new File(path));
	}

	/**
	 * Writes the document to dir/name.
	 */
	public static void writeXMLFile(Document doc, File dir, String name) throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(dir, name)));
	}
}
