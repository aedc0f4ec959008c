/*
 * A Solution whose work is done by a FixProcedure named in XML. initialize reads the fix's
 * attributes, resolves and instantiates the procedure class by reflection, and hands it the same
 * attributes. doStart links the procedure back to this fix, records it as the currently running
 * procedure and runs it; pause, resume, abort and reboot resumption are forwarded to it. The
 * procedure reports back through onFixProcedureCompleted, which stores the status, builds the user
 * message and notifies the progress listener.
 */
package de.meldalio.android.smartphonehilfe.engine;

import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public final class Fix extends Solution
{
  private static final long    serialVersionUID = -5782721214287743500L;
  private static String        TAG              = "Fix";
  FixProcedure                 procedure;
  int                          nMessageSuccessResId,
                               nMessageFailResId,
                               nMessageSkippedResId;
  String                       sMessage;

  /**
   * Static, so it is shared by all fixes and not serialized with them; it holds the procedure of
   * the fix started last.
   */
  private static FixProcedure  curProcedure;

  public static interface Result
  {
    int OK = 0, ERROR = 1, NUM_OF = 2;
  }

  void initialize(Attributes atts) throws ConfigurationException
  {
    this.sName = XMLUtils.getAttribute(atts, "name", "fix");
    this.nDescriptionResId = XMLUtils.getOptionalResIdOfAttribute(atts, "description", "dialog", "string");

    // Integer.valueOf throws NumberFormatException for a non-numeric ida_id; Boolean.valueOf turns
    // anything but true, in any case, into false.
    this.nIdaId = Integer.valueOf(XMLUtils.getAttribute(atts, "ida_id", "fix"));
    this.bIsProgressMeasurable = Boolean.valueOf(XMLUtils.getAttribute(atts, "progress_measurable", "fix"));

    this.nMessageFailResId = XMLUtils.getResIdOfAttribute(atts, "message_fail", "fix", "string");
    this.nMessageSuccessResId = XMLUtils.getResIdOfAttribute(atts, "message_success", "fix", "string");
    this.nMessageSkippedResId = XMLUtils.getResIdOfAttribute(atts, "message_skipped", "fix", "string");

    final String sProcedureClassName = XMLUtils.getAttribute(atts, "procedure", "fix");

    final String sFullClassName = getFullClassName(sProcedureClassName);

    Class<? extends FixProcedure> procedureClass;
    try
    {
      // The cast is unchecked, so a class that is not a FixProcedure fails only when its new
      // instance is assigned below, which is then reported as a ConfigurationException.
      procedureClass = (Class<? extends FixProcedure>) Class.forName(sFullClassName);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new RuntimeException("Procedure class " + sFullClassName + " not found!");
    }

    try
    {
      // newInstance needs an accessible no-argument constructor; any failure here or in the
      // procedure's own initialize becomes a ConfigurationException carrying only the message.
      procedure = procedureClass.newInstance();
      procedure.initialize(atts);
    }
    catch (Exception e)
    {
      throw new ConfigurationException(e.getMessage());
    }
  }

  private String getFullClassName(String sProcedureClassName)
  {
    String sFullClassName;
    // A leading dot marks a name relative to App.sPackagePrefixFixes: .SomeFix becomes the prefix
    // followed by .SomeFix. Any other value is used as a full class name.
    if (sProcedureClassName.startsWith("."))
    {
      sFullClassName = App.sPackagePrefixFixes + sProcedureClassName;
    }
    else
    {
      sFullClassName = sProcedureClassName;
    }
    return sFullClassName;
  }

  void verify() throws ConfigurationException
  {
    procedure.verify();
  }

  @Override
  public final void doStart()
  {
    // The back reference must be set before run(), since the procedure's result helpers read the
    // triggering test through it.
    procedure.fix = this;

    curProcedure = procedure;

    procedure.run();
  }

  @Override
  public final void abort()
  {
    procedure.abort();
  }

  @Override
  public void resumeAfterReboot()
  {
    procedure.resumeAfterBoot();
  }

  
  String getName()
  {
    return this.sName;
  }

  @Override
  protected void initializeTransientFields()
  {
  }

  public static FixProcedure getCurrentlyRunningFixProcedure()
  {
    // Stays null until some fix has started in this process; in that case the warning is logged
    // and null is returned.
    if (curProcedure == null)
      Logger.warn(TAG, "curProcedure is null");
    return curProcedure;
  }
  
  public void onFixProcedureCompleted(int nSolutionStatus, String sDetails)
  {
    // Null details become empty, so $DETAILS is replaced by nothing.
    if (sDetails == null)
      sDetails = "";
    
    rootOfTree.bWasSuccessful = nSolutionStatus;

    // SKIPPED and SUCCESS get their own messages; any other status, for example FAILURE or
    // PARTIAL_SUCCESS, uses the fail message.
    if(nSolutionStatus ==  Solution.SKIPPED)
    {
      sMessage = App.get().getString(nMessageSkippedResId).replace("$DETAILS", sDetails);
    }
    else if (nSolutionStatus == Solution.SUCCESS)
    {
      sMessage = App.get().getString(nMessageSuccessResId).replace("$DETAILS", sDetails);
    }
    else
    {
      sMessage = App.get().getString(nMessageFailResId).replace("$DETAILS", sDetails);
    }

    progressListener.onSolutionCompleted(this);
  }

  public String getFixMessage()
  {
    return sMessage;
  }

  @Override
  public void pause()
  {
    procedure.pause();
  }
  
  @Override
  public void resume()
  {
    procedure.resume();
  }
}
