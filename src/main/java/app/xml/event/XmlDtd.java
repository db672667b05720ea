/*
 * Document type event: its declaration text, untyped notation and entity lists, and a processed
 * form.
 */
package app.xml.event;

import java.util.List;

public interface XmlDtd extends XmlEvent {
  List getNotationDecls();

  String getDoctypeDeclaration();

  List getEntityDecls();

  Object getProcessedDtd();
}
