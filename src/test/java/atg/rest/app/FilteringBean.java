/*
 * A plain bean, not a component, giving output filtering a readable and writable name, note and
 * count, a secret with no setter, fixed tags and a child of its own type for nesting.
 */
package atg.rest.app;

import java.util.List;

/** An application's plain bean whose output the filtering tests shape. */
public class FilteringBean {
  private String mName;
  private String mSecret = "s3cret";
  private String mNote;
  private int mCount;
  /**
   * List.of is immutable, so tags cannot be changed.
   */
  private List<String> mTags = List.of("a", "b");
  private FilteringBean mChild;

  /**
   * The child is set only here; there is no setter.
   */
  public FilteringBean(String pName, FilteringBean pChild) {
    mName = pName;
    mChild = pChild;
  }

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  public String getSecret() { return mSecret; }
  public String getNote() { return mNote; }
  public void setNote(String pNote) { mNote = pNote; }
  public int getCount() { return mCount; }
  public void setCount(int pCount) { mCount = pCount; }
  public List<String> getTags() { return mTags; }
  public FilteringBean getChild() { return mChild; }
}
