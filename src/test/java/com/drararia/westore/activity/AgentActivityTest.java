/*
 * Checks that a launcher intent, which carries no screen code, puts MainShoppingFragment2 in the
 * container and hides the shared title bar.
 */
package com.drararia.westore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import cn.jl86.jlsg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentActivityTest {

	@Test
	public void launcherOpensHomePage() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		AgentActivity activity = Robolectric.buildActivity(AgentActivity.class, launcher).setup().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainShoppingFragment2);
		// action_bar_container is ActionBar's own view, hidden because the code is the home one;
		// action_bar_titlebar is a different view, and it stays visible.
		assertEquals(View.GONE, activity.findViewById(R.id.action_bar_container).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.action_bar_titlebar).getVisibility());
	}
}
