/*
 * Shows the signed-in member's balance screen: header totals for balance, income and outlay, and a
 * pull-to-refresh list of balance movements. init fires the header requests and the first list
 * page, then wires pull-to-refresh and near-end scrolling to page loads. Each list page is
 * requested by log_id: 0 for the newest rows, or the log_id that the previous page's last row
 * stored in the logId field. Responses append BillPayInfo rows to payInfos, which MyBillAdapter
 * renders. Returning from a charge screen re-fetches the header totals but leaves the list as it
 * is.
 */
package com.drararia.westore.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jl86.jlsg.R;

import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 余额
 */
public class AccountBalanceNewFragment extends BaseDoFragment {

    public static final String ALLBILL = "";
    public static final String TIXIAN = "tx";
    public static final String FINISHBILL = "fin";
    public static final String NOFINISHBILL = "act";
    /**
     * 余额充值
     */
    public static final String RECHARGE = "cz";
    /**
     * 支出
     */
    public static final String OUTBILL = "out";
    /**
     * 收入
     */
    public static final String INBILL = "in";
    /**
     * Request code for the charge-methods screen; onActivityResult handles it the same way as
     * CHARGECARD_REQUEST_CODE, by re-fetching the header totals.
     */
    private static final int CHARGE_REQUEST_CODE = 0x1001;

    /**
     * The list whose refresh state task_request checks before it shows the loading dialog, and
     * whose onRefreshComplete each list response calls.
     */
    private PullToRefreshListView mListView;
    private List<JSONObject> accountLists =new ArrayList<>();

    private MyBillAdapter mAdapter;
    private int mPageNum;

    /**
     * The task for the current list page; loadRefreshPage and the scroll listener check its
     * isExcuting flag so a new page request is not started while one is running.
     */
    private JsonTask mTask;

    /**
     * Request code used when the account_balance_charge click opens its screen; a result with this
     * code re-fetches the totals.
     */
    public final int CHARGECARD_REQUEST_CODE = 0x1000;
    /**
     * log_id of the last row of the most recent list page, set in
     * MyAccountDetailTask.task_response and passed to loadNextPage as the cursor for the following
     * page.
     */
    public  int logId;
    private String pay_status = "";


