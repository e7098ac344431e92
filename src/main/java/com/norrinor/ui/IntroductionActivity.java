/*
 * Shows the help screen by setting activity_introduction as the content view, and does nothing
 * else.
 */
package com.norrinor.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * 帮助界面：简要说明软件的使用方法
 */
public class IntroductionActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
	}
}
