/*
 * Base for the work a Fix performs. Fix creates the subclass by reflection, calls initialize with
 * the XML attributes, sets fix and then calls run; pause, resume, abort and resumeAfterBoot are
 * forwarded from the Fix. The two result helpers read fix.triggeringTest, so fix must be set
 * before they are called.
 */
package de.meldalio.android.smartphonehilfe.engine;

import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;

import org.xml.sax.Attributes;

public abstract class FixProcedure extends SerializableObject
{
  private static final long serialVersionUID = -8375470937566683518L;
  
  protected Fix fix;
  
  protected abstract void initialize(Attributes atts) throws ConfigurationException;
  
  protected abstract void verify() throws ConfigurationException;

  protected abstract void run();
  
  protected abstract void abort();
  
  protected abstract void initializeTransientFields();
  
  protected void onNestedXMLElementStarted(String localName, Attributes atts)
  {
  }
  
  protected void onNestedXMLElementEnded(String localName)
  {
  }
  
  protected void pause() {}
  
  protected void resume() {}
  
  public void resumeAfterBoot() {} 
  
  public boolean wasTestResultNotOk()
  {
    return fix.triggeringTest.isResultAsIssue();
  }

  public TestResult getTriggeringTestResult()
  {
    return fix.triggeringTest.result;
  }

}
