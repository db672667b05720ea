package app.xml.event;

/**
 * Notation event, recognised through isNotationEvent() on XmlEvent.
 */
public interface XmlNotationDeclaration extends XmlEvent {
  /** @return the entity declaration associated with this notation */
  XmlEntityDeclaration getEntityDeclaration();

  String getName();
}
