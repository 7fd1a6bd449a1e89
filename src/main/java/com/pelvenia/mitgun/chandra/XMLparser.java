/*
 * Downloads a reply over HTTP GET and returns its body decoded as UTF-8 with getXmlFromUrl.
 * getDomElement then encodes that string back to UTF-8 bytes and parses them into a DOM Document,
 * so callers fetch first and parse second.
 */
package com.pelvenia.mitgun.chandra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Fetches an XML reply by GET and parses it into a DOM document.
 */
public class XMLparser {

	public String getXmlFromUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The 20-second read timeout makes a server that accepts the connection but never answers
		// end in an IOException instead of a hang. No connect timeout is set.
		conn.setReadTimeout(20 * 1000);
		try {
			int rc = conn.getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP Communication Error: " + rc);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int count;
			InputStream in = conn.getInputStream();
			while ((count = in.read(buf)) != -1)
				out.write(buf, 0, count);
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs in finally, so the connection is released also when the status check or the
			// read throws.
			conn.disconnect();
		}
	}

	public Document getDomElement(String xml) throws IOException, SAXException, ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}
}