    /**
     * Hides the title bar and home view of the base class's action bar before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setShowTitleBar(false);
        mActionBar.setShowHomeView(false);
    }

    /**
     * Builds the view in this order: find the list and buttons, start the header requests, attach
     * the adapter, register the listeners, then load the first page. rootView must be assigned
     * first because findViewById reads from it.
     */
    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_balance_new, null);

        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        findViewById(R.id.account_balance_money).setOnClickListener(this);
        findViewById(R.id.account_balance_online_charge).setOnClickListener(this);
        findViewById(R.id.fragment_balance_cancel).setOnClickListener(this);
        // Both header requests run on their own JsonTask instances rather than mTask, so they
        // never hold up list paging.
        Run.excuteJsonTask(new JsonTask(), new LoadCheckoutHistoryTask(0));
        Run.excuteJsonTask(new JsonTask(), new GetAcountInfoTask());

        findViewById(R.id.title1).setOnClickListener(this);
        mAdapter = new MyBillAdapter();
        mListView.setPullToRefreshEnabled(true);
        // Marking the list as refreshing before the first page is requested makes each
        // task_request skip its loading dialog for this load.
        mListView.setRefreshing(true);
        mListView.getRefreshableView().setAdapter(mAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRefreshPage();
            }

            @Override
            public void onRefreshMore() {
            }

        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // A list of fewer than five rows never triggers paging.
                if (totalItemCount < 5)
                    return;

                // Skips paging while the page task is still running, so scroll events during a
                // load do not queue more requests.
                if (mTask == null || mTask.isExcuting)
                    return;

                // Loads more when five or fewer rows remain below the visible area. Example: with
                // 20 rows, first visible row 10 and 6 visible rows, 20 - 16 = 4 rows remain, so
                // the next page after logId is requested.
                if (totalItemCount - (firstVisibleItem + visibleItemCount) <= 5) {
                    loadNextPage(logId);
                }
            }
        });

        // Starts the newest page; this assigns mTask, so the scroll listener's null check passes
        // from here on.
        loadRefreshPage();
    }

    /**
     * Does nothing while a page is loading. Otherwise it requests the page for log_id 0 and clears
     * the shown rows, so the list shows only that response's rows.
     */
    private void loadRefreshPage() {
        if (mTask == null || !mTask.isExcuting) {
            mTask = new JsonTask();
            Run.excuteJsonTask(mTask, new MyAccountDetailTask(0));
            payInfos.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * While true and the list is not refreshing, each task_request shows a cancelable loading
     * dialog; once the first next-page load sets it to false, later requests show none.
     */
    boolean isFrist=true;
    /**
     * Requests the page of rows after the given log_id.
     */
    private void loadNextPage(int logId) {

        if (TextUtils.isEmpty(String.valueOf(logId)) && this.logId == logId) {
            payInfos.clear();
            mAdapter.notifyDataSetChanged();
        } else {
            isFrist = false;
            // If a page is still loading it returns at once; otherwise it falls through to start
            // the new request below.
            if (mTask == null || !mTask.isExcuting) {
            } else {
                return;
            }
        }
        mTask = new JsonTask();
        Run.excuteJsonTask(mTask, new MyAccountDetailTask(logId));
    }

    /**
     * Writes the "total" from the response to the balance view with two decimals. A failed request
     * check leaves the view unchanged.
     */
    @Override
    public void onCheckoutHistoryLoaded(String json_str) {
        hideLoadingDialog_mt();
        try {
            JSONObject all = new JSONObject(json_str);
            if (Run.checkRequestJson(mActivity, all)) {
                JSONObject data = all.optJSONObject("data");
                String balance = data.optString("total");
                // A missing or non-numeric total throws here, and the empty catch leaves the shown
                // balance as it was.
                Double d = Double.parseDouble(balance);
                // DecimalFormat rounds half-even, so 15 shows as "15.00" and 0.125 shows as
                // "0.12".
                DecimalFormat df = new DecimalFormat ("0.00");
                TextView tv = (TextView) findViewById(R.id.account_balance_money);
                tv.setText(df.format(d));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Routes button taps to the charge screens, closes the host activity on cancel, and passes
     * every other id to the base class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // 充值
        case R.id.account_balance_charge:
            startActivityForResult(
                    AgentActivity.intentForFragment(mActivity, 322),
                    CHARGECARD_REQUEST_CODE);
            break;
        // Opens the charge-methods screen for a result; onActivityResult then refreshes the
        // totals.
        case R.id.account_balance_online_charge:
            startActivityForResult(
                    AgentActivity.intentForFragment(mActivity, AgentActivity.FRAGMENT_CHARGE_METHODS),
                    CHARGE_REQUEST_CODE);
            break;

        case R.id.account_balance_withdraw:
            break;

        // Closes the whole host activity, not just this fragment.
        case R.id.fragment_balance_cancel:
            mActivity.finish();
            break;
        // account_balance_money and title1 also have this fragment as listener but no case here,
        // so their taps reach the base class.
        default:

            super.onClick(v);
            break;
        }
    }

    /**
     * One rendered row: a status code, a signed amount string, a title and a time string.
     */
    private class BillPayInfo {
        private String imgPath;
        private String title;
        /**
         * A code from "0" to "3" that getView maps to an icon and amount color.
         */
        private String status;
        private String money;
        /**
         * Epoch value kept as text; getView parses it with Long.parseLong, so a non-numeric time
         * throws while the row is drawn.
         */
        private String time;
        private int lastId;
        private int color;

        public String getImgPath() {
            return imgPath;
        }

        public void setImgPath(String imgPath) {
            this.imgPath = imgPath;
        }

        public int getLastId() {
            return lastId;
        }

        public void setLastId(int lastId) {
            this.lastId = lastId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getMoney() {
            return money;
        }

        public void setMoney(String money) {
            this.money = money;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        @Override
        public String toString() {
            return "BillPayInfo{" +
                    "imgPath='" + imgPath + '\'' +
                    ", title='" + title + '\'' +
                    ", status='" + status + '\'' +
                    ", money='" + money + '\'' +
                    ", time='" + time + '\'' +
                    ", lastId=" + lastId +
                    ", color=" + color +
                    '}';
        }
    }

    /* 收入、支出数据展示 */
    public class MyBillAdapter extends BaseAdapter {

        /**
         * Row count is the size of payInfos, so any change to that list must be followed by
         * notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return payInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Fills a row from payInfos at the same position, reusing the recycled view's holder when
         * one is passed in.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only new views inflate the layout and look up child views; the holder stored as the
            // tag saves those lookups on reuse.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_my_bill_adapter,
                        null);
                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.iv_head);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_goods_title);
                holder.tvMoney = (TextView) convertView.findViewById(R.id.tv_goods_money);
                holder.tvtime = (TextView) convertView.findViewById(R.id.tv_goods_time);
                holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_bill_statu);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BillPayInfo info = payInfos.get(position);
            Log.i("info.getTime()", info.getTime());
            // The stored time is parsed as a long and passed to Run for display formatting.
            String time = Run.getCurrentNewFormatedCurrenTime(Long.parseLong(info
                    .getTime()));
            holder.tvtime.setText(time);
            holder.tvMoney.setText(info.getMoney());
            holder.tvTitle.setText(info.getTitle());
            // Status "0" shows the earning icon with fragment_top_bg, "1" the outlay icon with
            // result_points, "2" the earning icon with fragment_top_bg, and "3" the outlay icon
            // leaving the color unchanged. isAdded guards each branch because getActivity()
            // supplies the colors.
            if (TextUtils.equals("0", info.getStatus()) && isAdded()) {
                holder.ivStatus.setImageResource(R.drawable.me_item_earning);
                holder.tvMoney.setTextColor(getActivity().getResources().getColor(
                        R.color.fragment_top_bg));
            } else if (TextUtils.equals("1", info.getStatus()) && isAdded()) {
                holder.tvMoney.setTextColor(getActivity().getResources().getColor(
                        R.color.result_points));
                holder.ivStatus.setImageResource(R.drawable.me_item_outlay);
            } else if (TextUtils.equals("2", info.getStatus()) && isAdded()) {
                holder.tvMoney.setTextColor(getActivity().getResources().getColor(
                        R.color.fragment_top_bg));
                holder.ivStatus.setImageResource(R.drawable.me_item_earning);
            } else if (TextUtils.equals("3", info.getStatus()) && isAdded()) {
                holder.ivStatus.setImageResource(R.drawable.me_item_outlay);
            }
            return convertView;
        }

        /**
         * Cached child views of one row, stored as the row view's tag.
         */
        class ViewHolder {
            ImageView img;
            TextView tvTitle;
            TextView tvMoney;
            TextView tvtime;
            ImageView ivStatus;
        }
    }


    /**
     * Rows shown by MyBillAdapter: list responses append to it, and loadRefreshPage clears it.
     */
    private List<BillPayInfo> payInfos = new ArrayList<BillPayInfo>();

    class MyPayDetailTask implements JsonTaskHandler {


        @Override
        public void task_response(String json_str) {
            try{
            hideLoadingDialog_mt();
            mListView.onRefreshComplete();
                JSONObject all = new JSONObject(json_str);
                if (Run.checkRequestJson(mActivity, all)) {
                    JSONObject data = all.getJSONObject("data");
                    JSONArray advLogs = data.getJSONArray("advlogs");
                    int length = advLogs.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject adv = advLogs.getJSONObject(i);
                        double import_money = adv.optDouble("import_money", 0);
                        double explode_money = adv.optDouble("explode_money", 0);
                        String is_fx =  adv.optString("is_fx");
                        String is_finish =  adv.optString("is_finish");
                        BillPayInfo info = new BillPayInfo();

                        if(TextUtils.equals("true",is_finish)&& TextUtils.equals("true",is_fx)){
                            info.setStatus("2");
                        }else if(TextUtils.equals("false",is_finish)&& TextUtils.equals("true",is_fx)){
                            info.setStatus("3");
                        }else if(import_money>0){
                            info.setStatus("0");
                        }else if(explode_money>0){
                            info.setStatus("1");
                        }

                        if(import_money > 0){
                            info.setMoney(Run.buildString("+", import_money));
                        }else if(explode_money > 0){
                            info.setMoney(Run.buildString("-", explode_money));
                        }

                        JSONObject goodsObject = adv.optJSONObject("goods");
                        info.setImgPath(adv.optString("image"));
                        if (goodsObject != null) {
                            info.setTitle(goodsObject.optString("name"));
                        } else {
                            info.setTitle(adv.optString("message"));
                        }
                        info.setTime(adv.optString("mtime"));
                        payInfos.add(info);
                    }
                }
                mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public JsonRequestBean task_request() {
            if (!mListView.isRefreshing()) {
                if (isFrist) {
                    showCancelableLoadingDialog();
                }
            }
            JsonRequestBean req = new JsonRequestBean("mobileapi.member.get_payment_detail");
            req.addParams("pay_status", pay_status);
            req.addParams("page_no", String.valueOf(mPageNum));
            return req;
        }

    }


    /**
     * Loads one page of balance movements after a given log_id, turns each entry into a
     * BillPayInfo, and records the cursor for the next page.
     */
    public class MyAccountDetailTask implements JsonTaskHandler {


        /**
         * Cursor sent as log_id; 0 asks for the newest rows.
         */
        public int logIds;

        /**
         * Leaves logIds at 0, which is the same request as the newest page.
         */
        public MyAccountDetailTask(){
        }
        public MyAccountDetailTask(int logId){
            logIds = logId;
        }

        /**
         * Ends the loading dialog and refresh spinner before parsing, so they stop even if parsing
         * fails. The response is read as a "data" array without a request check.
         */
        @Override
        public void task_response(String json_str) {

            accountLists.clear();
            hideLoadingDialog_mt();
            mListView.onRefreshComplete();

            JSONObject all = null;
            try {
                all = new JSONObject(json_str);
                // A missing or non-array "data" throws JSONException, which is caught, so no rows
                // are added.
                JSONArray dataLists = all.getJSONArray("data");
                if(dataLists != null && dataLists.length() > 0) {
                    for (int i = 0; i < dataLists.length(); i++) {
                        JSONObject jsonObject = dataLists.getJSONObject(i);
                        double import_money = jsonObject.optDouble("import_money", 0);
                        double explode_money = jsonObject.optDouble("explode_money", 0);
                        BillPayInfo info = new BillPayInfo();
                        // Income takes priority: an entry with both amounts positive is status
                        // "0". An entry with neither amount positive keeps a null status and
                        // amount, so getView sets no icon or color for it.
                        if(import_money > 0){
                            info.setStatus("0");
                        }else if(explode_money > 0){
                            info.setStatus("1");
                        }
                        DecimalFormat df = new DecimalFormat ("0.00");
                        // Amounts keep two decimals: import_money 12.5 is formatted as "12.50"
                        // with a "+" prefix, and explode_money 3 as "3.00" with a "-" prefix.
                        if(import_money > 0){
                            info.setMoney(Run.buildString("+", df.format(import_money)));
                        }else if(explode_money > 0){
                            info.setMoney(Run.buildString("-", df.format(explode_money)));
                        }

                        info.setTitle(jsonObject.optString("message"));
                        info.setTime(jsonObject.optString("mtime"));
                        //最后一个的时候才会赋值
                        if (i == dataLists.length() - 1) {
                            // For a page whose last entry has log_id "1042", logId becomes 1042,
                            // and the next scroll-triggered load asks for rows after 1042.
                            logId = Integer.parseInt(jsonObject.optString("log_id"));
                        }
                        payInfos.add(info);
                        // Notifies after every added row rather than once per page, so rows appear
                        // as they are parsed.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the get_serial_list request, first showing the loading dialog only when the list
         * is not refreshing and no next-page load has happened yet.
         */
        @Override
        public JsonRequestBean task_request() {
            if (!mListView.isRefreshing()) {
                if (isFrist) {
                    showCancelableLoadingDialog();
                }
            }
            JsonRequestBean req = new JsonRequestBean("mobileapi.deposits.get_serial_list");
            // logIds is 0 for the newest page (first load and refresh) and the last row's log_id
            // for the page after the rows already loaded.
            req.addParams("log_id", String.valueOf(logIds));
            return req;
        }

    }

    /**
     * Fetches the balance, income and outlay totals and shows each with two decimals in the header
     * views.
     */
    private class GetAcountInfoTask implements JsonTaskHandler {
        @Override
        public void task_response(String json_str) {
            hideLoadingDialog_mt();
            try {
                JSONObject all = new JSONObject(json_str);
                if (Run.checkRequestJson(mActivity, all)) {
                    JSONObject data = all.getJSONObject("data");
                    String total = data.optString("total");
                    String anImport = data.optString("import");
                    String explode = data.optString("explode");
                    // All three amounts are parsed before any view is set, so one bad value leaves
                    // all three views unchanged.
                    Double balance = Double.parseDouble(total);
                    Double mImport = Double.parseDouble(anImport);
                    Double mExplode = Double.parseDouble(explode);
                    // For example, totals "100", "250.5" and "150.456" show as "100.00", "250.50"
                    // and "150.46".
                    DecimalFormat df = new DecimalFormat ("0.00");
                    ((TextView) findViewById(R.id.account_balance_money)).setText(df.format(balance));
                    ((TextView) findViewById(R.id.account_balance_import)).setText(df.format(mImport));
                    ((TextView) findViewById(R.id.account_balance_explode)).setText(df.format(mExplode));
                }

            } catch (JSONException | NumberFormatException e) {
                // An empty or non-numeric amount leaves the totals as they were.
                e.printStackTrace();
            }
        }

        @Override
        public JsonRequestBean task_request() {
            // The same dialog rule as the list request, so the first header load during the
            // initial refresh shows no dialog.
            if (!mListView.isRefreshing()) {
                if (isFrist) {
                    showCancelableLoadingDialog();
                }
            }
            JsonRequestBean req = new JsonRequestBean(
                    "mobileapi.deposits.get_info");
            return req;
        }

    }

    /**
     * After either charge screen returns, the balance is re-fetched whatever the result code,
     * including a cancelled screen; the bill list is not reloaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 充值返回后刷新余额
            case CHARGECARD_REQUEST_CODE:
            case CHARGE_REQUEST_CODE:
                Run.excuteJsonTask(new JsonTask(), new LoadCheckoutHistoryTask(0));
                Run.excuteJsonTask(new JsonTask(), new GetAcountInfoTask());
                break;

            default:
                break;
        }
    }

}
