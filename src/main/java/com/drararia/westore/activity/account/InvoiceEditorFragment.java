/*
 * Lets the user choose no invoice, a personal invoice or a company invoice, pick one of four
 * content categories and enter a title, then returns the result to the calling activity as JSON.
 * onCreate reads the category labels and tax entries from the launching intent's JSON extra. init
 * builds the rows from them and restores the last submitted choice from saved options. The fields
 * isChecked, payInfo and index hold the current selection: row clicks, the category listener and
 * settingDefault update them, and submit copies them into mInvoiceInfo and into saved options for
 * the next visit.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jl86.jlsg.R;

import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.util.Util;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceEditorFragment extends BaseDoFragment implements
		CompoundButton.OnCheckedChangeListener {
	private Button mInvoiceContent;
	private RadioButton mNormalRadio;
	private RadioButton mCompanyRadio;
	private RadioButton mNulllRadio;
	private EditText mInvoiceTitleText;
	/**
	 * Reassigned in init to the whole intent JSON, then given the chosen fields on submit; the
	 * returned extra is this object serialised, so keys from the intent travel back with the added
	 * ones.
	 */
	private JSONObject mInvoiceInfo = new JSONObject();
	private ViewGroup invoice_rl1;
	private ViewGroup invoice_rl2;
	private ViewGroup invoice_rl3;
	private String payInfo;
	private ArrayList<String> types = new ArrayList<String>();
	/**
	 * Menu.FIRST is 1, so the three choices are 1, 2 and 3; the value 0 is left for the saved "no
	 * invoice" state read in init.
	 */
	public final int SELECT_NO_INVOICE = Menu.FIRST;
	public final int SELECT_PERSONAL_INVOICE = Menu.FIRST + 1;
	public final int SELECT_COMPANY_INVOICE = Menu.FIRST + 2;
	/**
	 * Filled in onCreate from tax_list in order; entry 1 belongs to the personal row and entry 2
	 * to the company row, both for display and for the submitted tax_ratio.
	 */
	public final ArrayList<JSONObject> mtax_list = new ArrayList<JSONObject>();
	private int index; // index--checkbox的位置
	/**
	 * Current invoice kind, one of the three SELECT_ constants; onCheckedChanged has a parameter
	 * of the same name, which shadows this field there.
	 */
	private int isChecked;
	ArrayList<ViewGroup> viewGroups = new ArrayList<ViewGroup>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the data object's tax_content and tax_list are used; a JSONException is only logged
		// and leaves both lists as they were.
		String strJsonString = mActivity.getIntent().getStringExtra(
				"com.drararia.westore.EXTRA_DATA");
		try {
			JSONObject dataJsonObject = new JSONObject(strJsonString)
					.optJSONObject("data");
			if (dataJsonObject != null) {

				JSONObject tax_content = dataJsonObject
						.optJSONObject("tax_content");
				// Labels are taken by key in a fixed order, and upListView adds them as rows in
				// that order, so a saved index of 0 to 3 addresses the same label on the next
				// visit.
				types.add(tax_content.optString("商品清单"));
				types.add(tax_content.optString("电器"));
				types.add(tax_content.optString("办公用品"));
				types.add(tax_content.optString("其它"));

				JSONArray tax_list = dataJsonObject.optJSONArray("tax_list");

				for (int i = 0; i < tax_list.length(); i++) {

					mtax_list.add(tax_list.optJSONObject(i));
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	// 初始化数据
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.invoice_info);

		rootView = inflater.inflate(R.layout.fragment_invoice, null);

		mInvoiceTitleText = (EditText) findViewById(R.id.invoice_title);

		findViewById(R.id.invoice_submit).setOnClickListener(this);
		findViewById(R.id.invoice_content).setOnClickListener(this);
		mInvoiceContent = (Button) findViewById(R.id.invoice_content);

		TextView select_type_tax_rate_tv = (TextView) findViewById(R.id.select_type_tax_rate_tv);
		// Example: a tax_ratio of "0.06" is shown as a tab followed by 6.00% in the default
		// locale's percent format.
		select_type_tax_rate_tv.setText("\t"
				+ formToPercentage(mtax_list.get(1).optString("tax_ratio")));

		TextView select_type_tax_rate_tv3 = (TextView) findViewById(R.id.select_type_tax_rate_tv3);
		select_type_tax_rate_tv3.setText("\t"
				+ formToPercentage(mtax_list.get(2).optString("tax_ratio")));

		invoice_rl1 = (ViewGroup) findViewById(R.id.invoice_rl1);
		invoice_rl2 = (ViewGroup) findViewById(R.id.invoice_rl2);
		invoice_rl3 = (ViewGroup) findViewById(R.id.invoice_rl3);

		invoice_rl1.setOnClickListener(this);
		invoice_rl2.setOnClickListener(this);
		invoice_rl3.setOnClickListener(this);

		mNormalRadio = (RadioButton) findViewById(R.id.invoice_person_radio);
		mCompanyRadio = (RadioButton) findViewById(R.id.invoice_company_radio);
		mNulllRadio = (RadioButton) findViewById(R.id.invoice_null_radio);

		// Must run before the restore below, which indexes into the category rows added here.
		for (int i = 0; i < types.size(); i++) {
			upListView(types.get(i));
		}

		mNulllRadio.setOnCheckedChangeListener(this);
		mNormalRadio.setOnCheckedChangeListener(this);
		mCompanyRadio.setOnCheckedChangeListener(this);

		try {
			String strJsonString = mActivity.getIntent().getStringExtra(
					"com.drararia.westore.EXTRA_DATA");
			mInvoiceInfo = new JSONObject(strJsonString);
			int mIsChaecked = Util.loadOptionInt(mActivity, "isChecked", 0);

			// 0 is both the default and what a no-invoice submit saves, so a first visit and a
			// no-invoice submit both open on the first row with no title or category restored.
			if (mIsChaecked == 0) {
				isChecked = SELECT_NO_INVOICE;
				selectRow(invoice_rl1);
				onSelectChanged(isChecked);
			} else {

				// A saved 1 picks the first row, 2 the personal row, and any other non-zero value
				// the company row.
				ViewGroup group = mIsChaecked == SELECT_NO_INVOICE ? invoice_rl1
						: (mIsChaecked == SELECT_PERSONAL_INVOICE ? invoice_rl2
								: invoice_rl3);

				isChecked = mIsChaecked;
				selectRow(group);
				onSelectChanged(isChecked);

				payInfo = Util.loadOptionString(mActivity, "detail", "");
				mInvoiceTitleText.setText(Util.loadOptionString(mActivity,
						"dt_name", ""));

				// Marks the saved category by position, the same value index held at the last
				// submit.
				ViewGroup item = (ViewGroup) findViewById(R.id.confirm_order_pay_items);
				int mindex = Util.loadOptionInt(mActivity, "index", 0);
				index = mindex;

				((TextView) item.getChildAt(mindex).findViewById(
						R.id.confirm_order_pay_name))
						.setTextColor(mActivity.getResources().getColor(
								R.color.fragment_invoice_select));
				((CheckBox) item.getChildAt(mindex).findViewById(
						R.id.confirm_order_pay_checkbox)).setChecked(true);

			}
		} catch (Exception e) {
		}

		// selectRow restyles the other rows only through this list, which is filled after the
		// restore above, so on first display only the chosen row gets restyled.
		viewGroups.add(invoice_rl1);
		viewGroups.add(invoice_rl2);
		viewGroups.add(invoice_rl3);

	}

	// 选中“不开发票”时隐藏发票内容和抬头
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Acts only when a radio becomes checked, and hides the content and title blocks only
			// for the "no invoice" radio.
			final int i = buttonView == mNulllRadio ? View.GONE : View.VISIBLE;
			findViewById(R.id.invoice_content_item).setVisibility(i);
			findViewById(R.id.invoice_title_item).setVisibility(i);

		}
	}

	// 判断选中状态
	public ViewGroup onSelectChanged(int view) {

		// Any value other than the first two, including 0, falls to the company row; the returned
		// row is what submit reads type and type_name from.
		if (SELECT_NO_INVOICE == view) {
			setVisibilitystate(invoice_rl1);
			return invoice_rl1;
		} else if (SELECT_PERSONAL_INVOICE == view) {
			setVisibilitystate(invoice_rl2);
			return invoice_rl2;
		} else {
			setVisibilitystate(invoice_rl3);
			return invoice_rl3;
		}

	}

	// 设置选中后，隐藏不显示的种类
	public void setVisibilitystate(View view) {
		// Same visibility rule as onCheckedChanged, but keyed on the row instead of the radio
		// button.
		final int i = view == invoice_rl1 ? View.GONE : View.VISIBLE;
		findViewById(R.id.invoice_content_item).setVisibility(i);
		findViewById(R.id.invoice_title_item).setVisibility(i);
	}

	// 获取操作
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.invoice_submit) {// 设置提交

			Intent data = new Intent();

			// A no-invoice submit returns an empty Intent and saves only isChecked as 0; title and
			// category are not saved.
			if (isChecked == SELECT_NO_INVOICE) {
				mActivity.setResult(Activity.RESULT_OK, data);
				mActivity.finish();
				Util.savePrefs(mActivity, "isChecked", 0);
				return;
			}

			ViewGroup view = onSelectChanged(isChecked);

			// Both the title and the chosen category must be non-empty; otherwise nothing is
			// returned and the screen stays open.
			if (!TextUtils.isEmpty(mInvoiceTitleText.getText())
					&& !TextUtils.isEmpty(payInfo.toString())) {

				try {

					// Child 1 of the row is its label TextView; its tag supplies the type code and
					// its text the type_name.
					mInvoiceInfo.put("type", view.getChildAt(1).getTag()
							.toString());

					mInvoiceInfo.put("type_name", ((TextView) view.getChildAt(1))
							.getText().toString());

					mInvoiceInfo.put("dt_name", mInvoiceTitleText.getText()
							.toString());

					String s = "";
					// Every row other than the personal one takes tax entry 2.
					if (view == invoice_rl2) {

						s = mtax_list.get(1).optString("tax_ratio");
					} else {
						s = mtax_list.get(2).optString("tax_ratio");

					}

					mInvoiceInfo.put("tax_ratio", s);

					mInvoiceInfo.put("detail", payInfo);

					data.putExtra("com.drararia.westore.EXTRA_DATA", mInvoiceInfo.toString());
					mActivity.setResult(Activity.RESULT_OK, data);
					// Saved after setResult and before finish, so the next visit restores exactly
					// what was returned.
					savaInvoiceConfig();
					mActivity.finish();
				} catch (Exception e) {
				}
			}
		} else if (v.getId() == R.id.invoice_content) {// 发票内容

		} else if (v.getId() == R.id.invoice_rl1) { // 不开
			isChecked = SELECT_NO_INVOICE;

			// Each row click resets the category to the first one and clears the title, even when
			// the same row is clicked again.
			settingDefault();

			selectRow(invoice_rl1);
		} else if (v.getId() == R.id.invoice_rl2) {// 个人发票
			selectRow(invoice_rl2);// 选中的变色 其他的变成默认样式
			settingDefault();
			isChecked = SELECT_PERSONAL_INVOICE;
		} else if (v.getId() == R.id.invoice_rl3) { // 公司

			isChecked = SELECT_COMPANY_INVOICE;

			settingDefault();

			selectRow(invoice_rl3);
		} else {
			super.onClick(v);
		}

		// Runs after every branch, so after a row click the content and title blocks follow the
		// new isChecked.
		onSelectChanged(isChecked);

	}

	/**
	 * Writes the keys that init reads back: isChecked, dt_name, index and detail.
	 */
	private void savaInvoiceConfig() {
		Util.savePrefs(mActivity, "isChecked", isChecked);
		Util.savePrefs(mActivity, "dt_name", mInvoiceTitleText.getText()
				.toString());
		Util.savePrefs(mActivity, "index", index);
		Util.savePrefs(mActivity, "detail", payInfo);
	}

	public void selectRow(ViewGroup v) { // 三种选种状况的切换

		for (int i = 0; i < viewGroups.size(); i++) {
			if (viewGroups.get(i) != v) {
				viewGroups.get(i).setBackgroundResource(
						R.drawable.invoice_btn_general);
				// Child 0 is the indicator and child 1 the label; only the personal and company
				// rows have a child 2, so the extra colour step is limited to them.
				viewGroups.get(i).getChildAt(0)
						.setBackgroundResource(R.drawable.no_select);
				((TextView) viewGroups.get(i).getChildAt(1)).setTextColor(this
						.getResources().getColor(R.color.text_invoice));

				if (viewGroups.get(i) == invoice_rl2
						|| viewGroups.get(i) == invoice_rl3) {
					((TextView) viewGroups.get(i).getChildAt(2))
							.setTextColor(this.getResources().getColor(
									R.color.text_invoice));
				}

			}
		}
		v.setBackgroundResource(R.drawable.invoice_btn_down);

		v.getChildAt(0).setBackgroundResource(R.drawable.select_centre);
		((TextView) v.getChildAt(1)).setTextColor(this.getResources().getColor(
				R.color.fragment_invoice_select));

		if (v == invoice_rl2 || v == invoice_rl3) {
			((TextView) v.getChildAt(2)).setTextColor(this.getResources()
					.getColor(R.color.fragment_invoice_select));
		}
	}

	// 添加发票内容选项
	public void upListView(String str) {
		// Each category row carries its label as its tag; mPayListener reads that tag to set
		// payInfo and index.
		View mItem = mActivity.getLayoutInflater().inflate(
				R.layout.invoice_details_list_item, null);
		((TextView) mItem.findViewById(R.id.confirm_order_pay_name))
				.setText(str);
		((ViewGroup) findViewById(R.id.confirm_order_pay_items)).addView(mItem);
		mItem.setOnClickListener(mPayListener);
		mItem.setTag(str);
	}

	// 发票内容选项的点击事件
	private View.OnClickListener mPayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				String data = (String) v.getTag();
				ViewGroup mItemLayout = (ViewGroup) findViewById(R.id.confirm_order_pay_items);

				payInfo = data;

				// index changes only when the tag equals one of these four literal strings; any
				// other tag leaves the previous index, which savaInvoiceConfig then saves.
				if ("商品清单".equals(payInfo))
					index = 0;
				if ("电器".equals(payInfo))
					index = 1;
				if ("办公用品".equals(payInfo))
					index = 2;
				if ("其它".equals(payInfo))
					index = 3;

				try {
					mInvoiceInfo.put("detail", v.getTag().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Clears every checkbox and colour first and then marks the clicked row, so
				// exactly one category stays checked.
				for (int i = 0, c = mItemLayout.getChildCount(); i < c; i++) {
					((TextView) mItemLayout.getChildAt(i).findViewById(
							R.id.confirm_order_pay_name)).setTextColor(mActivity
							.getResources().getColor(R.color.text_invoice));
					((CheckBox) mItemLayout.getChildAt(i).findViewById(
							R.id.confirm_order_pay_checkbox)).setChecked(false);
				}

				((CheckBox) v.findViewById(R.id.confirm_order_pay_checkbox))
						.setChecked(true);

				((TextView) v.findViewById(R.id.confirm_order_pay_name))
						.setTextColor(mActivity.getResources().getColor(
								R.color.fragment_invoice_select));

			}
		}
	};

	/** 税率的百分号设置 */
	public String formToPercentage(String taxRatio) {
		double ratio = Double.parseDouble(taxRatio);

		// The percent format multiplies by 100; with at least two fraction digits, 0.13 becomes
		// 13.00%.
		NumberFormat nt = NumberFormat.getPercentInstance();
		nt.setMinimumFractionDigits(2);

		return nt.format(ratio);
	}

	public void settingDefault() {
		// Matches the first category row, which the code below checks, so payInfo, index and the
		// visible check stay in step.
		payInfo = "商品清单";
		index = 0;
		mInvoiceTitleText.setText("");

		ViewGroup mItemLayout = (ViewGroup) findViewById(R.id.confirm_order_pay_items);

		for (int i = 0, c = mItemLayout.getChildCount(); i < c; i++) {
			((TextView) mItemLayout.getChildAt(i).findViewById(
					R.id.confirm_order_pay_name)).setTextColor(mActivity
					.getResources().getColor(R.color.text_invoice));
			((CheckBox) mItemLayout.getChildAt(i).findViewById(
					R.id.confirm_order_pay_checkbox)).setChecked(false);
		}

		((CheckBox) mItemLayout.getChildAt(0).findViewById(
				R.id.confirm_order_pay_checkbox)).setChecked(true);
		((TextView) mItemLayout.getChildAt(0).findViewById(
				R.id.confirm_order_pay_name)).setTextColor(mActivity
				.getResources().getColor(R.color.fragment_invoice_select));
	}
}
