/*
 * Runs i with types 1, 2 and 3 on one a and the application context, and checks the lines then
 * logged under MessageManager, in order. The a class on the test classpath writes "report " plus
 * its argument through android.util.Log, which ShadowLog records; the third line has no such form.
 */
package com.tencent.android.tpush.service.b;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ITest {

	@Test
	public void eachReportTypeReachesItsReport() {
		Context context = RuntimeEnvironment.getApplication();
		a manager = new a();
		new i(manager, context, 1).run();
		new i(manager, context, 2).run();
		new i(manager, context, 3).run();
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MessageManager")) {
			logged.add(item.msg);
		}
		assertEquals(List.of("report null", "report -1", "unknown report type"), logged);
	}
}
