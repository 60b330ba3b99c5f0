package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the shop's server, which cannot be had here. It listens on localhost at the port
 * and path of the app's api_url setting, takes form posts of "method" and its params, and answers
 * {"rsp":"succ","data":...} or {"rsp":"fail","res":...,"data":"message"}. Its state (payment
 * apps, the member's deposit log, payments) lives in memory, seeded from shop-data.json beside it.
 */
public class ShopServer implements HttpHandler {
	public static final int PAGE_SIZE = 10;

	private final HttpServer server;
	private final JSONArray paymentApps;
	private final List<JSONObject> depositLog = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> payments = new HashMap<String, JSONObject>();
	private final String apiUrl;
	private int paymentSeq;

	private ShopServer(String apiUrl) throws IOException, JSONException {
		this.apiUrl = apiUrl;
		JSONObject seed = new JSONObject(read(ShopServer.class.getResourceAsStream("shop-data.json")));
		paymentApps = seed.getJSONArray("payment_apps");
		JSONArray log = seed.getJSONArray("deposit_log");
		for (int i = 0; i < log.length(); i++) {
			depositLog.add(log.getJSONObject(i));
		}
		URI uri = URI.create(apiUrl);
		server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
		server.createContext(uri.getPath(), this);
	}

	/** Starts a server with a fresh state from the seed data, at the address apiUrl names. */
	public static ShopServer start(String apiUrl) throws IOException, JSONException {
		ShopServer shop = new ShopServer(apiUrl);
		shop.server.start();
		return shop;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Stands for the payment service's notice that a payment went through: the payment becomes
	 * paid and, for a recharge, its money is added to the deposit log.
	 */
	public synchronized void notifyPaid(String paymentId) throws JSONException {
		JSONObject payment = payments.get(paymentId);
		payment.put("status", "1");
		if ("recharge".equals(payment.getString("pay_object"))) {
			JSONObject row = new JSONObject();
			row.put("log_id", depositLog.get(depositLog.size() - 1).getInt("log_id") + 1);
			row.put("message", "预存款充值");
			row.put("mtime", System.currentTimeMillis() / 1000);
			row.put("import_money", payment.getString("money"));
			row.put("explode_money", "0.00");
			depositLog.add(row);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : read(exchange.getRequestBody()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String reply;
		try {
			reply = call(params).toString();
		} catch (Exception e) {
			reply = "{\"rsp\":\"fail\",\"res\":\"error\",\"data\":\"" + e + "\"}";
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized JSONObject call(Map<String, String> params) throws Exception {
		String method = String.valueOf(params.get("method"));
		if ("mobileapi.deposits.get_info".equals(method)) {
			BigDecimal in = sum("import_money");
			BigDecimal out = sum("explode_money");
			return succ(new JSONObject().put("total", in.subtract(out).toPlainString())
					.put("import", in.toPlainString()).put("explode", out.toPlainString()));
		} else if ("mobileapi.deposits.get_serial_list".equals(method)) {
			Integer logId = intParam(params, "log_id");
			if (logId == null) {
				return fail("invalid_param", "log_id");
			}
			JSONArray rows = new JSONArray();
			for (int i = depositLog.size() - 1; i >= 0 && rows.length() < PAGE_SIZE; i--) {
				if (logId == 0 || depositLog.get(i).getInt("log_id") < logId) {
					rows.put(depositLog.get(i));
				}
			}
			return succ(rows);
		} else if ("mobileapi.deposits.get_history".equals(method)) {
			Integer page = intParam(params, "page");
			if (page == null) {
				return fail("invalid_param", "page");
			}
			JSONArray rows = new JSONArray();
			for (int i = depositLog.size() - 1 - page * PAGE_SIZE; i >= 0 && rows.length() < PAGE_SIZE; i--) {
				rows.put(depositLog.get(i));
			}
			String total = sum("import_money").subtract(sum("explode_money")).toPlainString();
			return succ(new JSONObject().put("total", total).put("list", rows));
		} else if ("mobileapi.order.select_payment".equals(method)) {
			JSONArray apps = new JSONArray();
			for (int i = 0; i < paymentApps.length(); i++) {
				JSONObject app = paymentApps.getJSONObject(i);
				apps.put(new JSONObject().put("app_id", app.getString("app_id"))
						.put("app_display_name", app.getString("app_display_name"))
						.put("app_pay_type", app.getString("app_pay_type")));
			}
			return succ(apps);
		} else if ("mobileapi.paycenter.dopayment".equals(method)) {
			return doPayment(params);
		} else if ("mobileapi.paycenter.confirm_pay_status".equals(method)) {
			JSONObject payment = payments.get(params.get("payment_id"));
			if (payment == null || !payment.getString("pay_app_id").equals(params.get("pay_app_id"))) {
				return fail("invalid_param", "payment_id");
			}
			return succ(new JSONObject().put("status", payment.getString("status")));
		}
		return fail("invalid_method", "method " + method + " not found");
	}

	private JSONObject doPayment(Map<String, String> params) throws Exception {
		JSONObject app = null;
		for (int i = 0; i < paymentApps.length(); i++) {
			if (paymentApps.getJSONObject(i).getString("app_id").equals(params.get("payment_pay_app_id"))) {
				app = paymentApps.getJSONObject(i);
			}
		}
		if (app == null) {
			return fail("invalid_param", "payment_pay_app_id");
		}
		BigDecimal money;
		try {
			money = new BigDecimal(params.get("payment_cur_money")).setScale(2, BigDecimal.ROUND_HALF_UP);
		} catch (Exception e) {
			money = BigDecimal.ZERO;
		}
		if (money.signum() <= 0) {
			return fail("invalid_param", "payment_cur_money");
		}
		long now = System.currentTimeMillis() / 1000;
		String paymentId = now + String.format("%04d", ++paymentSeq);
		String appId = app.getString("app_id");
		JSONObject payment = new JSONObject().put("payment_id", paymentId).put("pay_app_id", appId)
				.put("money", money.toPlainString()).put("pay_object", String.valueOf(params.get("pay_object")))
				.put("status", "0");
		payments.put(paymentId, payment);

		JSONObject data = new JSONObject(payment.toString());
		if ("malipay".equals(appId)) {
			data.put("partner", app.getString("partner")).put("seller_id", app.getString("seller_id"))
					.put("subject", "预存款充值").put("notify_url", apiUrl);
		} else if ("wxpaysdk".equals(appId)) {
			// prepayid is made up from the payment id, whereas in WeChat Pay it comes from
			// WeChat's unified order call.
			data.put("appid", app.getString("appid")).put("partnerid", app.getString("partnerid"))
					.put("prepayid", "wx" + paymentId).put("package", "Sign=WXPay")
					.put("noncestr", UUID.randomUUID().toString().replace("-", ""))
					.put("timestamp", String.valueOf(now));
			// The sign is MD5 over these six fields alone, whereas WeChat Pay's sign also appends
			// &key= and the merchant's API key before hashing.
			String signed = "appid=" + data.getString("appid") + "&noncestr=" + data.getString("noncestr")
					+ "&package=" + data.getString("package") + "&partnerid=" + data.getString("partnerid")
					+ "&prepayid=" + data.getString("prepayid") + "&timestamp=" + data.getString("timestamp");
			StringBuilder sign = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"))) {
				sign.append(String.format("%02X", b));
			}
			data.put("sign", sign.toString());
		}
		return succ(data);
	}

	private BigDecimal sum(String field) throws JSONException {
		BigDecimal sum = new BigDecimal("0.00");
		for (JSONObject row : depositLog) {
			sum = sum.add(new BigDecimal(row.getString(field)));
		}
		return sum;
	}

	private static Integer intParam(Map<String, String> params, String key) {
		try {
			return Integer.valueOf(params.get(key));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static JSONObject succ(Object data) throws JSONException {
		return new JSONObject().put("rsp", "succ").put("data", data);
	}

	private static JSONObject fail(String res, String message) throws JSONException {
		return new JSONObject().put("rsp", "fail").put("res", res).put("data", message);
	}

	private static String read(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
