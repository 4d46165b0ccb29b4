/*
 * A component whose int, boolean and string properties request bodies set, with one method taking
 * two ints and one taking a bean argument.
 */
package atg.rest.app;

import atg.nucleus.GenericService;

/** A component whose properties and methods request bodies set and call. */
public class InputBean extends GenericService {
  private int mCount;
  private boolean mFlag;
  private String mNote;

  public int getCount() { return mCount; }
  public void setCount(int pCount) { mCount = pCount; }

  public boolean isFlag() { return mFlag; }
  public void setFlag(boolean pFlag) { mFlag = pFlag; }

  public String getNote() { return mNote; }
  public void setNote(String pNote) { mNote = pNote; }

  public int add(int pA, int pB) { return pA + pB; }

  public String describe(InputPoint pPoint) {
    // E.g. label p, x 3 and kind String.class give p@3:java.lang.String; a null kind gives
    // p@3:null.
    return pPoint.getLabel() + "@" + pPoint.getX() + ":" + (pPoint.getKind() == null ? null : pPoint.getKind().getName());
  }
}
