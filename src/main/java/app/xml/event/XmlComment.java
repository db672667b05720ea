/*
 * Comment event that exposes only the comment's text.
 */
package app.xml.event;

public interface XmlComment extends XmlEvent {
  String getText();
}
