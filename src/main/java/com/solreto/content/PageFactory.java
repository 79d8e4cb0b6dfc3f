/*
 * Parses the pages XML into Page objects. Each page carries Action hotspots whose positions are
 * stored as fractions of the page size and whose image URLs are collected as links. A streaming
 * pull parser walks the tags, and the open page and element are held in locals so that nested tags
 * attach to them. Any error stops parsing and returns whatever list was built so far.
 */
package com.solreto.content;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PageFactory {

	/**
	 * If creating the factory fails, it stays null, and every parsePages call then fails inside
	 * its try and returns null.
	 */
	private static XmlPullParserFactory factory;
	static{
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static List<Page> parsePages(String data) {
		List<Page> list = null;
		try {
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(data));
			boolean inside = false;
			int eventType = xpp.getEventType();
			Page page = null;
			Action action = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					if ("pages".equalsIgnoreCase(name)) {
						list = new ArrayList<Page>();
						inside = true;
					} else if ("page".equalsIgnoreCase(name) && inside) {
						String id = xpp.getAttributeValue(null, "id");
						// A missing number, height or width attribute makes parseInt throw, which
						// ends the whole parse.
						int num = Integer.parseInt(xpp.getAttributeValue(null, "number"));						
						int height = Integer.parseInt(xpp.getAttributeValue(null, "height"));
						int width = Integer.parseInt(xpp.getAttributeValue(null, "width"));
						page = new Page(id, num, width, height);
						list.add(page);
					} else if ("element".equalsIgnoreCase(name) && inside && page != null) {
						int type = Integer.parseInt(xpp.getAttributeValue(null, "element_type"));
						// 22 is added before scaling, so xpos 78 on a page 1000 wide gives (78 +
						// 22) / 1000 = 0.1. The float division means a zero width yields infinity,
						// not an exception.
						int x = 22 + Integer.parseInt(xpp.getAttributeValue(null, "xpos"));
						int y = 22 + Integer.parseInt(xpp.getAttributeValue(null, "ypos"));
						String url = xpp.getAttributeValue(null, "url");
						action = new Action(type, 1.0f*x/page.getWidth(), 1.0f*y/page.getHeight(), url);
						page.getActions().add(action);
					} else if ("image".equalsIgnoreCase(name) && action != null) {						
						String url = xpp.getAttributeValue(null, "url");
						action.getLinks().add(url);
					}
					break;
				case XmlPullParser.END_TAG:
					name = xpp.getName();
					if ("pages".equalsIgnoreCase(name)) {
						inside = false;
					} else if("page".equalsIgnoreCase(name)) {
						page = null;
					} else if ("element".equalsIgnoreCase(name)) {
						action = null;
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
