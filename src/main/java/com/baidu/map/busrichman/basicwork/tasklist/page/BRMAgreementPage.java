/*
 * Shows a bundled HTML agreement in a web view and lets the user accept or decline it. Accepting
 * records an acceptance flag and the version passed in the launching intent, opens the welcome
 * screen and closes this page; declining only closes it.
 */
package com.baidu.map.busrichman.basicwork.tasklist.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.baidu.map.busrichman.BRMWelcomeActivity;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;
import com.baidu.map.busrichman.framework.storage.SP;

public class BRMAgreementPage extends Activity implements View.OnClickListener{

	private WebView mWebView;
	private Button mAgreeButton;
	private Button mRejectButton;

	/**
	 * Taken from the launching intent's "latestVersion" extra; null when that extra is absent, and
	 * saved unchanged on accept.
	 */
	String latestVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_agreement);
		latestVersion = getIntent().getStringExtra("latestVersion");
		// Must run after setContentView, because its view lookups search that layout.
		initLazyView();
	}

	protected void initLazyView() {
		mWebView = (WebView) findViewById(R.id.agreement_web_view);
		mWebView.loadUrl("file:///android_asset/agreement/agreement.html");
		// Consume long clicks so the agreement text cannot be selected or copied
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		mAgreeButton = (Button) findViewById(R.id.agreement_agree);
		mAgreeButton.setOnClickListener(this);
		mRejectButton = (Button) findViewById(R.id.agreement_reject);
		mRejectButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agreement_agree:
			// Acceptance is kept in two places: this flag in the system config, and the accepted
			// version under "agreement_version_key" through SP.
			BRMSystemCongfig.getInstance().setBooleanValue("APP_AGREEMENT", true);
			SP.getPublic().put("agreement_version_key", latestVersion);
			Intent intent = new Intent(BRMAgreementPage.this, BRMWelcomeActivity.class);
			startActivity(intent);
			// Finishing removes this page from the back stack, so going back from the welcome
			// screen does not return here.
			finish();
			break;
		case R.id.agreement_reject:
			// Declining writes nothing, so no acceptance is recorded.
			finish();
			break;
		}
	}
}
