/*
 * Processing instruction event: its target and its data string.
 */
package app.xml.event;

public interface XmlProcessingInstruction extends XmlEvent {
  String getTarget();

  String getData();
}
