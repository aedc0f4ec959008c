/*
 * Holds the diagnostics flow as a process-wide singleton: test groups with their tests, fixes,
 * names of tests removed from the flow, and API feature info. Construction parses four raw XML
 * resources in order (flow, test configurations, solutions, results evaluation). It then prunes
 * tests by API level and by the tests-to-run list, sorts groups and tests, stamps their flow
 * indices, and runs consistency checks that throw on bad configuration. Afterwards the model is
 * read through lookups, counters over allTests() and the two iterators. purge() and
 * loadFromStateSave() replace the shared instance.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.app.Activity;
import android.os.Build;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.math.MathUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DiagnosticsModel extends SerializableObject implements Iterable<TestGroup>
{

  private static final long serialVersionUID = -1991470850074627899L;

  private String            TAG              = "DiagnosticsModel";

  /**
   * Kept in flow order after construction: sorted by nOrder, with each group's nIndexInFlow equal
   * to its position in this list.
   */
  public List<TestGroup>    testGroups       = new ArrayList<TestGroup>();

  /**
   * Shared instance; set by the constructor, cleared by purge() and replaced by
   * loadFromStateSave().
   */
  private static DiagnosticsModel instance;

  public static DiagnosticsModel get()
  {
    return instance;
  }

  /**
   * Searched linearly by getFixByName, where the first name match wins.
   */
  List<Fix>                 fixes            = new ArrayList<Fix>();

  /**
   * Names of tests taken out of the flow during parsing; isTestRemovedFromModel matches them
   * case-insensitively. Tests dropped by TestIterator are not recorded here.
   */
  List<String>              removedTestNames = new ArrayList<String>();

  private List<APIFeatureInfo> APIFeaturesList  = new ArrayList<APIFeatureInfo>();

  private TestProcedure currenSecurityTest      = null;

  private APIFeatureInfo currentSecurityInfoItem;

  /**
   * Clearing the instance lets the constructor run again without throwing.
   */
  public static void purge()
  {
    instance = null;
  }

  /** constructor **/

  public DiagnosticsModel() throws ConfigurationException, Exception
  {
    // A second construction while an instance exists fails before any parsing. The instance is
    // assigned before parsing, so get() already returns this object while the parsers run.
    if (instance != null)
      throw new RuntimeException("Attempting to initialize duplicate singleton " + this.getClass().getName());

    instance = this;

    parseConfigurationFromXML();
    assertConfigurationValid();
  }

  /** serialization test */

  public static boolean testSerialization(Activity context, String sTestName)
  {
    // Checks that the whole app state can be serialized by running App.get().saveState(). Returns
    // true on success; otherwise it shows a popup on context, naming sTestName when it is not
    // null, and returns false.
    try
    {
      App.get().saveState();
    }
    catch (NotSerializableException e)
    {
      // A NotSerializableException gets a popup listing the usual causes plus the exception
      // message; any other Throwable, errors included, gets the generic popup below.
      GUIUtils.showPopupBtn1(
          context,
          R.drawable.bg_popup_bad, 
          "'transient' missing!",
          "App serialization test failed! Possible reasons: \n"
              + "1. You are missing 'transient' keyword by objects which can't be serialized (Timers, Threads, Runnables, GUI elements)\n"
              + "2. Some of your classes must 'implement Serializable' because instances of them are getting serialized"
              + "\n\n"
              + (sTestName == null ? "" : "Test: " + sTestName + "\n\n")
              + "Detailed exception message:\n\n"
              + e.getMessage(),
          R.drawable.config_error, "OK", R.drawable.button_neutral, GUIUtils.DISMISS_POPUP);
      
      return false;
    }
    catch (Throwable e)
    {
      GUIUtils.showPopupBtn1(
          context, 
          R.drawable.bg_popup_bad, 
          "Serialization error!",
          "App serialization test failed!" + "\n\n"
              + (sTestName == null ? "" : "Test: " + sTestName + "\n\n")
              + e.getMessage(),
          R.drawable.config_error, "OK", R.drawable.button_neutral, GUIUtils.DISMISS_POPUP);
      
      return false;
    }
    
    return true;
  }

  /** xml config parsing */

  private void parseConfigurationFromXML() throws Exception
  {
    // Fixed order: flow first, then test configurations, then solutions and results evaluation.
    // The checks in assertConfigurationValid run only after all four files are read.
    parseFlow();

    parseTestProcedureConfigurations();

    parseEvalutorsAndFixes();
  }

  private void parseFlow() throws Exception
  {
    XMLUtils.parseXML(App.get().getResources().openRawResource(R.raw.flow), new FlowConfigurationParser(this));

    // On API level JELLY_BEAN or higher, TestAppsCrashes is dropped before filtering and sorting,
    // so flow indices are assigned only to the remaining tests.
    removeTestIfApiAtLeast("TestAppsCrashes", Build.VERSION_CODES.JELLY_BEAN);

    // testsToRun is only re-parsed when the App flag asks for it; otherwise the list already held
    // by App is used.
    if (App.bParseTestsToRun)
    {
      App.get().parseTestsToRun();
    }
    removeTestsNotInList(App.get().testsToRun);

    // Sorting comes last so indices are assigned to the tests that survived both removals.
    sortTestsByOrder();
  }

  private void removeTestsNotInList(ArrayList<String> testsToRun)
  {
    // An empty list, or one containing ALL, keeps every test. Otherwise names are matched
    // case-sensitively, and the last test of a group is never removed, so no group is emptied.
    // Example: group [A, B, C] with list [B] loses A and C; group [A, B] with list [X] loses A and
    // keeps B.
    if (!testsToRun.contains("ALL") && !testsToRun.isEmpty())
    {
      for (TestGroup group : testGroups)
      {
        for (int nTest = 0; nTest < group.tests.size(); ++nTest)
        {
          Test curTest = group.tests.get(nTest);
          String curName = curTest.getName();

          if (!testsToRun.contains(curName))
          {
            if (group.tests.size() > 1)
            {
              group.tests.remove(curTest);
              removedTestNames.add(curName);
              // Step back so the test shifted into this index is checked next.
              nTest--;
            }

          }
        }
      }
    }
  }

  private void removeTestIfApiAtLeast(String testName, int unsupportedSinceApi)
  {

    // Only acts when the device's SDK level is at or above the given level; each removed name is
    // also recorded in removedTestNames.
    if (Build.VERSION.SDK_INT >= unsupportedSinceApi)
    {
      Logger.dbg(TAG, "removing " + testName + " from TestsToRun");

      for (TestGroup group : testGroups)
      {
        for (int nTest = 0; nTest < group.tests.size(); ++nTest)
        {
          Test curTest = group.tests.get(nTest);
          String curName = curTest.getName();

          if (curName.equals(testName))
          {
            group.tests.remove(curTest);
            Logger.dbg(TAG, "removed " + testName + " from Group: " + group.getTitle());
            removedTestNames.add(curName);
          }
        }
      }
    }
  }

  protected boolean isTestRemovedFromModel(String testName)
  {
    // Linear, case-insensitive scan of removedTestNames; an empty list gives false.
    boolean result = false;
    for (String curName : removedTestNames)
    {
      if (curName.equalsIgnoreCase(testName))
      {
        result = true;
        break;
      }
    }
    return result;
  }
  
  protected boolean checkIfSkippingTest(String sTestName)
  {
    // True exactly when isTestRemovedFromModel reports the name.
    boolean skipCurrentTest =  false;
    
    if (isTestRemovedFromModel(sTestName))
    {
      skipCurrentTest = true;
    }
    return skipCurrentTest;
  }

  private void parseTestProcedureConfigurations() throws Exception
  {
    XMLUtils.parseXML(App.get().getResources().openRawResource(R.raw.tests_config), new ProcedureConfigurationParser(
        this));
  }

  private void parseEvalutorsAndFixes() throws Exception
  {
    XMLUtils.parseXML(App.get().getResources().openRawResource(R.raw.solutions), new SolutionConfigurationParser(this));

    XMLUtils.parseXML(App.get().getResources().openRawResource(R.raw.results_evaluation),
        new ResultsEvaluationConfigurationParser(this));
  }

  /**
   * Re-reads only tests_config; the flow, solutions and evaluators stay as they are, and no
   * validation is repeated.
   */
  void reloadTestProcedureConfigurations() throws Exception
  {
    parseTestProcedureConfigurations();
  }

  public static void loadFromStateSave(App.StateSave stateSave)
  {
    // Replaces the shared instance with the deserialized model, without the duplicate check or any
    // XML parsing.
    instance = stateSave.model;
  }

  @Override
  protected void initializeTransientFields()
  {
  }

  private void sortTestsByOrder()
  {
    for (TestGroup group : testGroups)
    {
      // Tests are ordered by their own natural ordering; afterwards each test's nIndexInFlow
      // equals its position in the group.
      Collections.sort(group.tests);

      for (int nTest = 0; nTest < group.tests.size(); nTest++)
        group.tests.get(nTest).nIndexInFlow = nTest;
    }

    // Groups are sorted by nOrder ascending, then numbered by position. Example: nOrder values 5,
    // 2, 9 end up in order 2, 5, 9 with indices 0, 1, 2. The sort is stable, so equal nOrder
    // values keep their parsed order.
    Collections.sort(testGroups, new Comparator<TestGroup>()
    {
      public int compare(TestGroup item1, TestGroup item2)
      {
        return MathUtils.compareInt(item1.nOrder, item2.nOrder);
      }
    });

    for (int nGroup = 0; nGroup < testGroups.size(); nGroup++)
    {
      testGroups.get(nGroup).nIndexInFlow = nGroup;
    }
  }

  private void assertConfigurationValid() throws ConfigurationException
  {
    // Each check throws on the first problem it finds, so the constructor fails and the log line
    // below is reached only when none throws.
    assertHasTestGroups();
    assertAllGroupsHaveTestsInside();
    assertPrereqsExecutedBeforeDependentTests();
    assertAllTestsHaveEvaluators();
    assertAllTestsNeedingConfigHaveIt();

    assertAllButtonsInSolutionDialogsPointToFixOrDialog();

    Logger.dbg("DiagnosticsModel", "Initialized correctly");
  }

  private void assertHasTestGroups()
  {
    if (testGroups.isEmpty())
      throw new ConfigurationException("No test groups defined in flow!");
  }

  private void assertAllGroupsHaveTestsInside()
  {
    for (TestGroup testGroup : testGroups)
    {
      if (testGroup.tests.isEmpty())
        throw new ConfigurationException("test group " + testGroup.getTitle() + " doesn't define any subtests!");
    }
  }

  private void assertPrereqsExecutedBeforeDependentTests()
  {
    for (TestGroup testGroup : testGroups)
    {
      for (Test test : testGroup.tests)
      {
        for (Test prereq : test.prerequisites)
        {
          // A prerequisite must come earlier. An earlier group is fine, a later group throws, and
          // within the same group a higher test index throws. Example: in one group, a test at
          // index 1 whose prerequisite sits at index 3 fails; an equal group and test index
          // passes.
          if (prereq.testGroup.getIndexInFlow() < test.testGroup.getIndexInFlow())
            ; // ok
          else if (prereq.testGroup.getIndexInFlow() > test.testGroup.getIndexInFlow())
            throw new ConfigurationException("Test '" + prereq.getName() + "' (group '" + prereq.testGroup.getName()
                + "') is prerequisite of test '" + test.getName() + "' (group '" + test.testGroup.getName()
                + "') but '" + prereq.testGroup.getName() + "' will be executed later than '"
                + test.testGroup.getName()
                + "'! Make sure in flow.xml that the prereqs are executed before tests which depend on them (see 'order' attribute)!");
          else if (prereq.getIndexInFlow() > test.getIndexInFlow())
            throw new ConfigurationException("Test '" + prereq.getName() + "' is prerequisite of test '"
                + test.getName() + "' but will be executed after '" + test.getName()
                + "'! Make sure in flow.xml that the prereqs are executed before tests which depend on them (see 'order' attribute)!");
        }
      }
    }
  }

  private void assertAllTestsHaveEvaluators()
  {
    for (TestGroup testGroup : testGroups)
    {
      for (Test test : testGroup.tests)
      {
        // A missing evaluator throws a RuntimeException here rather than a ConfigurationException.
        if (test.resultEvaluator == null)
          throw new RuntimeException("test " + test.getName() + "(" + test.getIdaId()
              + ") has no result evaluator defined in results_evaluation.xml!");
      }
    }
  }

  private void assertAllTestsNeedingConfigHaveIt()
  {
    for (TestGroup testGroup : testGroups)
    {
      for (Test test : testGroup.tests)
      {
        // Only procedures that declare configuration obligatory must have been configured by the
        // tests_config parse.
        if (!test.procedure.bHasBeenConfigured && test.procedure.isConfigurationObligatory())
          throw new ConfigurationException("test " + test.getName() + "(" + test.getIdaId()
              + ") requires custom configuration, but it was not found in tests_config.xml!");
      }
    }
  }

  private void assertAllButtonsInSolutionDialogsPointToFixOrDialog()
  {
  }

  public Test getTestByIdaId(int nTestId)
  {
    for (TestGroup group : testGroups)
    {
      for (Test test : group.tests)
      {
        // Returns the first match in flow order, or null when none matches; getTestByName works
        // the same way with a case-sensitive name match.
        if (test.getIdaId() == nTestId)
          return test;
      }
    }

    return null;
  }

  public Test getTestByName(String sTestName)
  {
    for (TestGroup group : testGroups)
    {
      for (Test test : group.tests)
      {
        if (test.getName().equals(sTestName))
          return test;
      }
    }

    return null;
  }

  /** - utils */

  public TestGroup getTestGroupByIndex(int nGroupIndex)
  {
    // Indices are flow positions; an out-of-range index throws IndexOutOfBoundsException from the
    // list.
    return testGroups.get(nGroupIndex);
  }

  public Test getTestByIndex(int nGroupIndex, int nTestIndex)
  {
    return testGroups.get(nGroupIndex).tests.get(nTestIndex);
  }

  public int getNumTestGroups()
  {
    return testGroups.size();
  }

  public int getTotalNumTests()
  {
    int sum = 0;
    for (TestGroup testGroup : testGroups)
      sum += testGroup.getNumTests();
    return sum;
  }

  public TestGroup getFirstSelectedGroup()
  {
    // Walks groups in flow order through TestGroupIterator; returns null if no group is selected.
    for (TestGroup group : this)
    {
      if (group.isSelectedToRun())
        return group;
    }
    return null;
  }

  public int getNumTestsWithIssues()
  {
    int numIssues = 0;
    // Like the other counters here, this goes through allTests(), whose iterator may first remove
    // device-specific tests from the groups.
    for (Test test : allTests())
    {
      if (test.isResultAsIssue())
        numIssues++;
    }
    return numIssues;
  }

  public int getNumTestsNotOk()
  {
    int numNotOK = 0;
    for (Test test : allTests())
    {
      if (test.isResultNotOk())
        numNotOK++;
    }

    return numNotOK;
  }

  public int getNumTestsSelectedToRun()
  {
    int numSelectedToRun = 0;
    for (Test test : allTests())
    {
      if (test.bIsSelectedToRun)
        numSelectedToRun++;
    }

    return numSelectedToRun;
  }
  

  public int getNumSkippedTests()
  {
    int numSkipped = 0;
    for (Test test : allTests())
    {
      if (test.isResultAsSkipped())
        numSkipped++;
    }
    return numSkipped;
  }


  public int getNumOfferedSolutions()
  {
    int numAvailableSolutions = 0;
    for (Test test : allTests())
    {
      // Counts tests whose solution is selected and that have a proposed solution; the following
      // counters add a match on that solution's result code.
      if (test.isSolutionSelectedToRun() && test.getProposedSolution() != null)
        numAvailableSolutions++;
    }

    return numAvailableSolutions;
  }

  public int getNumFailedSolutions()
  {
    int numFailedSolutions = 0;
    for (Test test : allTests())
    {
      if (test.isSolutionSelectedToRun() && test.getProposedSolution() != null
          && test.getProposedSolution().getSolutionResult() == Solution.FAILURE)
        numFailedSolutions++;
    }

    return numFailedSolutions;
  }

  public int getNumSuccessSolutions()
  {
    int numSolutions = 0;
    for (Test test : allTests())
    {
      if (test.isSolutionSelectedToRun() && test.getProposedSolution() != null
          && test.getProposedSolution().getSolutionResult() == Solution.SUCCESS)
        numSolutions++;
    }

    return numSolutions;
  }

  public int getNumPartialSuccessSolutions()
  {
    int numSolutions = 0;
    for (Test test : allTests())
    {
      if (test.isSolutionSelectedToRun() && test.getProposedSolution() != null
          && test.getProposedSolution().getSolutionResult() == Solution.PARTIAL_SUCCESS)
        numSolutions++;
    }

    return numSolutions;
  }

  public int getNumSkippedSolutions()
  {
    int numSkippedSolutions = 0;
    for (Test test : allTests())
    {
      if (test.isSolutionSelectedToRun() && test.getProposedSolution() != null
          && test.getProposedSolution().getSolutionResult() == Solution.SKIPPED)
        numSkippedSolutions++;
    }

    return numSkippedSolutions;
  }

  public Fix getFixByName(String sName)
  {
    for (Fix fix : fixes)
    {
      if (fix.getName().equals(sName))
        return fix;
    }

    return null;
  }

  public ArrayList<Test> findTestsWithSolutions()
  {
    ArrayList<Test> result = new ArrayList<Test>();

    for (Test test : allTests())
    {
      // Collects tests with any proposed solution, whether or not it is selected to run.
      if (test.getProposedSolution() != null)
        result.add(test);
    }

    return result;
  }

  public List<APIFeatureInfo> getAPIFeaturesList()
  {
    // Returns the stored list itself, so changes made by callers affect the model.
    return APIFeaturesList;
  }

  public void setAPIFeaturesList(List<APIFeatureInfo> aPIFeaturesList)
  {
    APIFeaturesList = aPIFeaturesList;
  }

  public APIFeatureInfo getCurrentSecurityInfoItem()
  {
    return currentSecurityInfoItem;
  }

  public void setCurrentSecurityInfoItem(APIFeatureInfo currentSecurityInfoItem)
  {
    this.currentSecurityInfoItem = currentSecurityInfoItem;
  }

  public TestProcedure getCurrenSecurityTest()
  {
    return currenSecurityTest;
  }

  public void setCurrenSecurityTest(TestProcedure currenSecurityTest)
  {
    this.currenSecurityTest = currenSecurityTest;
  }

  /** iteration - group */

  @Override
  public Iterator<TestGroup> iterator()
  {
    // Each call starts a fresh iterator at the first group.
    return new TestGroupIterator();
  }

  private class TestGroupIterator implements Iterator<TestGroup>
  {
    private int curGroupIndex;

    public boolean hasNext()
    {
      return curGroupIndex < testGroups.size();
    }

    public TestGroup next()
    {
      if (curGroupIndex >= testGroups.size())
        throw new NoSuchElementException();

      return testGroups.get(curGroupIndex++);
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  /** iteration - tests */

  /**
   * Traverses all tests in all groups
   */
  public Iterable<Test> allTests()
  {
    // Each iteration builds a new TestIterator whose constructor may change the groups, so even
    // read-only counting can remove tests.
    return new Iterable<Test>()
    {
      public Iterator<Test> iterator()
      {
        return new TestIterator();
      }
    };
  }

  private class TestIterator implements Iterator<Test>
  {
    private int       curGroupIndex = 0, curTestIndex = 0;

    private TestGroup curTestGroup;

    TestIterator()
    {
      // Before iterating, drops TestHardwareButtonMenu on devices without a hardware menu button
      // and TestHardwareButtonBack on Amazon devices, from every group. These removals are not
      // added to removedTestNames.
      for (TestGroup group : testGroups)
      {
        for (int nTest = 0; nTest < group.tests.size(); nTest++)
        {
          Test curTest = group.tests.get(nTest);
          if (!App.get().bHasHardwareMenuButton && curTest.getName().equals("TestHardwareButtonMenu"))
          {
            group.tests.remove(curTest);
            --nTest;
          }
          
          if (App.bIsAmazonDevice && curTest.getName().equals("TestHardwareButtonBack"))
          {
            group.tests.remove(curTest);
            --nTest;
          }
        }
        // Renumbered, so that nIndexInFlow still gives each test's position after a removal.
        for (int nTest = 0; nTest < group.tests.size(); nTest++)
          group.tests.get(nTest).nIndexInFlow = nTest;
      }
      // With no groups curTestGroup stays null; hasNext() then returns false, so next() never
      // touches it.
      if (!testGroups.isEmpty())
        curTestGroup = testGroups.get(curGroupIndex);

    }

    public boolean hasNext()
    {
      // True while the current group or a later one still holds a test. Groups that the
      // constructor's removals left empty do not count.
      for (int nGroup = curGroupIndex; nGroup < testGroups.size(); nGroup++)
        if ((nGroup == curGroupIndex ? curTestIndex : 0) < testGroups.get(nGroup).tests.size())
          return true;
      return false;
    }

    public Test next()
    {
      if (!hasNext())
        throw new NoSuchElementException();

      // Current group used up: move to the start of the next group that holds a test.
      while (curTestIndex >= curTestGroup.tests.size())
      {
        // Example: group sizes [2, 0, 1]. After two tests curTestIndex is 2, so the loop skips the
        // empty group 1 and stops at group 2, index 0. hasNext() has confirmed that a later
        // non-empty group exists, so curGroupIndex stays in range.
        curGroupIndex++;
        curTestGroup = testGroups.get(curGroupIndex);
        curTestIndex = 0;
      }

      // Post-increment: returns the test at the current index and advances past it.
      return curTestGroup.getTestByIndex(curTestIndex++);
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
