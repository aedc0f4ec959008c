/*
 * Runs an APN diagnostic on a mobile device. Once a SIM is present and App accepts its IMSI, a
 * background AsyncTask reads the preferred-APN rows of the telephony carriers provider and
 * compares them with each configured correct APN, checking only the columns enabled by check_*
 * attributes. If nothing matches and mobile data is not connected, popups offer to request
 * settings by SMS. While that runs, broadcast receivers follow the send, delivery, error-text and
 * data-SMS replies, and a Handler timeout falls back to a manual reset in the system APN settings,
 * where a CountDownTimer polls for mobile data. The report, skip and complete helpers each call
 * cleanUp first, which stops the timer, popup, task, receivers and delayed callbacks before the
 * Test is told the outcome.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.network.SIMUtils;
import de.meldalio.android.smartphonehilfe.utils.network.SMSUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * TestProcedure configured from XML: initialize reads the attributes, onNestedXMLElementStarted
 * adds APN and error-phrase entries, and verify rejects incomplete setups before run is used.
 */
public class APNTestProcedure extends TestProcedure
{
    private static final long serialVersionUID = 7041576332323501737L;

    private String TAG = "APNTest";

    /**
     * Total time the CountDownTimer waits for mobile data after the user opens the APN settings;
     * initialize overwrites the default with manually_fix_apn_timeout_msec.
     */
    private long   nManuallyFixApnTimeoutMsec = 30 * 1000;

    /**
     * Set by the sent and delivery receivers when the SMS request fails, and cleared when a step
     * succeeds.
     */
    private boolean bApnFixBySmsFailed = false;

    /**
     * Guard for waitForChange: true while polling, so that onTick completes the test once and
     * onFinish alerts only if no connection was seen. cancelTimer resets it.
     */
    private boolean bIsWaitingForMobileData;
    /**
     * Written by the background task; onAPNChecked treats true as success.
     */
    private boolean wasCorrectAPNFound = false;

    /**
     * Candidate APNs, checked in list order; the first provider row that matches any of them ends
     * the search.
     */
    public List<TestedAPNData> correctAPNs = new ArrayList<TestedAPNData>();
    /**
     * Indexed like TestedAPNData.Field; false columns are skipped when rows are compared, so a
     * candidate only has to match the enabled columns.
     */
    private boolean[] mustCheckField = new boolean[TestedAPNData.Field.NUM_OF];

    /**
     * Destination number for the settings-request SMS; initialize replaces the default with
     * apn_query_phone_number.
     */
    private String telekomAPNQueryPhoneNumber = "2330";
    /**
     * Delay after sending the request before the timeout popup appears, unless a reply cancels it
     * first.
     */
    private long   apnSMSReceiveTimeoutMsec = 20 * 1000;
    /**
     * Key phrases matched against incoming text messages; any hit means the operator refused the
     * settings request.
     */
    public List<SMSErrorMsgData> smsErrorMsgDatabase = new ArrayList<APNTestProcedure.SMSErrorMsgData>();

    /**
     * Transient fields are not serialized with the procedure; they hold runtime objects that
     * cleanUp releases.
     */
    private transient CheckAPNsListTask taskCheckAPNs;

    /**
     * Each receiver is null while unregistered, so unregisterBroadcastReceivers can be called
     * repeatedly without unregistering twice.
     */
    private transient BroadcastReceiver sendSMSBroadcastReceiver;
    private transient BroadcastReceiver deliverySMSBroadcastReceiver;
    private transient BroadcastReceiver receiveErrorSMSBroadcastReceiver;
    private transient BroadcastReceiver receiveConfigSMSBroadcastReceier;

    /**
     * Created in initializeTransientFields; it runs the SMS timeout callback and is cleared by
     * cancelAllScheduledEvents.
     */
    private transient Handler handler;
    private transient CountDownTimer waitTimer;


    @Override
    protected boolean isConfigurationObligatory()
    {
        return true;
    }


    @Override
    public void initialize(Attributes atts)
    {
        // Every key is read with the same XMLUtils helper. Long.valueOf throws
        // NumberFormatException if a timeout is not numeric.
        telekomAPNQueryPhoneNumber = XMLUtils.getAttribute(atts, "apn_query_phone_number", "TestAPNCheck");
        apnSMSReceiveTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(atts, "apn_sms_receive_timeout_msec", "TestAPNCheck"));

        // Builds the column mask from attributes named check_ plus the column name. For example,
        // check_apn="true" enables index 1. Boolean.valueOf gives false for any text other than a
        // case-insensitive "true".
        for (int nAPNField = 0; nAPNField < TestedAPNData.Field.NUM_OF; ++nAPNField) {
            mustCheckField[nAPNField] = Boolean.valueOf(XMLUtils.getAttribute(
                atts,
                "check_" + TestedAPNData.Field.DB_COLUMNS[nAPNField],
                "TestAPNCheck"));
        }

        nManuallyFixApnTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(atts, "manually_fix_apn_timeout_msec", "TestAPNCheck"));       
    }


    @Override
    public void onNestedXMLElementStarted(String localName, Attributes atts)
    {
        // Each correct_apn element becomes one candidate and each apn_sms_error_key_phrase element
        // one phrase; any other nested tag fails the configuration.
        if (localName.equals("correct_apn")) {
            TestedAPNData data = new TestedAPNData(atts);
            correctAPNs.add(data);
        }
        else if (localName.equals("apn_sms_error_key_phrase")) {
            SMSErrorMsgData data = new SMSErrorMsgData(atts);
            smsErrorMsgDatabase.add(data);
        }
        else {
            throw new ConfigurationException("invalid nested tag '" + localName + "' in APN test configuration!");    
        }
    }


    @Override
    public void onNestedXMLElementEnded(String localName)
    {

    }


    @Override
    public void verify() throws ConfigurationException
    {
        // Both lists must be non-empty because the APN check and the error-SMS matching iterate
        // them with no fallback.
        if (correctAPNs.isEmpty()) {
            throw new ConfigurationException("No correct APNs specified for APN test!");
        }
        if (smsErrorMsgDatabase.isEmpty()) {
            throw new ConfigurationException("No SMS errorKeyPhrases specified for APN test!");
        }
        if (telekomAPNQueryPhoneNumber.length() == 0) {
            throw new ConfigurationException("'apn_query_phone_number' must not be empty!");
        }
        // Both timeouts must be at least 1000 ms, so a value of 999 is rejected here rather than
        // producing an almost instant timeout at run time.
        if (nManuallyFixApnTimeoutMsec < 1000 || apnSMSReceiveTimeoutMsec < 1000) {
            throw new ConfigurationException("Timeouts should be set to at least 1000 ms");        
        }
    }


    /**
     * Checks the APN list in the background once a Telekom SIM is detected.
     */
    @Override
    public void run()
    {
        // The SIM check comes before the IMSI check, so a missing SIM is reported with its own
        // message. Only when both pass does the asynchronous APN check start; its result arrives
        // later through onPostExecute.
        if (SIMUtils.isSimDetected() == false) {
            test.onResultImpossible(App.get().getString(R.string.APN_IMPOSSILBE_NO_SIM));
        } else if (App.get().isImsiValid() == false) {
            test.onResultImpossible(App.get().getString(R.string.APN_IMPOSSILBE_NOT_TELEKOM_SIM));
        } else {
            taskCheckAPNs = new CheckAPNsListTask();
            taskCheckAPNs.execute(DiagnosticsActivity.get()); 
        }
    }
    
    private void reportSuccess()
    {
        reportResult(true, 0);
    }


    protected void reportFailure(int nCommentResId)
    {
        reportResult(false, nCommentResId);
    }


    /**
     * cleanUp runs first so no timer, receiver or delayed popup can fire after the test has
     * completed. A comment id of 0 means the result carries no comment.
     */
    private void reportResult(boolean bResult, int nCommentResId)
    {
        Logger.dbg(TAG, "Reporting result "+bResult);
        cleanUp();

        TestResult result = new TestResult();
        result.data = Boolean.valueOf(bResult);
        if (nCommentResId != 0) {
            result.comment = App.get().getString(nCommentResId);
        }
        test.onCompleted(result);
    }


    @Override
    public void abort()
    {
        skipTest();
    }


    /**
     * Used by abort, the Skip buttons of the progress popups and the prerequisite fallback in
     * onAPNChecked.
     */
    private void skipTest()
    {
        cleanUp();
        test.onSkipped();
    }


    /**
     * Like reportResult, but the result never carries a comment; used when mobile data comes up
     * after a manual fix.
     */
    private void completeTest(boolean bResult)
    {
        cleanUp();
        TestResult result = new TestResult();
        result.data = bResult;
        test.onCompleted(result);
    }


    /**
     * Each step checks for or clears its own state, so cleanUp can run at any stage of the flow
     * and more than once.
     */
    private void cleanUp()
    {
        cancelTimer();
        GUIUtils.dismissPopup();
        cancelAPNCheckIfStillRunning();
        unregisterBroadcastReceivers();
        cancelAllScheduledEvents();
    }


    private void cancelTimer()
    {
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
        bIsWaitingForMobileData = false;        
    }


    private void cancelAPNCheckIfStillRunning()
    {
        if (taskCheckAPNs != null) {
            // cancel(false) does not interrupt the worker thread. AsyncTask then calls onCancelled
            // instead of onPostExecute, so onAPNChecked is not reached for a cancelled check.
            taskCheckAPNs.cancel(false);
            taskCheckAPNs = null;
        }
    }


    @Override
    protected void initializeTransientFields()
    {
        // new Handler() binds to the looper of the thread that calls this method; the delayed
        // timeout runs on that thread.
        handler = new Handler();        
    }


    private void onAPNChecked()
    {
        // Success has three sources: a matching APN row, the App-wide override flag, or a live
        // mobile data connection, since working data shows the APN is usable.
        if (wasCorrectAPNFound || App.get().bApnCheckAlwaysCorrect || NetworkUtils.isMobileDataConnected())
            reportSuccess();
        else { //no mobile data
            // On API 17 and later, enabled Wi-Fi or disabled mobile data means missing mobile data
            // says nothing about the APN, so the test is skipped instead of offering a fix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && (NetworkUtils.isWiFiEnabled() || !NetworkUtils.isMobileDataEnabled()))
            {
                // If the mobile-data test exists and has failed, the skip is attributed to that
                // prerequisite; otherwise a plain skip is reported.
                Test mobileDataEnabledTest = DiagnosticsModel.get().getTestByName("TestMobileDataEnabled");
                if (mobileDataEnabledTest != null && mobileDataEnabledTest.isResultNotOk()) {
                    Logger.info(TAG, "skipping test on prereqs missing: " + mobileDataEnabledTest.getTitle());
                    test.skipOnPrereqMissing(mobileDataEnabledTest);
                } else {
                    Logger.warn(TAG, "skipping test on prereqs missing, null");
                    skipTest();
                }
                return;
            }

            // Only reached when data is missing even though the checked conditions should allow
            // it; the user chooses between failing the test and the SMS request.
            askIfWantsToFixApn();
        }
    }

    
    protected void askIfWantsToFixApn()
    {
        GUIUtils.showPopupBtn2(
                DiagnosticsActivity.get(),
                R.drawable.bg_popup_bad, 0,
                R.string.APN_BAD_INSTRUCTIONS_MESSAGE, 0,
                R.string.NO, R.drawable.button_bad, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GUIUtils.dismissPopup();
                    reportFailure(R.string.APN_BAD_SMS_CANCELED);
                }
            },
            R.string.YES, R.drawable.button_neutral, new View.OnClickListener()
                {
                    @Override
            public void onClick(View v) {
            GUIUtils.dismissPopup();
            attemptToGetAPNFromTelekomImmediately();
            }
        }, false
     );
    
     // The highlighted text view belongs to the popup that showPopupBtn2 has just created, so this
     // lookup must follow that call.
     TextView txtCol = (TextView) GUIUtils.getPopup().findViewById(R.id.txt_popup_message_highlighted); 
     txtCol.setVisibility(View.VISIBLE);
     setTextToView(txtCol);
    }

    /**
     * Colours the warning header in front of the body text. The header is the prefix of the
     * combined text, so indexOf returns 0. For example, a 9-character header gives a span from 0
     * to 9.
     */
    protected void setTextToView(TextView txtCol)
    {
        String sHighlighted = App.get().getString(R.string.APN_BAD_INSTRUCTIONS_MESSAGE_WARN_HEADER);
        String sBody        = App.get().getString(R.string.APN_BAD_INSTRUCTIONS_MESSAGE_WARN);
        String sTotal       =  sHighlighted + sBody;
        
        Spannable WordtoSpan = new SpannableString(sTotal);
        int startInd = sTotal.indexOf(sHighlighted);
        int endInd = startInd + sHighlighted.length() ;
        int magenta = App.get().getResources().getColor(R.color.text_magenta);
        
        try{

        WordtoSpan.setSpan(new ForegroundColorSpan(magenta), startInd, endInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtCol.setText(WordtoSpan);
       
        }
        catch (Exception e){
            Logger.dbg(TAG, "can't set Spannable. No highlighting in popup"); 
            txtCol.setText(sTotal);
        }
        
    }

    
    private void attemptToGetAPNFromTelekomImmediately()
    {
        // The SIM is checked again because it may have been removed since run. Without a SIM an
        // exception is reported instead of a result.
        if (SIMUtils.isSimDetected() == false) {
            test.onException(new RuntimeException("Cannot send SMS to Telekom to get proper APN configuration " +
                "because SIM is not detected. Make sure that APN test has SIM functional and IMSI " +
                "tests as prereqs!"));
        } else {
            // The SMS is sent first, then the timeout is armed, then the progress popup replaces
            // the question popup that the YES handler dismissed.
            sendSMSQuery();
            scheduleToFailTestIfNoSMSReceivedAfterDelay();
            showProgressBar();
        }
    }
    
    
    private void sendSMSQuery()
    {
        String sImei = null;
        try {
            // getDeviceId can throw, for example a SecurityException without phone-state
            // permission; the error is logged and the fixed fallback digits below are used.
            TelephonyManager telephonyManager = (TelephonyManager)App.get().getSystemService(Context.TELEPHONY_SERVICE);
            sImei = telephonyManager.getDeviceId();
        }
        catch (Exception e) {
            Logger.error(TAG, "can't get imei ", e);
        }
        if (sImei == null) {
            sImei="000000000";
        }
      // The request text is the first eight characters of the device id followed by "#internet".
      // For example, "123456789012345" gives "12345678#internet".
      String smsText = sImei.substring(0, 8) + "#internet";
      
      Logger.dbg(TAG, "sms text: "+smsText);
      // Receivers are registered before sending so the sent and delivered broadcasts, and a quick
      // reply, cannot arrive unheard.
      registerBroadcastReceivers();
      
      // The action strings of these PendingIntents must match the IntentFilters in listenToSMSSent
      // and listenToSMSDelivery.
      PendingIntent sentPI = PendingIntent.getBroadcast(DiagnosticsActivity.get(), 0, new Intent("SMS_SENT"), 0);
      PendingIntent deliveredPI = PendingIntent.getBroadcast(DiagnosticsActivity.get(), 0, new Intent("SMS_DELIVERED"), 0);

      SmsManager.getDefault().sendTextMessage(
          telekomAPNQueryPhoneNumber,
          null,
          smsText,
          sentPI,
          deliveredPI);
    }


    private void showProgressBar()
    {
        GUIUtils.showPopupIndeterminateProgress(
            DiagnosticsActivity.get(),
            R.drawable.bg_popup_neutral,
            R.string.PLEASE_WAIT,
            R.string.APN_WAITING_MESSAGE,
            0,
            R.string.SKIP,
            R.drawable.button_neutral,
            new View.OnClickListener()
            {        
                @Override
                public void onClick(View v)
                {
                    skipTest();
                }
            }
        );
    }

    
    private void registerBroadcastReceivers()
    {
        listenToSMSSent();
        listenToSMSDelivery();
        listenToErrorSMS();
        listenToConfigSMS();
    }


    /**
     * The sent callback turns SmsManager error codes into messages. On any error it unregisters
     * all four receivers, so no reply is waited for, and then shows the error popup with the reset
     * option.
     */
    private void listenToSMSSent()
    {
        sendSMSBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (getResultCode() != Activity.RESULT_OK) {

                    int nErrorMsg;
                    // Codes without a case here share the generic failure message.
                    switch (getResultCode()) {
                    case SmsManager.RESULT_ERROR_RADIO_OFF: nErrorMsg = R.string.APN_SMS_NOT_SENT_RADIO_OFF; break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE: nErrorMsg = R.string.APN_SMS_NOT_SENT_NO_SERVICE; break;
                    case SmsManager.RESULT_ERROR_NULL_PDU: nErrorMsg = R.string.APN_SMS_NOT_SENT_NULL_PDU; break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE: nErrorMsg = R.string.APN_SMS_NOT_SENT_GENERIC_FAILURE; break;
                    default: nErrorMsg = R.string.APN_SMS_NOT_SENT_GENERIC_FAILURE; break;
                    }

                    Toast.makeText(App.get(), App.get().getString(nErrorMsg), Toast.LENGTH_SHORT).show();
                    unregisterBroadcastReceivers();
                    bApnFixBySmsFailed = true;
                    showErrorSmsNotSentOrNotDelivered(nErrorMsg);
                } else {
                    Toast.makeText(App.get(), App.get().getString(R.string.APN_SMS_SENT), Toast.LENGTH_SHORT).show();
                    bApnFixBySmsFailed = false;
                }
            }
        };

        //register broadcast
        DiagnosticsActivity.get().registerReceiver(sendSMSBroadcastReceiver, new IntentFilter("SMS_SENT"));
    }


    /**
     * Delivery reports follow the same pattern: RESULT_CANCELED has its own message and other
     * non-OK codes use the generic one.
     */
    private void listenToSMSDelivery()
    {
        deliverySMSBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (getResultCode() != Activity.RESULT_OK) {

                    int nErrorMsg;
                    switch (getResultCode()) {
                    case Activity.RESULT_CANCELED: nErrorMsg = R.string.APN_SMS_FROM_TELEKOM_FAILED_TO_DELIVER; break;
                    default:                       nErrorMsg = R.string.APN_SMS_NOT_SENT_GENERIC_FAILURE;       break;
                    }

                    Toast.makeText(App.get(), App.get().getString(nErrorMsg), Toast.LENGTH_SHORT).show();
                    unregisterBroadcastReceivers();
                    bApnFixBySmsFailed = true;
                    showErrorSmsNotSentOrNotDelivered(nErrorMsg);
                } else {
                    Toast.makeText(App.get(), App.get().getString(R.string.APN_SMS_DELIVERED), Toast.LENGTH_SHORT).show();
                    bApnFixBySmsFailed = false;
                }
            }
        };

        //register broadcast
        DiagnosticsActivity.get().registerReceiver(deliverySMSBroadcastReceiver, new IntentFilter("SMS_DELIVERED"));
    }


    /**
     * Catches text replies. Each broadcast may hold several message parts; every body is searched
     * for every configured phrase by substring. The first hit shows the not-supported popup and
     * stops scanning.
     */
    private void listenToErrorSMS()
    {
      receiveErrorSMSBroadcastReceiver = new BroadcastReceiver() {
    
          @Override
          public void onReceive(Context context, Intent intent)
          {
              if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                  // The toast appears for any incoming text message, whether or not it matches a
                  // phrase.
                  Toast.makeText(App.get(), App.get().getString(R.string.APN_SMS_RECEIVED), Toast.LENGTH_SHORT).show();

                  for (SmsMessage message : SMSUtils.getSmsMessagesFromIntent(intent)) {
                      String sMessageBody = message.getMessageBody();
                      Logger.dbg(TAG, "ErrorSMS: " + sMessageBody);
                      
                      for (SMSErrorMsgData smsFromDatabase : smsErrorMsgDatabase) {
                          String smsFromDatabaseText = smsFromDatabase.values[SMSErrorMsgData.Field.VALUE];
                          Logger.dbg(TAG, "currently checking: "+smsFromDatabaseText);
                          if (sMessageBody.contains(smsFromDatabaseText)) {
                              showErrorDeviceNotSupportedByTelekom();
                              return;
                          }
                      }
                  }
              }
          }
      };

      IntentFilter filterReceiveErrorSMS = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
      // High priority places this receiver ahead of lower-priority receivers for the ordered SMS
      // broadcast.
      filterReceiveErrorSMS.setPriority(999);

      //register broadcast
      DiagnosticsActivity.get().registerReceiver(receiveErrorSMSBroadcastReceiver, filterReceiveErrorSMS);
    }
    
    
    /**
     * Catches data SMS, which is how configuration replies arrive; any data SMS matching the
     * filter counts as settings received.
     */
    private void listenToConfigSMS()
    {
        receiveConfigSMSBroadcastReceier = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                Toast.makeText(
                    DiagnosticsActivity.get(),
                    App.get().getString(R.string.APN_SMS_RECEIVED),
                    Toast.LENGTH_LONG
                ).show();

                if (intent.getAction().equals(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION)) {
                    reportSuccessAfterAPNSettingsReceived();
                }
            }
        };

        IntentFilter filterReceiveConfigSMS = new IntentFilter(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION);
        // Data SMS intents carry a data URI, so the filter needs the "sms" scheme, or no broadcast
        // would match it.
        filterReceiveConfigSMS.addDataScheme("sms");
        filterReceiveConfigSMS.setPriority(999);

        //register broadcast
        DiagnosticsActivity.get().registerReceiver(receiveConfigSMSBroadcastReceier, filterReceiveConfigSMS);
    }


    private void unregisterBroadcastReceivers()
    {
      // Unregistering a receiver that is not registered throws IllegalArgumentException; clearing
      // each field after removal prevents a second attempt.
      if (sendSMSBroadcastReceiver != null) {
          DiagnosticsActivity.get().unregisterReceiver(sendSMSBroadcastReceiver);
          sendSMSBroadcastReceiver = null;
      }
      if (deliverySMSBroadcastReceiver != null) {
          DiagnosticsActivity.get().unregisterReceiver(deliverySMSBroadcastReceiver);
          deliverySMSBroadcastReceiver = null;
      }
      if (receiveErrorSMSBroadcastReceiver != null) {
          DiagnosticsActivity.get().unregisterReceiver(receiveErrorSMSBroadcastReceiver);
          receiveErrorSMSBroadcastReceiver = null;
      }
      if (receiveConfigSMSBroadcastReceier != null) {
          DiagnosticsActivity.get().unregisterReceiver(receiveConfigSMSBroadcastReceier);
          receiveConfigSMSBroadcastReceier = null;
      }
    }


    /**
     * If no reply has cancelled it, the popup is shown after apnSMSReceiveTimeoutMsec, for example
     * 20000 ms after sending. cancelAllScheduledEvents removes it once any outcome is known.
     */
    private void scheduleToFailTestIfNoSMSReceivedAfterDelay()
    {
        handler.postDelayed(
            new Runnable()
            {
                @Override
                public void run()
                {
                    showPopupOnAPNTimeout();    
                }
            },
            apnSMSReceiveTimeoutMsec);
    }


    /**
     * At timeout the user either fails the test or moves to the manual reset. The SMS receivers
     * stay registered until cleanUp runs.
     */
    private void showPopupOnAPNTimeout()
    {
        GUIUtils.showPopupBtn2(
          DiagnosticsActivity.get(),
          R.drawable.bg_popup_neutral, R.string.APN_SMS_TIMEOUT_HEADER,
          R.string.APN_SMS_TIMEOUT_MESSAGE,
          R.drawable.info_popup,
          R.string.CANCEL, R.drawable.button_neutral, new View.OnClickListener()
          {
              @Override
            public void onClick(View v) {
            GUIUtils.dismissPopup();
            reportFailure(R.string.APN_SMS_RECEIVE_TIMEOUT);
            }
          },
          R.string.APN_FIX_CHOICE_BTN_RESET, R.drawable.button_neutral, new View.OnClickListener()
          {       
              @Override
            public void onClick(View v) {
            GUIUtils.dismissPopup();
            askToResetAPN();
            }
        }, false
     );
    }


    private void cancelAllScheduledEvents()
    {
        if (handler != null) {
            // A null token removes every pending callback and message of this handler, which
            // covers the SMS timeout.
            handler.removeCallbacksAndMessages(null);
        }    
    }


    private void reportSuccessAfterAPNSettingsReceived()
    {
        // The timeout is cancelled first so its popup cannot replace the success popup; the
        // success result is sent only after OK is pressed.
        cancelAllScheduledEvents();
        GUIUtils.showPopupBtn1(
            DiagnosticsActivity.get(),
            R.drawable.bg_popup_good,
            R.string.APN_SMS_NEW_APN_HEADER,
            R.string.APN_SMS_NEW_APN_MESSAGE,
            R.drawable.status_ok,
            R.string.OK,
            R.drawable.button_neutral,
            new View.OnClickListener()
            {
                @Override
            public void onClick(View v) {
            GUIUtils.dismissPopup();
            reportSuccess();
            }
        }
     );

    }


    /**
     * Pending callbacks are cancelled, then the error message is joined with the reset description
     * by a blank line. The close button always reports the generic failure comment, whatever
     * nErrorMsgId was.
     */
    private void showErrorSmsNotSentOrNotDelivered(int nErrorMsgId)
    {
        cancelAllScheduledEvents();
        String sErrorMsg = App.get().getString(nErrorMsgId);
        String sReset = App.get().getString(R.string.APN_FIX_CHOICE_RESET_DESC);
        String sTotal = sErrorMsg + "\n\n" + sReset;

        GUIUtils.showPopupBtn2(
            DiagnosticsActivity.get(),
            R.drawable.bg_popup_bad,
            App.get().getString(R.string.APN_FAIL_MESSAGE_HEADER), sTotal,
            R.drawable.status_problem,
            App.get().getString(R.string.CLOSE), R.drawable.button_neutral, new View.OnClickListener()
                {
                    @Override
            public void onClick(View v) {
            GUIUtils.dismissPopup();
            reportFailure(R.string.APN_SMS_NOT_SENT_GENERIC_FAILURE);
            }
            },
            App.get().getString(R.string.APN_FIX_CHOICE_BTN_RESET), R.drawable.button_neutral, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GUIUtils.dismissPopup();
                    askToResetAPN();
                }
            }, false
         );
    }


    private void showErrorDeviceNotSupportedByTelekom()
    {
        // Cancels the SMS timeout so only this popup decides the next step: fail, or go on to the
        // manual reset.
        cancelAllScheduledEvents();
        GUIUtils.showPopupBtn2(
            DiagnosticsActivity.get(),
                R.drawable.bg_popup_bad,
                R.string.APN_FAIL_MESSAGE_HEADER,
                R.string.APN_ERROR_DEVICE_NOT_FROM_TELEKOM,
                R.drawable.status_problem,
                R.string.CLOSE,
                R.drawable.button_neutral,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        GUIUtils.dismissPopup();
                        reportFailure(R.string.APN_ERROR_DEVICE_NOT_FROM_TELEKOM);
                    }
                },
                R.string.APN_FIX_CHOICE_BTN_RESET, R.drawable.button_neutral, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        GUIUtils.dismissPopup();
                        askToResetAPN();
                    }
                },
                false
             );
    }
    
    
    /**
     * Continue opens the system APN settings and starts polling right away, while the settings
     * screen is open; Cancel fails the test with the reset-cancelled comment.
     */
    protected void askToResetAPN()
    {
        GUIUtils.showPopupBtn2
        (
            DiagnosticsActivity.get(),
                R.drawable.bg_popup_bad, 0,
                R.string.APN_FIX_CHOICE_RESET_MESSAGE, 0,
                R.string.CANCEL, R.drawable.button_bad, new View.OnClickListener()
                {
                    @Override
            public void onClick(View v) {
            GUIUtils.dismissPopup();
            reportFailure(R.string.APN_BAD_RESET_CANCELED);
            }
                },
            R.string.CONTINUE, R.drawable.button_neutral, new View.OnClickListener()
                {
                    @Override
            public void onClick(View v) {
            GUIUtils.dismissPopup();
            DiagnosticsActivity.get().startActivityForResult(new Intent(Settings.ACTION_APN_SETTINGS), 0);
            waitForChange(R.string.APN_VERIFYING_IF_FIX_SUCCESSFUL);
            }
        }, false
     );
    
}

    /**
     * Polls connectivity every 2000 ms for nManuallyFixApnTimeoutMsec. For example, 30000 ms gives
     * about 15 checks before onFinish.
     */
    private void waitForChange(int nWaitingMsg)
    {
        int countDownInterval = 2000;

        bIsWaitingForMobileData = true;
        waitTimer = new CountDownTimer(nManuallyFixApnTimeoutMsec, countDownInterval)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // The flag prevents a second completion if another tick sees the connection before
                // the timer has stopped.
                if (NetworkUtils.isMobileDataConnected() && bIsWaitingForMobileData) {
                    onMobileDataConnected();
                    bIsWaitingForMobileData = false;
                }
            }


            @Override
            public void onFinish()
            {
                // onFinish alerts only when no tick has found mobile data.
                if (bIsWaitingForMobileData) {
                    showalertWhenNoInternet();
                }
            }
        }.start();

        // Skip ends the wait through skipTest, whose cleanUp cancels the timer.
        GUIUtils.showPopupIndeterminateProgress(
            DiagnosticsActivity.get(),
            R.drawable.bg_popup_neutral,
            R.string.PLEASE_WAIT,
            nWaitingMsg,
            0,
            R.string.SKIP,
            R.drawable.button_neutral,
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    skipTest();
                }
            }
        );
    }

    
    private void onMobileDataConnected()
    {
        // The timer is cancelled before the result is reported so no later tick or onFinish acts
        // on a completed test.
        cancelTimer();
        completeTest(true);
    }
    
    
    /**
     * Connectivity is checked once more when OK is pressed, so a connection that came up while the
     * alert was open still counts as success; otherwise the failure is reported with the
     * reset-failed comment.
     */
    void showalertWhenNoInternet() {
        GUIUtils.showPopupBtn1(DiagnosticsActivity.get(), R.drawable.bg_troubleshooter, R.string.APN_FIX_CHOICE_RESET_HEADER, R.string.APN_RESET_FIX_FAILED
        , R.drawable.info_popup, R.string.OK, R.drawable.button_neutral, new View.OnClickListener()
            {
                @Override
        public void onClick(View v) {
            if(NetworkUtils.isMobileDataConnected()) {
                completeTest(true);
            }
            else {
                cleanUp();
                TestResult result = new TestResult();
                result.data = false;
                result.comment = App.get().getString(R.string.APN_RESET_FIX_FAILED);
                test.onCompleted(result);
            }
        }
    }
    );
}


    /**
     * Runs the provider comparison off the UI thread. It returns any exception instead of throwing
     * it, and sets wasCorrectAPNFound for onAPNChecked.
     */
    private class CheckAPNsListTask extends AsyncTask<Context, Integer, Exception>
    {
        @Override
        protected Exception doInBackground(Context... params)
        {
            boolean isCurrentLineCorrect = false;
            Cursor cursor = null;
            try {
                // Query database
                String[] asProjection =  new String[TestedAPNData.Field.DB_COLUMNS.length];
                for (int nColumn = 0; nColumn < TestedAPNData.Field.DB_COLUMNS.length; ++nColumn) {
                    asProjection[nColumn] = TestedAPNData.Field.DB_COLUMNS[nColumn];
                }
    
                loopThroughCorrectApns:
                for (TestedAPNData correctAPN : correctAPNs) {
                    // Thread.interrupted clears the flag, so it is set again before returning
                    // early.
                    if (Thread.interrupted()) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
    
                    ContentResolver contentResolver = App.get().getContentResolver();
                    // Rows are selected by the candidate's apn value, and the other enabled
                    // columns are compared below.
                    String sSelection = TestedAPNData.Field.DB_COLUMNS[TestedAPNData.Field.APN] + "='" + correctAPN.values[TestedAPNData.Field.APN] + "'";
    
                    cursor = contentResolver.query(
                        Uri.parse("content://telephony/carriers/preferapn"),
                        asProjection,
                        sSelection,
                        null,
                        null);
    
                    // Reset per candidate; after the loop it stays true only when the labelled
                    // break left on a matching row.
                    isCurrentLineCorrect = false;
                    Logger.verb(TAG, "cursor correctAPN");
                    if (cursor.moveToFirst()) {    
                        do {
                            Logger.verb(TAG, "Checking apn entry...");
                            isCurrentLineCorrect = true;
    
                            // A row is correct only if every enabled column equals the candidate's
                            // value; the first mismatch is logged and ends the check of that row.
                            for (int nColumn = 0; nColumn < TestedAPNData.Field.NUM_OF; ++nColumn) {
                                if (!mustCheckField[nColumn]) {
                                    Logger.dbg(TAG, "Skipping field " + TestedAPNData.Field.DB_COLUMNS[nColumn]);
                                    continue;
                                }
    
                                String sValueInDB = cursor.getString(nColumn);
                                String sCorrectValue = correctAPN.values[nColumn];
    
                                // The comparison is plain string equality of the stored value and
                                // the configured value.
                                boolean isValueEqual = (sValueInDB != null || sCorrectValue == null) &&
                                               (sCorrectValue != null || sValueInDB == null) && sValueInDB.equals(sCorrectValue);
    
                                if (!isValueEqual) {
                                    isCurrentLineCorrect = false;
                                    String sMessage =
                                        "APN setting incorrect: " + TestedAPNData.Field.DB_COLUMNS[nColumn] +
                                        " expected: " + sCorrectValue + ", but found: " + sValueInDB;
                                    Logger.dbg(TAG, sMessage);
                                    break;
                                }
    
                                Logger.dbg(TAG, "Field " + TestedAPNData.Field.DB_COLUMNS[nColumn] + " is correct");
                            } //we've checked if all fields apply
    
                            if (isCurrentLineCorrect) {
                                Logger.dbg(TAG, "APN was correct!");
                                // The labelled break leaves both loops with the cursor still open;
                                // the finally block closes it.
                                break loopThroughCorrectApns;
                            }
    
                        } while (cursor.moveToNext());
                        
                    }
    
                    // Each candidate's cursor is closed before the next query reuses the variable.
                    cursor.close();
                    cursor = null;
                } //end of for each correctAPN
    
                if (!isCurrentLineCorrect) {
                    Logger.dbg(TAG, "Found no correct APN entries!");
                    wasCorrectAPNFound = false;
                }
                else {
                    Logger.dbg(TAG, "Found a correct APN entry!");
                    wasCorrectAPNFound = true;
                }
            }
            catch (Exception e) {
                // Any failure, including a query error, is returned to onPostExecute.
                // wasCorrectAPNFound is then left unchanged and onAPNChecked still runs.
                return e;
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // Clears the reference without calling onAPNChecked, so a cancelled check reports
            // nothing.
            taskCheckAPNs = null;
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            // Runs on the UI thread; an error is only logged, then the result is evaluated as for
            // a normal finish.
            super.onPostExecute(e);
            if (e != null) {
                Logger.error(TAG, "onPostExecute Error: " + e.getMessage());
            }
            taskCheckAPNs = null;
            onAPNChecked();
        }
    }


    /**
     * One key phrase from apn_sms_error_key_phrase. The three attribute values are stored by Field
     * index, and matching reads only VALUE.
     */
    public static class SMSErrorMsgData implements Serializable
    {
        private static final long serialVersionUID = 4049057824844442958L;
        public String[] values = new String[Field.NUM_OF];

        public SMSErrorMsgData(Attributes atts)
        {
            for (int nParam = 0; nParam < Field.NUM_OF; ++nParam) {
                values[nParam] = XMLUtils.getAttribute(atts, Field.DB_COLUMNS[nParam], "apn_sms_error_key_phrase");
            }
        }

        /**
         * Indices into values; DB_COLUMNS doubles as the XML attribute names, so NUM_OF must equal
         * its length.
         */
        public interface Field
        {
            int   NUM_OF         = 3;

            int   NUMBER         = 0;
            int   INTERNAL_KEY   = 1;
            int   VALUE          = 2;

            String[] DB_COLUMNS  = { "number", "internal_key", "value" };
            Class<?>[] DATA_TYPE = { String.class, String.class, String.class };
        }
    }


    /**
     * One candidate APN, read from a correct_apn element whose attribute names match the carriers
     * provider columns.
     */
    public static class TestedAPNData implements Serializable
    {
        private static final long serialVersionUID = 4049057824861642958L;

        public String[] values = new String[Field.NUM_OF];

        public TestedAPNData(Attributes atts)
        {
            for (int nParam = 0; nParam < Field.NUM_OF; ++nParam) {
                values[nParam] = XMLUtils.getAttribute(atts, Field.DB_COLUMNS[nParam], "correct_apn");
            }
        }

        /**
         * Order matters here: the indices address values, DB_COLUMNS, the check_* mask and the
         * query projection together. Adding a column means changing NUM_OF, DB_COLUMNS and
         * DATA_TYPE together, and adding a check_ attribute to the configuration.
         */
        public interface Field
        {
            int NUM_OF        = 16;

            int NAME          = 0;
            int APN           = 1;
            int PROXY         = 2;
            int PORT          = 3;
            int USER_NAME     = 4;
            int PASSWORD      = 5;
            int SERVER        = 6;
            int MMSC          = 7;
            int MMS_PROXY     = 8;
            int MMS_PORT      = 9;
            int NUMERIC       = 10;
            int MCC           = 11;
            int MNC           = 12;
            int AUTH_TYPE     = 13;
            int APN_TYPE      = 14;
            int CURRENT       = 15;

            String[] DB_COLUMNS =  {
                "name", "apn", "proxy", "port",
                "user", "password", "server",
                "mmsc", "mmsproxy", "mmsport",
                "numeric", "mcc", "mnc",
                "authtype", "type", "current"
            };

            /**
             * Declared per column; authtype and current are listed as Integer, the other columns
             * as String.
             */
            @SuppressWarnings("unchecked")
            Class<?>[] DATA_TYPE = {
                String.class, String.class, String.class, String.class,
                String.class, String.class, String.class, String.class,
                String.class, String.class, String.class, String.class,
                String.class, Integer.class, String.class, Integer.class
            };
        }
    }
}
