package app.xml.event;

import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Extends XMLStreamConstants, so the standard event-kind constants such as START_ELEMENT are
 * inherited and can be compared directly with getEventKind().
 */
public interface XmlEvent extends XMLStreamConstants {

  /**
   * Get whether this event is a processing instruction
   * @return true of the event is a ProcessingInstruction
   */
  boolean isPiEvent();

  /**
   * Output errors surface as XMLStreamException, a checked exception, so every caller must catch
   * or declare it.
   */
  void writeAsEncodedUnicode(Writer writer) throws XMLStreamException;

  /**
   * Get whether this event is an EntityReference
   * @return true of the event is an EntityReference
   */
  boolean isEntityEvent();

  /**
   * Get whether this event is a Comment
   * @return true of the event is a Comment
   */
  boolean isCommentEvent();

  /**
   * Get whether this event is a DTD
   * @return true of the event is a DTD
   */
  boolean isDtdEvent();

  XmlCharacters toCharacters();

  Location getSchemaType();

  /**
   * Returns the QName of this XmlEvent
   */
  QName getQName();

  XmlEntityReference toEntityReference();

  /**
   * Get whether this event is a Notation
   * @return true of the event is a Notation
   */
  boolean isNotationEvent();

  boolean isFullyDeclared();


  /**
   * Get whether this event is an attribute
   * @return true of the event is an Attribute
   */
  boolean isAttribute();

  boolean isElementFragment();

  /**
   * @return the event type of this event
   */
  int getEventKind();

  /**
   * Get whether this event is the first event in the stream.
   * @return true if this XMLEvent is the first event in this stream.
   */
  boolean isFirstEvent();

  XmlStartElement toStartElement();
}
