package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.jl86.jlsg.R;

/**
 * Stand-in for the ZXing scanner: the camera is a device that cannot be had here. The user types
 * what the camera would have read, and OK finishes with RESULT_OK and that text as "result".
 */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = ((EditText) findViewById(R.id.edittext)).getText().toString();
				setResult(RESULT_OK, new Intent().putExtra("result", text));
				finish();
			}
		});
	}
}
