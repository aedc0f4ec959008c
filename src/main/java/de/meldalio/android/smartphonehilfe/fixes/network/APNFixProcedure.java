/*
 * Repairs the device's APN entries against the list of required APNs held by the procedure of the
 * test named "TestAPN", then makes the first required APN the preferred one. run() looks up that
 * procedure and starts an AsyncTask whose background step queries the telephony carriers provider,
 * inserts absent APNs and overwrites mismatching rows. It then confirms the first APN by an
 * exact-match query and rewrites the preferapn table. The background step writes bIsSuccess and
 * sDetails, and onPostExecute hands them to the fix on the UI thread. abort() cancels the task,
 * after which AsyncTask calls onCancelled instead of onPostExecute, so no result is reported.
 */
package de.meldalio.android.smartphonehilfe.fixes.network;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.FixProcedure;
import de.meldalio.android.smartphonehilfe.engine.Solution;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.tests.network.APNTestProcedure;
import de.meldalio.android.smartphonehilfe.tests.network.APNTestProcedure.TestedAPNData;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

// implements the actual fix
public class APNFixProcedure extends FixProcedure {
    private static final long serialVersionUID = -7549871889504666996L;

    private transient APNTestProcedure testProcedure;
    private transient FixAPNsListTask taskFixAPNs;

    /**
     * Stays FAILURE unless the final preferred-APN step succeeds; early returns from the
     * background step therefore report failure.
     */
    private int bIsSuccess = Solution.FAILURE;
    private String sDetails = "";

    @Override
    public void initialize(Attributes attrs) throws ConfigurationException {
    }

    @Override
    public void verify() throws ConfigurationException {
    }

    @Override
    public void run() {
        Test test = DiagnosticsModel.get().getTestByName("TestAPN");
        if (test == null) {
            fix.onFixProcedureCompleted(Solution.FAILURE, "TestAPN wasn't found. Check your configuration files!");
            return;
        }
        // The list correctAPNs of this procedure drives every step of the task, and the task reads
        // it through this field.
        testProcedure = (APNTestProcedure) test.getTestProcedure();

        taskFixAPNs = new FixAPNsListTask();
        taskFixAPNs.execute(DiagnosticsActivity.get());
    }

    private void reportResult() {
        fix.onFixProcedureCompleted(bIsSuccess, sDetails);
    }

    @Override
    protected void initializeTransientFields() {
    }

    @Override
    protected void abort() {
        if (taskFixAPNs != null) {
            taskFixAPNs.cancel(true);
            taskFixAPNs = null;
        }
    }

    @Override
    protected void pause() {
        // do nothing
    }

    @Override
    protected void resume() {
        // do nothing
    }

