package atg.rest.app;

/** A bean that a request body passes to a method as an object argument. */
public class InputPoint {
  private int mX;
  private String mLabel;
  /**
   * The kind may stay unset; describe then prints null for it.
   */
  private Class<?> mKind;

  public int getX() { return mX; }
  public void setX(int pX) { mX = pX; }

  public String getLabel() { return mLabel; }
  public void setLabel(String pLabel) { mLabel = pLabel; }

  public Class<?> getKind() { return mKind; }
  public void setKind(Class<?> pKind) { mKind = pKind; }
}
