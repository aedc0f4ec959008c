/*
 * Checks the model built from the shipped configuration, and that each parser rejects bad input
 * with a message that names the cause. Each error case either feeds a small XML string through
 * XMLUtils.parseXML into a new parser over the model already built, or calls
 * ResultEvaluationFilter.initalize on hand-built attributes. The case passes only when the error
 * message contains a given fragment.
 */
package de.meldalio.android.smartphonehilfe.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.meldalio.android.smartphonehilfe.AppLauncher;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/** The model built from the shipped configuration, and the errors its parsers report. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	private DiagnosticsModel model;

	@Before
	public void buildModel() throws Exception {
		// The app builds its model in the diagnostics screen it starts with.
		AppLauncher.launch();
		model = DiagnosticsModel.get();
	}

	@After
	public void purge() {
		// Dropping the model singleton after each test means the next test's launch builds it
		// again from scratch.
		DiagnosticsModel.purge();
	}

	@org.junit.Test
	public void shippedConfigurationBuildsTheModel() {
		assertEquals(5, model.getNumTestGroups());
		for (Test test : model.allTests()) {
			assertNotNull(test.getName(), test.resultEvaluator);
		}
		// A lower bound rather than an exact count, so adding fixes to the configuration does not
		// break this check.
		assertTrue(model.fixes.size() >= 9);
		for (Fix fix : model.fixes) {
			assertNotNull(fix.getName(), fix.procedure);
		}
		assertNotNull(model.getTestByName("TestAPN"));
		assertNotNull(model.getTestByName("TestInfo"));
	}

	@org.junit.Test
	public void flowErrors() {
		String group = "<test_group ida_id='9' name='group_battery' order='9' anim_progress='telekom_progress_spinner'"
				+ " icon='group_battery' icon_inverted='group_battery_highlighted' title='TEST_GROUP_BATTERY_TITLE'"
				+ " title_while_running='TEST_GROUP_BATTERY_TITLE_WHILE_RUNNING' fixes_suggestion='TEST_GROUP_BATTERY_FIXES_SUGGESTION'"
				+ " tip='TEST_GROUP_BATTERY_FIXES_TIP' description='TEST_GROUP_BATTERY_DESC' redirects_to_support_if_problem='false'>";
		String test = "<test order='1' ida_id='901' name='TestLater' is_interactive='false' progress_measurable='false'"
				+ " procedure='.battery.BatteryTestProcedure' title='TEST_BATTERY_HEALTH_STATUS_TITLE' description='TEST_BATTERY_HEALTH_STATUS_DESC'>";

		// A test tag with no enclosing test_group is rejected.
		assertParseFails("<flow><test/></flow>", new FlowConfigurationParser(model), "Unexpected 'test' tag");
		// The same group without its ida_id attribute must fail, and the failure must name that
		// attribute.
		assertParseFails("<flow>" + group.replace("ida_id='9' ", "") + "</test_group></flow>", new FlowConfigurationParser(model), "ida_id");
		// A prereqs entry that names a test not yet parsed must be reported with "comes after".
		assertParseFails("<flow>" + group + test + "<prereqs name='TestNotYetParsed'/></test></test_group></flow>",
				new FlowConfigurationParser(model), "comes after");
	}

	@org.junit.Test
	public void evaluationAndSolutionErrors() {
		// A result evaluation for a test that is absent from the flow, and a fix without ida_id,
		// must both be rejected.
		assertParseFails("<results_evaluation><test name='TestNoSuch'/></results_evaluation>", new ResultsEvaluationConfigurationParser(model), "not present in flow");
		assertParseFails("<solutions><fix name='FixX'/></solutions>", new SolutionConfigurationParser(model), "ida_id");
		// An unknown operator and an unknown evaluation value each fail, and each message quotes
		// the value that was rejected.
		assertFilterFails(filter("bigger_than_all", "ok"), "bigger_than_all");
		assertFilterFails(filter("equals", "fine"), "fine");
	}

	/**
	 * Builds filter attributes whose value is always 1; only the operator and the evaluation
	 * change between cases.
	 */
	private static AttributesImpl filter(String operator, String evaluation) {
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("", "operator", "operator", "CDATA", operator);
		atts.addAttribute("", "evaluation", "evaluation", "CDATA", evaluation);
		atts.addAttribute("", "value", "value", "CDATA", "1");
		return atts;
	}

	private static void assertFilterFails(AttributesImpl atts, String expectedInMessage) {
		try {
			new ResultEvaluationFilter().initalize(atts);
			fail("accepted " + expectedInMessage);
		} catch (RuntimeException e) {
			// Any RuntimeException counts as long as its message holds the fragment; the
			// AssertionError thrown by fail() is not a RuntimeException, so it is not caught here.
			assertTrue(e.getMessage(), e.getMessage().contains(expectedInMessage));
		}
	}

	private static void assertParseFails(String xml, DefaultHandler parser, String expectedInMessage) {
		try {
			// Single quotes keep the XML readable inside Java strings and are turned into double
			// quotes before parsing, so test data cannot contain a literal single quote.
			XMLUtils.parseXML(new ByteArrayInputStream(xml.replace('\'', '"').getBytes()), parser);
			fail("accepted " + xml);
		} catch (Exception e) {
			// The outer message and the cause's message are joined, so the fragment may appear in
			// either.
			String message = e.getMessage() + (e.getCause() == null ? "" : e.getCause().getMessage());
			assertTrue(message, message.contains(expectedInMessage));
		}
	}
}
