/*
 * Runs the app under Robolectric as a test. It starts ShopServer at the api_url address so
 * JsonTask requests reach it, then builds AgentActivity from either a launcher intent or
 * intentForFragment for the code property. After Tasks.settle lets the requests finish, the decor
 * view is drawn into a bitmap. Visible texts, hints, WebView pages and any activity started next
 * are then printed. The finally block stops the server even when a step fails.
 */
package com.drararia.westore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.jl86.jlsg.R;

import com.drararia.westore.activity.AgentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import shopserver.ShopServer;

/**
 * The app's start (see README): with the stub server running, opens AgentActivity from the
 * launcher, or for -Dcode=N with -Dextra.NAME=VALUE extras, lets the screen load, writes
 * target/screenshot.png and prints the texts and pages on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShopServer server = ShopServer.start(app.getString(R.string.api_url));
		try {
			String code = System.getProperty("code");
			// An empty code property counts as absent, so -Dcode= opens the home screen.
			Intent intent = code == null || code.isEmpty()
					? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, AgentActivity.class)
					: AgentActivity.intentForFragment(app, Integer.parseInt(code));
			for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
				String name = property.getKey().toString();
				if (name.startsWith("extra.")) {
					// For example, -Dextra.title=Shoes adds the extra title with the value Shoes.
					// Every extra is a String, so a screen reading it with getIntExtra gets its
					// default.
					intent.putExtra(name.substring("extra.".length()), property.getValue().toString());
				}
			}
			// setup drives the activity through create, start, resume and visible, so fragments
			// and their first requests begin here.
			Activity activity = Robolectric.buildActivity(AgentActivity.class, intent).setup().get();
			// Without settling, the screenshot would show the screen before any reply had arrived.
			Tasks.settle();

			View root = activity.getWindow().getDecorView();
			// The NATIVE graphics mode on the class gives real layout sizes for drawing; a zero
			// width or height would make createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screenshot.png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + file.getAbsolutePath());
			printTexts(root);
			// Only the next started intent is printed, showing where the screen navigated while
			// loading.
			Intent next = Shadows.shadowOf(app).getNextStartedActivity();
			if (next != null) {
				System.out.println("started: " + next + " " + next.getExtras());
			}
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// Hidden subtrees are skipped entirely, so the texts of a GONE title bar are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText falls back to its hint; other empty TextViews print nothing.
			CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("text: " + shown);
			}
		}
		if (view instanceof WebView) {
			System.out.println("page: " + ((WebView) view).getUrl());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