    private class FixAPNsListTask extends AsyncTask<Context, Integer, Exception> {
        @Override
        protected Exception doInBackground(Context... contexts) {
            Cursor c = null;

            try {
                ContentResolver cr = App.get().getContentResolver();

                // initialize flags
                int nNumRequiredAPNs = testProcedure.correctAPNs.size();
                // Parallel per-APN flags, indexed like correctAPNs; anIncorrectAPNId stays 0 for
                // an APN with no mismatching row.
                boolean[] abIsAPNPresent = new boolean[nNumRequiredAPNs];
                boolean[] abIsAPNCorrect = new boolean[nNumRequiredAPNs];
                int[] anIncorrectAPNId = new int[nNumRequiredAPNs];

                // create projection
                String[] asProjection = new String[TestedAPNData.Field.DB_COLUMNS.length + 1];
                for (int nColumn = 0; nColumn < TestedAPNData.Field.DB_COLUMNS.length; nColumn++) {
                    asProjection[nColumn] = TestedAPNData.Field.DB_COLUMNS[nColumn];
                }
                int nIdColumn = asProjection.length - 1;
                asProjection[nIdColumn] = "_id";

                // Check which APNs are present and look for incorrect entries
                for (int nAPN = 0; nAPN < nNumRequiredAPNs; nAPN++) {
                    // Restores the interrupt flag that Thread.interrupted() cleared; cancel(true)
                    // from abort() interrupts this thread, and the null return leaves bIsSuccess
                    // at FAILURE.
                    if (Thread.interrupted()) {
                        Thread.currentThread().interrupt();
                        Logger.dbg("APNFixProcedure", "interrupted");
                        return null;
                    }
                    TestedAPNData correctAPN = testProcedure.correctAPNs.get(nAPN);
                    // Rows are matched by column 1 alone, so several rows can share it and each is
                    // checked in the loop below.
                    String sSelection = TestedAPNData.Field.DB_COLUMNS[1] + "='" + correctAPN.values[1] + "'";
                    c = cr.query(Uri.parse("content://telephony/carriers"), asProjection, sSelection, null, null);
                    // An empty cursor marks the APN as absent, which leads to an insert in the
                    // second pass.
                    if (c.moveToFirst()) {
                        abIsAPNPresent[nAPN] = true;

                        boolean bHasCorrectLine = false;
                        // Walks rows until one matches the first 16 columns. Example: two rows
                        // share the name, row _id 7 differs in one column and row _id 9 matches
                        // everything; id 7 is recorded, then row 9 sets bHasCorrectLine and the
                        // loop stops. If no row matches, anIncorrectAPNId keeps the id of the last
                        // row examined.
                        do {
                            boolean bIsLineCorrect = true;
                            for (int nColumn = 0; nColumn < 16; nColumn++) {
                                String sValueInDB = c.getString(nColumn);
                                String sCorrectValue = correctAPN.values[nColumn];
                                // Null-aware equality: two nulls count as equal, one null against
                                // a value counts as different, otherwise equals() decides.
                                if (((sValueInDB == null) && (sCorrectValue != null))
                                        || ((sCorrectValue == null) && (sValueInDB != null))
                                        || ((sValueInDB != null) && !sValueInDB.equals(sCorrectValue))) {
                                    bIsLineCorrect = false;
                                    anIncorrectAPNId[nAPN] = Integer.valueOf(c.getString(nIdColumn));
                                    break;
                                }
                            }
                            if (bIsLineCorrect) {
                                bHasCorrectLine = true;
                                break;
                            } else {
                                if (!c.moveToNext()) {
                                    break;
                                }
                            }
                        } while (true);

                        // Nulling the cursor after closing keeps the finally block from closing it
                        // a second time.
                        c.close();
                        c = null;

                        if (bHasCorrectLine) {
                            abIsAPNCorrect[nAPN] = true;
                        }
                    } else {
                        c.close();
                        c = null;
                    }
                }

                // Now create/delete/update the necessary APN entries
                for (int nAPN = 0; nAPN < nNumRequiredAPNs; nAPN++) {
                    if (Thread.interrupted()) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                    TestedAPNData correctAPN = testProcedure.correctAPNs.get(nAPN);
                    // A missing APN is inserted as a full row; a null Uri means the provider
                    // stored nothing, and the null return ends the task as a failure with empty
                    // details.
                    if (!abIsAPNPresent[nAPN]) {
                        ContentValues values = buildContentValues(correctAPN);
                        Uri newAPNUri = cr.insert(Uri.parse("content://telephony/carriers"), values);
                        if (newAPNUri == null) {
                            // something went wrong -> return with failure
                            return null;
                        }
                    } else {
                        // Present but wrong: first clear current=1 on rows whose type equals
                        // values[14], then overwrite the last mismatching row found in the first
                        // pass.
                        if (!abIsAPNCorrect[nAPN]) {
                            // remove preferred flag
                            ContentValues cvRemovePreferred = new ContentValues();
                            cvRemovePreferred.put("current", 0);
                            String sWhere = "current=1 AND type='" + correctAPN.values[14] + "'";
                            cr.update(Uri.parse("content://telephony/carriers"), cvRemovePreferred, sWhere, null);

                            ContentValues values = buildContentValues(correctAPN);
                            sWhere = "_id=" + anIncorrectAPNId[nAPN];
                            int nRowsUpdated = cr.update(Uri.parse("content://telephony/carriers"), values, sWhere, null);
                            // Zero updated rows means the recorded _id no longer matched a row,
                            // which ends the task as a failure.
                            if (nRowsUpdated == 0) {
                                // something went wrong -> return with failure
                                return null;
                            }
                        }
                    }
                }

                // ok, now that we've done everything correctly so far, verify if the preferred APN has been correctly set and set it if neccessary.
                boolean bCouldSetPreferredAPN = false;
                // Only correctAPNs entry 0 becomes preferred; with an empty list
                // bCouldSetPreferredAPN stays false and the result is FAILURE.
                if (nNumRequiredAPNs > 0) {
                    int nAPN = 0;
                    if (Thread.interrupted()) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                    TestedAPNData correctAPN = testProcedure.correctAPNs.get(nAPN);
                    StringBuilder sbSelection = new StringBuilder();
                    // Every config column must match, with String columns quoted and an empty
                    // (null) value as IS NULL. A hit confirms that the insert or update above
                    // actually produced the configured row.
                    for (int nColumn = 0; nColumn < TestedAPNData.Field.DB_COLUMNS.length; nColumn++) {
                        // Example with placeholder columns: values {"x", null, "5"} where the
                        // third column is an Integer give "a='x' AND b IS NULL AND c=5".
                        if (nColumn >= 1) {
                            sbSelection.append(" AND ");
                        }
                        sbSelection.append(TestedAPNData.Field.DB_COLUMNS[nColumn]);
                        if (correctAPN.values[nColumn] == null) {
                            sbSelection.append(" IS NULL");
                            continue;
                        }
                        sbSelection.append("=");
                        if (TestedAPNData.Field.DATA_TYPE[nColumn].equals(String.class)) {
                            sbSelection.append("'").append(correctAPN.values[nColumn]).append("'");
                        } else {
                            sbSelection.append(correctAPN.values[nColumn]);
                        }
                    }
                    String sSelection = sbSelection.toString();
                    c = cr.query(Uri.parse("content://telephony/carriers"), asProjection, sSelection, null, null);
                    int nID = 0;
                    // No hit means the provider holds no row equal to the configuration after the
                    // writes above, and the message below blames the mcc, mnc and numeric values
                    // at indices 11, 12 and 10.
                    boolean bWasAPNAddedSuccessfully = c.moveToFirst();
                    if (bWasAPNAddedSuccessfully) {
                        nID = c.getInt(nIdColumn);
                    }
                    c.close();
                    c = null;

                    if (!bWasAPNAddedSuccessfully) {
                        // Appended rather than assigned, so onPostExecute can add an exception
                        // message after it.
                        sDetails += "\nError in test_config.xml: APN " + correctAPN.values[1] + " could not be inserted into APN database: mcc="
                                + correctAPN.values[11] + ", mnc=" + correctAPN.values[12] + " and numeric=" + correctAPN.values[10]
                                + " don't correspond to those of the SIM card!";
                        Logger.error("APNFixProcedure", sDetails);
                    } else {

                        // delete previous settings of preferred APN and write down new ones
                        ContentValues values = buildContentValues(correctAPN);
                        // Every existing preferapn row is deleted before one row is inserted, with
                        // the configured values plus apn_id set to the _id just found.
                        int nRowsDeleted = cr.delete(Uri.parse("content://telephony/carriers/preferapn"), null, null);
                        Logger.dbg("APNFixProcedure", "Deleted " + nRowsDeleted + " rows from preferapn table");
                        values.put("apn_id", nID);
                        cr.insert(Uri.parse("content://telephony/carriers/preferapn"), values);
                        bCouldSetPreferredAPN = true;
                    }
                }
                if (bCouldSetPreferredAPN) {
                    bIsSuccess = Solution.SUCCESS;
                }
                return null;
            } catch (Exception ex) {
                bIsSuccess = Solution.FAILURE;
                return ex;
            } finally {
                // Closes a cursor left open when an exception interrupted one of the query loops.
                if (c != null) {
                    c.close();
                }
            }
        }

