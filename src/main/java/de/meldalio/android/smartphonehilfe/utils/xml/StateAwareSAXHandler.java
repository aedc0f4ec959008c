/*
 * Tracks the path of open element names during SAX parsing, so that subclasses can tell where an
 * element sits. Each callback runs before its own name is pushed and after it is popped, so
 * openedTags.peek() gives the parent element in both callbacks.
 */
package de.meldalio.android.smartphonehilfe.utils.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that keeps the stack of open tags. onXMLElementStarted sees the stack without the
 * tag being started; onXMLElementEnded sees it without the tag being closed.
 */
public abstract class StateAwareSAXHandler extends DefaultHandler {

	protected Stack<String> openedTags = new Stack<String>();

	protected abstract void onXMLElementStarted(String localName, Attributes atts) throws SAXException;

	protected abstract void onXMLElementEnded(String localName) throws SAXException;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		onXMLElementStarted(localName, atts);
		// For example, with <a><b/></a> both the start and the end of b see a stack holding only
		// a.
		openedTags.push(localName);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		openedTags.pop();
		onXMLElementEnded(localName);
	}
}
