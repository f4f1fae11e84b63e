package com.talvovel.droid4me.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler which keeps track of the depth and of the ancestors of the current element, and which captures the
 * text of the elements that its subclasses ask for.
 * <p>
 * The root element is at depth 0, its children at depth 1, and so on.
 * </p>
 */
public abstract class StatefulDefaultHandler
    extends DefaultHandler
{

  /**
   * Receives the text of an element. It keeps its value until another element is captured into it, or until it is reset.
   */
  public static class StringHolder
  {

    /**
     * Null until an element is captured into this holder, and again after reset().
     */
    private StringBuilder builder;

    public StringHolder()
    {
    }

    public String get()
    {
      // Null when nothing was captured; an empty string when the captured element had no text.
      return builder == null ? null : builder.toString();
    }

    /**
     * Forgets the text, so that {@link #get()} returns {@code null} until another element is captured into it.
     */
    public void reset()
    {
      builder = null;
    }

  }

  /**
   * The names from the root down to the current element: the last entry is the current element, so
   * the depth is its index.
   */
  private final List<String> elementNames = new ArrayList<String>();

  private StringHolder capturingHolder;

  /**
   * The capture stops only when the element at this depth ends, so the text of its nested children
   * is captured too.
   */
  private int capturingDepth;

  /**
   * Invoked when an element starts, once it is the current element.
   */
  protected abstract void onStartElement(String localName, Attributes attributes);

  /**
   * Invoked when an element ends, while it is still the current element.
   */
  protected abstract void onEndElement(String localName);

  /**
   * Should be invoked from {@link #onStartElement(String, Attributes)}: if the current element has the given name,
   * has a parent with the given name and is at the given depth, its text will be captured into the holder, until it
   * ends.
   * 
   * @return {@code true} if and only if the current element meets those criteria
   */
  protected boolean catchCharacters(String elementName, String parentElementName, int depth, StringHolder holder)
  {
    final int currentDepth = getDepth();
    // The depth test comes first so that both lookups stay inside the list; the root, at depth 0,
    // has no parent and is refused.
    if (currentDepth != depth || currentDepth < 1 || elementNames.get(currentDepth).equals(elementName) == false || elementNames.get(
        currentDepth - 1).equals(parentElementName) == false)
    {
      return false;
    }
    // A fresh builder drops whatever text was captured into this holder before.
    holder.builder = new StringBuilder();
    capturingHolder = holder;
    capturingDepth = currentDepth;
    return true;
  }

  /**
   * @return {@code true} if and only if the element has the given name and the current depth is the given one
   */
  protected boolean meetCriteria(String localName, String elementName, int depth)
  {
    return localName.equals(elementName) && getDepth() == depth;
  }

  private int getDepth()
  {
    return elementNames.size() - 1;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException
  {
    // Without namespace processing the parser gives an empty local name, so the qualified name is
    // used.
    final String name = localName.length() > 0 ? localName : qName;
    elementNames.add(name);
    onStartElement(name, attributes);
  }

  @Override
  public void characters(char[] characters, int start, int length)
      throws SAXException
  {
    if (capturingHolder != null)
    {
      capturingHolder.builder.append(characters, start, length);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException
  {
    final String name = localName.length() > 0 ? localName : qName;
    // The capture stops before onEndElement(), so the holder already has the whole text there; the
    // name is removed only afterwards, so getDepth() is still the depth of the ending element.
    if (capturingHolder != null && capturingDepth == getDepth())
    {
      capturingHolder = null;
    }
    onEndElement(name);
    elementNames.remove(elementNames.size() - 1);
  }

}