        /**
         * Builds the 16 configured columns: String columns are put as text, Integer columns are
         * parsed with Integer.valueOf, which throws on null or non-numeric text, and columns of
         * any other type are left out.
         */
        private ContentValues buildContentValues(TestedAPNData apnData) {
            ContentValues values = new ContentValues();
            for (int nColumn = 0; nColumn < 16; nColumn++) {
                if (TestedAPNData.Field.DATA_TYPE[nColumn].equals(String.class)) {
                    values.put(TestedAPNData.Field.DB_COLUMNS[nColumn], apnData.values[nColumn]);
                } else if (TestedAPNData.Field.DATA_TYPE[nColumn].equals(Integer.class)) {
                    Integer nValue = Integer.valueOf(apnData.values[nColumn]);
                    values.put(TestedAPNData.Field.DB_COLUMNS[nColumn], nValue);
                }
            }
            return values;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clearing the reference makes a later abort() a no-op; no result is reported for a
            // cancelled task.
            taskFixAPNs = null;
        }

        @Override
        protected void onPostExecute(Exception ex) {
            super.onPostExecute(ex);

            if (ex != null) {
                Toast.makeText(App.get(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                Logger.error("APNFixProcedure", "Error: " + ex.getMessage());
                sDetails += "Error: " + ex.getMessage();
            }
            taskFixAPNs = null;
            reportResult();
        }
    }

}
