/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The IDE's common texts (bundle messages.CommonBundle): the stand-in's own in messages/CommonBundle.properties,
 * then the ones the OpenAPI jar itself holds as com/intellij/CommonBundle.properties.
 */
package messages;

import java.io.IOException;
import java.util.PropertyResourceBundle;

public class CommonBundle extends PropertyResourceBundle {
  public CommonBundle() throws IOException {
    super(CommonBundle.class.getResourceAsStream("CommonBundle.properties"));
    setParent(new PropertyResourceBundle(CommonBundle.class.getResourceAsStream("/com/intellij/CommonBundle.properties")));
  }
}
