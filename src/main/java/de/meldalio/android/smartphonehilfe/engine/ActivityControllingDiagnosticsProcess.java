/*
 * Makes diagnostics pause when a screen is left and resume when it returns. Two flags, one for a
 * child started for a result and one for an open abort question, suppress that. Aborting unwinds
 * the screens: each sets RESULT_ABORT_DIAGNOSTICS and finishes. The parent's doOnActivityResult
 * then does the same while isLaunchedAboveDiagnosticsActivity is true.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.control.StateSelectingTests;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/**
 * Base for screens shown during diagnostics. Leaving the screen pauses diagnostics and returning
 * resumes them, except when this activity started a child for a result or its abort question is
 * still open.
 */
public abstract class ActivityControllingDiagnosticsProcess extends WTGActivity
{
  /**
   * Set when a child is started for a result and cleared only in the base handleActivityResult.
   * Overrides of that method must call super, or later pauses are ignored.
   */
  private boolean bWasPausedByActivityAbove = false;
  private boolean bWasPaused = false;
  private boolean bIsAbortQShown = false;

  protected static final int RESULT_ABORT_DIAGNOSTICS = 4497;

  @Override
  public void onPause()
  {
    Logger.dbg(getClass().getSimpleName(), "onPause ActivityControllingDiagnosticsProcess");
    super.onPause();

    // A null model means the process state is gone, so CloseAppActivity is brought up with
    // CLEAR_TOP to end the process.
    if (DiagnosticsModel.get() == null) // process has been terminated
    {
      Intent intent = new Intent(this, CloseAppActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
    else if (bWasPausedByActivityAbove || isFinishing())
    {
    }
    else
    {
      // Only a pause made here is remembered, so onResume resumes only what this activity paused.
      bWasPaused = true;
      DiagnosticsActivity.get().pauseDiagnostics();
    }
  }

  @Override
  public void onResume()
  {
    Logger.dbg(getClass().getSimpleName(), "onResume ActivityControllingDiagnosticsProcess");
    super.onResume();

    // Resumes only if this activity's own onPause did the pausing, and not while the abort
    // question still waits for its answer.
    if (bWasPaused && !bWasPausedByActivityAbove && !bIsAbortQShown)
    {
      bWasPaused = false;
      DiagnosticsActivity.get().resumeDiagnostics();
    }
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode)
  {
    Logger.dbg(getClass().getSimpleName(), "startActivityForResult");
    // Set before the child starts so the onPause it triggers leaves diagnostics running.
    bWasPausedByActivityAbove = true;
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  public void onBackPressed()
  {
    showAbortDiagnosticsQ(this);
  }

  public void showAbortDiagnosticsQ(final Activity ctx)
  {
    Logger.dbg(getClass().getSimpleName(), "showAbortDiagnosticsQ");
    DiagnosticsActivity.get().pauseDiagnostics();
    // Keeps onResume from resuming while the popup waits; only the NO button resumes.
    bIsAbortQShown = true;

    GUIUtils.showPopupBtn2(ctx, R.drawable.bg_popup_bad, 0, R.string.ABORT_DIAGNOSTICS_Q, 0, R.string.NO, R.drawable.button_neutral, new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GUIUtils.dismissPopup();
        bIsAbortQShown = false;
        DiagnosticsActivity.get().resumeDiagnostics();
      }
    }, R.string.YES, R.drawable.button_neutral, new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GUIUtils.dismissPopup();
        bIsAbortQShown = false;
        // The DiagnosticsActivity is not finished here; the reset and state switch take it over.
        if (ctx instanceof DiagnosticsActivity == false)
        {
          ctx.finish();
        }
        final Toast toast = Toast.makeText(ActivityControllingDiagnosticsProcess.this, R.string.DIAGNOSTICS_ABORTED, Toast.LENGTH_SHORT);
        toast.show();
        GUIUtils.closeToastAfterMillis(toast, 1200);
        doAbortDiagnostics();
      }
    }, false);
  }

  protected void doAbortDiagnostics()
  {
    try
    {
      onDiagnosticsAborted();
      DiagnosticsController.resetDiagnosticsAndSwitchToState(StateSelectingTests.class);
    }
    catch (Exception e)
    {
      GUIUtils.showPopupError(this, "Error: " + e.getMessage());
    }
  }

  protected void onDiagnosticsAborted()
  {
    // The result code tells the parent screen to finish as well, continuing the unwinding.
    setResult(RESULT_ABORT_DIAGNOSTICS);
    finish();
  }

  @Override
  protected final void doOnActivityResult(int inRequestCode, int inResultCode, Intent inData)
  {
    Logger.dbg(getClass().getSimpleName(), "ACDP onActivityResult: " + inResultCode);
    if (inResultCode == RESULT_ABORT_DIAGNOSTICS)
    {
      // Subclasses return false to stop the unwinding at themselves.
      if (isLaunchedAboveDiagnosticsActivity())
      {
        setResult(RESULT_ABORT_DIAGNOSTICS);
        finish();
      }
    }
    else
    {
      handleActivityResult(inRequestCode, inResultCode, inData);
    }
  }

  protected boolean isLaunchedAboveDiagnosticsActivity()
  {
    return true;
  }

  protected void handleActivityResult(int inRequestCode, int inResultCode, Intent inParameters)
  {
    bWasPausedByActivityAbove = false;
  }
}
