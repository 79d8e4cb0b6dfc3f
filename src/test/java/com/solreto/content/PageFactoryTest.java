/*
 * Parses a hand-written skeleton with PageFactory.parsePages and checks the pages, their actions
 * and the order Collections.sort gives them.
 */
package com.solreto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageFactoryTest {

	/**
	 * The root is written <PAGES> in capitals and still parses; page 3 comes first so sorting has
	 * something to move.
	 */
	private static final String SKELETON = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PAGES>\n"
			+ "  <page id=\"p3\" number=\"3\" width=\"1000\" height=\"500\">\n"
			+ "    <element element_type=\"1\" xpos=\"78\" ypos=\"228\" url=\"g.jpg\"><image url=\"a.jpg\"/><image url=\"b.jpg\"/></element>\n"
			+ "    <element element_type=\"4\" xpos=\"-22\" ypos=\"-22\" url=\"mail@example.org\"></element>\n"
			+ "  </page>\n"
			+ "  <page id=\"p1\" number=\"1\" width=\"600\" height=\"800\"/>\n"
			+ "  <page id=\"p2\" number=\"2\" width=\"600\" height=\"800\"/>\n"
			+ "</PAGES>\n";

	@Test
	public void parsesPagesWithActionsAndSortsThemByNumber() {
		List<Page> pages = PageFactory.parsePages(SKELETON);
		assertEquals(3, pages.size());
		// Pages come back in document order until they are sorted.
		Page third = pages.get(0);
		assertEquals("p3", third.getId());
		assertEquals(1000, third.getWidth());
		assertEquals(2, third.getActions().size());
		Action gallery = third.getActions().get(0);
		assertEquals(1, gallery.getType());
		// The expected x and y come from PageFactory's conversion of xpos and ypos, not the raw
		// attribute values.
		assertEquals(0.1f, gallery.getX(), 1e-6);
		assertEquals(0.5f, gallery.getY(), 1e-6);
		assertEquals("g.jpg", gallery.getUrl());
		// Nested image urls become links; an element with none gets an empty list, not null.
		assertEquals(List.of("a.jpg", "b.jpg"), gallery.getLinks());
		Action mail = third.getActions().get(1);
		assertEquals(4, mail.getType());
		// Negative offsets give an x of 0.
		assertEquals(0f, mail.getX(), 1e-6);
		assertEquals(0, mail.getLinks().size());
		assertEquals(0, pages.get(1).getActions().size());

		Collections.sort(pages);
		assertEquals("p1", pages.get(0).getId());
		assertEquals("p2", pages.get(1).getId());
		assertEquals("p3", pages.get(2).getId());
		// no <pages> element, no list
		assertNull(PageFactory.parsePages("<?xml version=\"1.0\"?><book><page id=\"x\" number=\"1\" width=\"1\" height=\"1\"/></book>"));
	}
}
