/*
 * A component whose properties take several shapes: a string, an int, a list, an array, a map
 * holding a null value, an empty collection, a reference of its own type left null, and a secret
 * with no setter. Its methods come in overloads that differ by argument count or by type, so a
 * call has to choose among them.
 */
package atg.rest.app;

import atg.nucleus.GenericService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An application's own component, read, written and called by the bean tests. */
public class BeanSample extends GenericService {
  private String mName = "sample";
  private int mCount = 1;
  private List<Integer> mNumbers = new ArrayList<Integer>(Arrays.asList(1, 2, 3));
  private String[] mWords = {"a", "b"};
  private Map<String, String> mAttributes = new HashMap<String, String>();
  private Collection<String> mTimes = new ArrayList<String>();
  private BeanSample mPartner;
  private String mSecret = "s";

  public BeanSample() {
    mAttributes.put("k", "v");
    // The map keeps a key whose value is null.
    mAttributes.put("none", null);
  }

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  public int getCount() { return mCount; }
  public void setCount(int pCount) { mCount = pCount; }
  public List<Integer> getNumbers() { return mNumbers; }
  public void setNumbers(List<Integer> pNumbers) { mNumbers = pNumbers; }
  public String[] getWords() { return mWords; }
  public void setWords(String[] pWords) { mWords = pWords; }
  public Map<String, String> getAttributes() { return mAttributes; }
  public void setAttributes(Map<String, String> pAttributes) { mAttributes = pAttributes; }
  public Collection<String> getTimes() { return mTimes; }
  public void setTimes(Collection<String> pTimes) { mTimes = pTimes; }
  public BeanSample getPartner() { return mPartner; }
  public void setPartner(BeanSample pPartner) { mPartner = pPartner; }
  public String getSecret() { return mSecret; }

  public String greet(String pWho) { return "hello " + pWho; }
  /**
   * The text is repeated and then trimmed, e.g. ann and 2 give hello ann hello ann; a count of 0
   * gives an empty string.
   */
  public String greet(String pWho, int pTimes) { return ("hello " + pWho + " ").repeat(pTimes).trim(); }
  /**
   * Both overloads take one argument, so only its type tells int from String.
   */
  public String pick(int pIndex) { return "int " + pIndex; }
  public String pick(String pText) { return "text " + pText; }
  public void reset() { mCount = 0; }
  /**
   * A null date throws NullPointerException.
   */
  public long when(java.util.Date pDate) { return pDate.getTime(); }

  public int total(List<Integer> pValues) {
    int sum = 0;
    for (Integer v : pValues) sum += v;
    return sum;
  }

  /**
   * The value under x plus the entry count, e.g. {x=2, y=5} gives 2 + 2 = 4; without an x key,
   * unboxing null throws.
   */
  public int size(Map<String, Integer> pValues) { return pValues.get("x") + pValues.size(); }
}
