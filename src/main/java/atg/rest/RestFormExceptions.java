package atg.rest;

import java.util.List;

/**
 *  This class contains a list of form exceptions and a list of 'unchecked'
 *  exceptions that occurred during processing of a form submitted through
 *  the {@link atg.droplet.RestFormSubmissionHandler} class in a call to its
 *  {@link atg.droplet.RestFormSubmissionHandler#execute(RestFormExceptions)}
 *  method.
 */
public class RestFormExceptions
  {
  //-------------------------------------
  // constants
  //-------------------------------------
  /**
   * This property contains class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/"+
    "main/java/atg/rest/RestFormExceptions.java#2 $$Change: 651448 $";
    
  //-------------------------------------
  // private properties
  //-------------------------------------

  //-------------------------------------
  /**
   * Form exceptions
   */
  private List<Throwable> mFormExceptions;

  //-------------------------------------
  /**
   * Set the FormExceptions.
   *
   * @param pFormExceptions Value for property FormExceptions.
   */
  public void setFormExceptions(List<Throwable> pFormExceptions)
    {
    // Stores the caller's list itself. execute then appends to that same list.
    mFormExceptions = pFormExceptions;
    }

  //-------------------------------------
  /**
   * Return the value of the FormExceptions property.
   *
   * @return value of FormExceptions.
   */
  public List<Throwable> getFormExceptions()
    {
    return mFormExceptions;
    }

  //-------------------------------------
  /**
   * Unchecked form exceptions
   */
  private List<Throwable> mUncheckedFormExceptions;

  //-------------------------------------
  /**
   * Set the UncheckedFormExceptions.
   *
   * @param pUncheckedFormExceptions Value for property
   *                                 uncheckedFormExceptions.
   */
  public void
  setUncheckedFormExceptions(List<Throwable> pUncheckedFormExceptions)
    {
    // Stores the caller's list itself. execute then appends to that same list.
    mUncheckedFormExceptions = pUncheckedFormExceptions;
    }

  //-------------------------------------
  /**
   * Return the value of the UncheckedFormExceptions property.
   *
   * @return value of UncheckedFormExceptions.
   */
  public List<Throwable> getUncheckedFormExceptions()
    {
    return mUncheckedFormExceptions;
    }

  //-------------------------------------
  // Methods
  //-------------------------------------

  /**
   * Returns the total number of form and unchecked form exceptions.
   */
  public int size()
    {
    // Null lists count as zero. Two form exceptions and a null unchecked list give 2.
    int total = 0;
    total += ((getFormExceptions()==null)?0:(getFormExceptions().size()));
    total +=
      ((getUncheckedFormExceptions() == null) ? 0 :
      (getUncheckedFormExceptions().size()));
    return total;
    }      
  }
