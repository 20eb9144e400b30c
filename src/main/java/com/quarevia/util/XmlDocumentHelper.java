package com.quarevia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Creates, reads and writes the small XML files of the installation (.ewl, version files). No
 * DTDs, no external entities.
 */
public class XmlDocumentHelper {

  private XmlDocumentHelper() {}

  /**
   * @return a new empty document
   */
  public static Document create() throws IOException {
    return newBuilder().newDocument();
  }

  /**
   * @param file
   *            the XML file to read
   * @return the parsed document
   */
  public static Document parse(File file) throws IOException {
    try {
      return newBuilder().parse(file);
    } catch (SAXException ex) {
      throw new IOException("Could not parse " + file, ex);
    }
  }

  /**
   * @param doc
   *            the document to write
   * @return the document as UTF-8 bytes with an XML declaration
   */
  public static byte[] toByteArray(Document doc) throws IOException {
    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      Transformer transformer = factory.newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      transformer.transform(new DOMSource(doc), new StreamResult(out));
      return out.toByteArray();
    } catch (TransformerException ex) {
      throw new IOException("Could not write XML document", ex);
    }
  }

  private static DocumentBuilder newBuilder() throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException ex) {
      throw new IOException("Could not create XML parser", ex);
    }
  }
}
