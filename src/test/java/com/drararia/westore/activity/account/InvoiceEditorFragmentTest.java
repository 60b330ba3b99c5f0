/*
 * Robolectric tests of the invoice editor that AgentActivity shows for FRAGMENT_INVOICE_EDITOR,
 * given an order's tax data as a JSON string under EXTRA_DATA. open() builds the screen with ORDER
 * and settles. A test then picks the invoice kind, title and detail row, presses submit, and reads
 * the choice back as JSON from the result intent's EXTRA_DATA. A personal invoice must come back
 * preset on a later open, so that state outlives one activity; no server is started here.
 */
package com.drararia.westore.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.jl86.jlsg.R;

import com.drararia.westore.Tasks;
import com.drararia.westore.activity.AgentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvoiceEditorFragmentTest {
	/**
	 * Has to match the extra name the screen reads and writes; it is spelled out here, not taken
	 * from the app.
	 */
	private static final String EXTRA_DATA = "com.drararia.westore.EXTRA_DATA";
	/**
	 * Four detail choices, which become the four rows counted below, and three tax ratios.
	 */
	private static final String ORDER = "{\"data\":{\"tax_content\":{\"商品清单\":\"商品清单\",\"电器\":\"电器\",\"办公用品\":\"办公用品\",\"其它\":\"其它\"},"
			+ "\"tax_list\":[{\"tax_ratio\":\"0\"},{\"tax_ratio\":\"0.03\"},{\"tax_ratio\":\"0.175\"}]}}";

	private static AgentActivity open() throws Exception {
		Intent intent = AgentActivity.intentForFragment(RuntimeEnvironment.getApplication(), AgentActivity.FRAGMENT_INVOICE_EDITOR)
				.putExtra(EXTRA_DATA, ORDER);
		AgentActivity activity = Robolectric.buildActivity(AgentActivity.class, intent).setup().get();
		Tasks.settle();
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean checked(ViewGroup items, int i) {
		return ((CheckBox) items.getChildAt(i).findViewById(R.id.confirm_order_pay_checkbox)).isChecked();
	}

	@Test
	public void personalInvoiceIsReturnedAndRestoredOnNextOpening() throws Exception {
		AgentActivity activity = open();
		// Ratio × 100 with two decimals and a leading tab: 0.03 gives "\t3.00%" and 0.175 gives
		// "\t17.50%".
		assertEquals("\t3.00%", text(activity, R.id.select_type_tax_rate_tv));
		assertEquals("\t17.50%", text(activity, R.id.select_type_tax_rate_tv3));
		// The title field shows only for a personal invoice.
		assertEquals(View.GONE, activity.findViewById(R.id.invoice_title_item).getVisibility());

		activity.findViewById(R.id.invoice_rl2).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.invoice_title_item).getVisibility());
		((EditText) activity.findViewById(R.id.invoice_title)).setText("张三");
		ViewGroup items = activity.findViewById(R.id.confirm_order_pay_items);
		assertEquals(4, items.getChildCount());
		// Row 1 is 电器, which comes back as detail.
		items.getChildAt(1).performClick();
		activity.findViewById(R.id.invoice_submit).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject invoice = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra(EXTRA_DATA));
		assertEquals("personal", invoice.getString("type"));
		assertEquals("个人发票", invoice.getString("type_name"));
		assertEquals("张三", invoice.getString("dt_name"));
		// No rate was tapped, so 0.03 is the rate the screen picks on its own for a personal
		// invoice.
		assertEquals("0.03", invoice.getString("tax_ratio"));
		assertEquals("电器", invoice.getString("detail"));

		// A second activity in the same test, so the kind, title and detail row must have been
		// kept outside the first one.
		AgentActivity again = open();
		assertEquals(View.VISIBLE, again.findViewById(R.id.invoice_title_item).getVisibility());
		assertEquals("张三", text(again, R.id.invoice_title));
		items = again.findViewById(R.id.confirm_order_pay_items);
		assertFalse(checked(items, 0));
		assertTrue(checked(items, 1));
		again.findViewById(R.id.invoice_submit).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		JSONObject restored = new JSONObject(shadowOf(again).getResultIntent().getStringExtra(EXTRA_DATA));
		// The key is the assertion message, so a failure names the field that was not restored.
		for (String key : new String[] { "type", "type_name", "dt_name", "tax_ratio", "detail" }) {
			assertEquals(key, invoice.getString(key), restored.getString(key));
		}
	}

	@Test
	public void noInvoiceReturnsEmptyResult() throws Exception {
		AgentActivity activity = open();
		activity.findViewById(R.id.invoice_rl2).performClick();
		((EditText) activity.findViewById(R.id.invoice_title)).setText("张三");
		// Switching back to no invoice hides the title again, and the typed title does not end up
		// in the result.
		activity.findViewById(R.id.invoice_rl1).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.invoice_title_item).getVisibility());
		activity.findViewById(R.id.invoice_submit).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// RESULT_OK with an intent that carries no extras is how no invoice is returned.
		assertNull(shadowOf(activity).getResultIntent().getExtras());
	}

	@Test
	public void emptyTitleKeepsScreenOpenWithNoResult() throws Exception {
		AgentActivity activity = open();
		activity.findViewById(R.id.invoice_rl2).performClick();
		((ViewGroup) activity.findViewById(R.id.confirm_order_pay_items)).getChildAt(2).performClick();
		activity.findViewById(R.id.invoice_submit).performClick();

		// A personal invoice with an empty title is not submitted: the screen stays open and no
		// result is set.
		assertFalse(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(shadowOf(activity).getResultIntent());
	}
}
