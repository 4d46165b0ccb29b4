package atg.rest.app;

import atg.rest.filtering.RestPropertyCustomizer;

/** An application's property customizer: the bean's name in capitals. */
public class FilteringShoutCustomizer implements RestPropertyCustomizer {
  public Object getPropertyValue(String pPropertyName, Object pComponent) {
    // This assumes a FilteringBean with a non-null name; otherwise it throws.
    return ((FilteringBean) pComponent).getName().toUpperCase();
  }

  /**
   * Writes through this customizer are ignored.
   */
  public void setPropertyValue(String pPropertyName, Object pComponent, Object pValue) {
  }
}
