/*
 * Base for the states of the diagnostics flow. Subclasses implement onEnter, onExit and
 * onGUIRebuilt, and may override the pause, resume, reboot, activity-result, test-completed and
 * back-press hooks, which do nothing by default. Each state picks up the activity, model and
 * controller singletons when created; only the activity reference is transient.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.content.Intent;

import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;

public abstract class DiagnosticsState extends SerializableObject 
{

  private static final long serialVersionUID = -2339468436688540578L;
  
  protected transient DiagnosticsActivity gui        = DiagnosticsActivity.get();
  protected           DiagnosticsModel    model      = DiagnosticsModel.get();
  protected           DiagnosticsController controller = DiagnosticsController.get();

  /** called upon leaving this state */
  protected abstract void onExit(); 
  
  /** called upon entering this state */
  protected abstract void onEnter();
  
  protected void pause() {}
  
  protected void resume() {}
  
  protected void resumeAfterReboot() {}

  protected abstract void onGUIRebuilt();
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

  protected void onTestCompleted(Test test) {}
      
  protected DiagnosticsState() {}
  
  @Override
  protected void initializeTransientFields()
  {
    // After deserialization only the transient activity reference is refreshed; model and
    // controller come back from the stream.
    gui = DiagnosticsActivity.get();
  }
  
  /**
   * @return true if the state handles the back press itself and the state machine should ignore it
   */
  protected boolean onBackPressed() 
  {
    return false;
  }
  
  protected void initMembersIfNull()
  {
    // Refills any reference that is null, for example one captured before its singleton existed.
    if (controller == null)
      controller = DiagnosticsController.get();
    
    if (gui == null)
      gui = DiagnosticsActivity.get();
    
    if (model == null)
      model = DiagnosticsModel.get();
  }
}
