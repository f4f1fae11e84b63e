/*
 * Parses one XML string with an anonymous StatefulDefaultHandler and checks the entries it adds
 * each time a depth-1 item closes. The parse runs twice with the same handler, once with a
 * namespace-aware parser and once without, and both runs must give the same list.
 */
package com.talvovel.droid4me.util;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class StatefulDefaultHandlerTest
{

  /**
   * Only the children of an "item" at depth 1 are captured, nested markup included; a holder keeps its value for the
   * next item which lacks the field.
   */
  @Test
  public void capturesTheFieldsOfTheItemsAtTheirDepth()
      throws Exception
  {
    final String xml = "<items><item><category>A</category><fulltext>one <b>bold</b></fulltext>"
        + "<other><category>X</category></other></item><item><fulltext>two</fulltext></item>"
        + "<group><item><category>deep</category></item></group></items>";
    final List<String> entries = new ArrayList<String>();
    final StatefulDefaultHandler handler = new StatefulDefaultHandler()
    {

      private final StringHolder category = new StringHolder();

      private final StringHolder fulltext = new StringHolder();

      @Override
      protected void onStartElement(String localName, Attributes attributes)
      {
        // The fulltext capture is tried only when the category capture declines, so each start tag
        // arms at most one holder. The expected list shows that neither the "category" inside
        // "other" nor the one in the nested item under "group" is caught.
        if (catchCharacters("category", "item", 2, category) == false)
        {
          catchCharacters("fulltext", "item", 2, fulltext);
        }
      }

      @Override
      protected void onEndElement(String localName)
      {
        if (meetCriteria(localName, "item", 1))
        {
          // The second item has no category, so its entry reuses the "A" still held from the first
          // item, which gives "A|two".
          entries.add(category.get() + "|" + fulltext.get());
        }
      }

    };
    for (boolean namespaceAware : new boolean[] { true, false })
    {
      // Only the list is cleared between the two passes. The holders keep their values, and the
      // second pass still gives the same result because the first item writes its category again.
      entries.clear();
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(namespaceAware);
      factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
      // "one bold" shows that the text of the nested b element is joined into fulltext and its
      // tags are dropped.
      assertEquals("[A|one bold, A|two]", entries.toString());
    }
  }

}
