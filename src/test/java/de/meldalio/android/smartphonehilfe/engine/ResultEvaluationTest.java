/*
 * Robolectric tests for result evaluation: each filter operator against sample data, the rule that
 * a ResultEvaluator returns its first matching filter in the order added, and a run whose filters
 * match nothing. Filters are built as the configuration parser would build them, from SAX
 * attributes passed to initalize, with list items added and verify called before isMatching. The
 * last test swaps TestBattery's evaluator for one whose only filter fails on the health data, then
 * checks the error popup, that the run continues and that the row shows the config error icon.
 */
package de.meldalio.android.smartphonehilfe.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;

import de.meldalio.android.smartphonehilfe.Flow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.AttributesImpl;

/** The rules the results rest on: the filter operators, first match wins, no match is a configuration error. */
@RunWith(RobolectricTestRunner.class)
public class ResultEvaluationTest {

	@org.junit.Test
	public void operatorsCompareTheResultData() {
		// regex matches the whole string: "LTE" alone fails on "4G LTE", so a pattern needs .* on
		// both sides to find text inside.
		assertTrue(matches("regex", "(?i).*lte.*", "4G LTE"));
		assertFalse(matches("regex", "LTE", "4G LTE"));
		// equals against a Double is not numeric: "2.0" matches 2.0 but "2" does not.
		assertTrue(matches("equals", "2.0", 2.0));
		assertFalse(matches("equals", "2", 2.0));
		assertTrue(matches("not_equals", "UNKNOWN", "LTE"));
		assertFalse(matches("not_equals", "LTE", "LTE"));
		assertTrue(matches("starts_with", "26201", "262011234"));
		assertFalse(matches("starts_with", "26201", "26202"));
		assertTrue(matches("ends_with", "net", "internet"));
		assertFalse(matches("ends_with", "inter", "internet"));
		assertTrue(matches("string_contains", "tern", "internet"));
		assertFalse(matches("string_not_contains", "tern", "internet"));
		assertTrue(matches("string_not_contains", "x", "internet"));
		// List operators take no value; the items given after the data become the list to search.
		assertTrue(matches("list_contains", null, "b", "a", "b"));
		assertFalse(matches("list_contains", null, "c", "a", "b"));
		assertTrue(matches("list_not_contains", null, "c", "a", "b"));
		assertFalse(matches("list_not_contains", null, "a", "a", "b"));

		// smaller and greater are strict and the _eq forms include the bound: 3 < 3 fails while 3
		// <= 3 holds.
		assertTrue(matches("smaller", "3", 2.0));
		assertFalse(matches("smaller", "3", 3.0));
		assertTrue(matches("smaller_eq", "3", 3.0));
		assertFalse(matches("smaller_eq", "3", 3.5));
		assertTrue(matches("greater", "-100", -99.0));
		assertFalse(matches("greater", "-100", -100.0));
		assertTrue(matches("greater_eq", "-100", -100.0));
		assertFalse(matches("greater_eq", "-100", -101.0));

		assertTrue(matches("is_true", null, true));
		assertFalse(matches("is_true", null, false));
		assertTrue(matches("always_match", null, null));
		assertTrue(matches("is_null", null, null));
		assertFalse(matches("is_null", null, "x"));
		assertTrue(matches("is_not_null", null, "x"));
		assertFalse(matches("is_not_null", null, null));
		// Without data only the null and always operators can match.
		assertFalse(matches("equals", "null", null));
		assertFalse(matches("smaller", "3", null));

		// Data of the wrong type is an error that names the operator, not a silent mismatch.
		try {
			// Integer 2 instead of Double 2.0 makes the numeric operator throw rather than return
			// false.
			matches("smaller", "3", 2);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Couldn't apply filter 'smaller'"));
		}
		// A list operator needs its items; other operators take none.
		ResultEvaluationFilter list = filter("list_contains", null, "ok");
		// An empty list is caught only by verify, while an item for a non-list operator is
		// rejected at once by addListItem.
		try {
			list.verify();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("can't be empty"));
		}
		try {
			filter("equals", "x", "ok").addListItem("x");
			fail();
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("requiring list"));
		}
	}

	@org.junit.Test
	public void firstMatchingFilterDecides() throws Exception {
		ResultEvaluator evaluator = new ResultEvaluator(null);
		// Filters are checked in the order added: 0.0 hits ok; 1.0 and 2.0 fail <= 0 and hit
		// warning; 3.0 and null fail both numeric filters and fall to always_match.
		ResultEvaluationFilter ok = filter("smaller_eq", "0", "ok");
		ResultEvaluationFilter warning = filter("smaller_eq", "2", "warning");
		ResultEvaluationFilter problem = filter("always_match", null, "problem");
		evaluator.addFilter(ok);
		evaluator.addFilter(warning);
		evaluator.addFilter(problem);

		assertEquals(TestResult.Evaluation.OK, evaluator.evaluate(result(0.0)));
		assertSame(warning, evaluator.getMatchingFilter(result(1.0)));
		assertEquals(TestResult.Evaluation.WARNING, evaluator.evaluate(result(2.0)));
		assertSame(problem, evaluator.getMatchingFilter(result(3.0)));
		assertSame(problem, evaluator.getMatchingFilter(result(null)));
	}

	@org.junit.Test
	public void resultNoFilterMatchesIsAConfigurationError() throws Exception {
		// The sticky battery broadcast gives the battery tests their data: health dead, level 50,
		// temperature 300.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_DEAD).putExtra(BatteryManager.EXTRA_LEVEL, 50)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
		DiagnosticsActivity screen = Flow.openGroup(R.string.TEST_GROUP_BATTERY_TITLE);
		Test health = Flow.test("TestBattery");
		// The evaluator field is replaced after the group is opened and before the run, so only
		// this filter judges TestBattery.
		health.resultEvaluator = new ResultEvaluator(null);
		// is_true doesn't match the health data, so no filter matches and evaluation reports a
		// configuration error.
		health.resultEvaluator.addFilter(filter("is_true", null, "ok"));
		Flow.runTests(screen, 0);

		assertEquals(TestResult.Evaluation.CONFIG_ERROR, health.getResultEvaluation());
		assertTrue(Flow.popupTexts(), Flow.popupTexts().startsWith("Error\nError in test TestBattery: In test TestBattery no matching filter found"));
		Flow.tapPopup(R.string.OK);
		Flow.idle(5000);
		// The run goes on with the next test, and the list shows the error.
		assertEquals(TestResult.Evaluation.OK, Flow.test("TestBatteryCapacity").getResultEvaluation());
		View row = Flow.find(screen.getWindow().getDecorView(), "Battery condition: Dead");
		while (row.findViewById(R.id.img_test_status) == null) row = (View) row.getParent();
		assertEquals(R.drawable.config_error, shadowOf(((ImageView) row.findViewById(R.id.img_test_status)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Items must be added before verify, which rejects a list operator with an empty list.
	 */
	private static boolean matches(String operator, String value, Object data, String... items) {
		ResultEvaluationFilter filter = filter(operator, value, "ok");
		for (String item : items) filter.addListItem(item);
		filter.verify();
		return filter.isMatching(result(data));
	}

	private static ResultEvaluationFilter filter(String operator, String value, String evaluation) {
		ResultEvaluationFilter filter = new ResultEvaluationFilter();
		filter.initalize(attributes(operator, value, evaluation));
		return filter;
	}

	private static AttributesImpl attributes(String operator, String value, String evaluation) {
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("", "operator", "operator", "CDATA", operator);
		atts.addAttribute("", "evaluation", "evaluation", "CDATA", evaluation);
		// The value attribute is left out when null, as for operators that take no value.
		if (value != null) atts.addAttribute("", "value", "value", "CDATA", value);
		return atts;
	}

	private static TestResult result(Object data) {
		TestResult result = new TestResult();
		// Data is set directly, so the filter sees exactly the given object, including null.
		result.data = data;
		return result;
	}
}
