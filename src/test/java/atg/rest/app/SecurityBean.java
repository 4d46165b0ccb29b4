package atg.rest.app;

/** An application's component whose properties and methods the access-control file guards. */
public class SecurityBean {
  private String mNote = "first";
  private String mSecret = "hidden";
  private int mCalls;

  public String getNote() { return mNote; }
  public void setNote(String pNote) { mNote = pNote; }
  public String getSecret() { return mSecret; }
  public void setSecret(String pSecret) { mSecret = pSecret; }
  /**
   * There is no setter, so the count changes only through touch and add.
   */
  public int getCalls() { return mCalls; }

  /**
   * Pre-increment returns the new count: the first call gives 1.
   */
  public int touch() { return ++mCalls; }
  /**
   * This returns the running total after adding, not the argument.
   */
  public int add(int pCount) { mCalls += pCount; return mCalls; }
}
