/*
 * Hosts a two-tab screen in which each tab runs its own embedded activity: index 0 is
 * MyStopInfoActivity and index 1 is MyStopPhotoActivity, both launched through TabHost intents.
 * Custom tab views switch tabs when clicked, and currentIndex records which tab is showing. The
 * bottom area shows either the tab buttons or the edit buttons (submit, remove, cancel), depending
 * on editting. Each edit button forwards its request to the current child activity, which is
 * looked up by its tab tag through getLocalActivityManager. A submit first checks the network, and
 * on the photo tab it also asks for confirmation when not on wifi. Callers can register the remove
 * and submit buttons as listeners on a selection list.
 */
package com.baidu.collector;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.baidu.collector.model.ArrayListWithListener;
import com.baidu.commons.EnvironmentUtil;

import java.util.List;

public class MyCollectsActivity extends TabActivity implements View.OnClickListener {

	protected static final int NO_WIFI_CONFIRM = 0;
	TabHost tabHost;
	TabWidget tabWidget;
	int currentIndex = 0;
	Button my_collects_submit;
	Button my_collects_remove;
	Button my_collects_cancel;
	ViewGroup my_collects_tab_buttons_ll;
	ViewGroup my_collects_edit_buttons_ll;
	static final int TAB_COUNT = 2;
	/**
	 * ids and activitys are parallel arrays indexed by tab position, and tabs is sized by
	 * TAB_COUNT, so all three must keep the same length and order.
	 */
	int[] ids = { R.id.my_collects_stop, R.id.my_collects_photo };
	Class[] activitys = { MyStopInfoActivity.class, MyStopPhotoActivity.class};
	View[] tabs = new View[TAB_COUNT];
	boolean editting;
	static final int CHANGE_EDIT = 1;
	boolean confirm_delete = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collects);

		initViews();

		// The "tab" extra picks the starting tab and defaults to 0; it must be 0 or 1, since it
		// indexes the tabs array.
		int tabIndex = getIntent().getIntExtra("tab", 0);
		setCurrentTab(tabIndex);
	}

	private void initViews() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		my_collects_tab_buttons_ll = (ViewGroup) findViewById(R.id.my_collects_tab_buttons_ll);
		my_collects_edit_buttons_ll = (ViewGroup) findViewById(R.id.my_collects_edit_buttons_ll);
		my_collects_submit = (Button) findViewById(R.id.my_collects_submit);
		my_collects_remove = (Button) findViewById(R.id.my_collects_remove);
		my_collects_cancel = (Button) findViewById(R.id.my_collects_cancel);
		my_collects_submit.setOnClickListener(this);
		my_collects_remove.setOnClickListener(this);
		my_collects_cancel.setOnClickListener(this);

		editting = false;

		initTabs();

	}

	private void initTabs() {
		int count = ids.length;
		for (int i = 0; i < count; i++) {
			// The tag of each spec is "tab" plus its index, and getCurrentTabTag later returns
			// that tag to fetch the running child activity.
			tabHost.addTab(createTabSpec(i));
			tabs[i] = findViewById(ids[i]);
			tabs[i].setOnClickListener(tabOnClickListener);
		}
	}

	private TabHost.TabSpec createTabSpec(int index) {
		Intent intent = new Intent(this, activitys[index]);
		return tabHost.newTabSpec("tab" + index).setContent(intent)
				.setIndicator("tab" + index);
	}

	View.OnClickListener tabOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			for (int i = 0; i < TAB_COUNT; i++) {
				if (v == tabs[i]) {
					setCurrentTab(i);
					break;
				}
			}
		}
	};

	protected void setCurrentTab(int i) {
		tabHost.setCurrentTab(i);
		// Deselects the previous tab view before selecting the new one. On the first call
		// currentIndex is 0, so setCurrentTab(1) clears tabs[0] and selects tabs[1].
		tabs[currentIndex].setSelected(false);
		tabs[i].setSelected(true);
		currentIndex = i;
	}

	public boolean isEditting() {
		return editting;
	}

	/**
	 * Exactly one of the two button bars is visible at a time; INVISIBLE keeps the hidden bar's
	 * layout space, so the screen does not shift.
	 */
	public void setEditting(boolean editting) {
		this.editting = editting;
		if (editting) {
			my_collects_tab_buttons_ll.setVisibility(View.INVISIBLE);
			my_collects_edit_buttons_ll.setVisibility(View.VISIBLE);
		} else {
			my_collects_tab_buttons_ll.setVisibility(View.VISIBLE);
			my_collects_edit_buttons_ll.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only submit checks connectivity; remove and cancel are forwarded even when offline.
		if (v == my_collects_submit) {
			if (EnvironmentUtil.isNetworkAvailable())
				sendSubmitRequestToChildTab();
			else
				showNetworkTipsDialog();
		} else if (v == my_collects_remove)
			sendRemoveRequestToChileTab();
		else if (v == my_collects_cancel)
			sendCancelRequestToChildTab();
	}
	
	private void sendSubmitRequestToChildTab() {
		// currentIndex matches the tab host's current tab because setCurrentTab updates both
		// together. Each cast depends on the fixed order in activitys.
		if (currentIndex == 0)
			((MyStopInfoActivity) getLocalActivityManager().getActivity(
					tabHost.getCurrentTabTag())).submit();
		else if (currentIndex == 1){
			// On the photo tab without wifi, submit waits for the user's confirmation in a dialog,
			// and its confirm button submits anyway.
			if (!EnvironmentUtil.isWifi())
				showWifiTipsDialog();
			else
				((MyStopPhotoActivity) getLocalActivityManager().getActivity(
						tabHost.getCurrentTabTag())).submit();
		}
	}

	private void sendRemoveRequestToChileTab() {
		if (currentIndex == 0)
			((MyStopInfoActivity) getLocalActivityManager().getActivity(
					tabHost.getCurrentTabTag())).remove();
		else if (currentIndex == 1)
			((MyStopPhotoActivity) getLocalActivityManager().getActivity(
					tabHost.getCurrentTabTag())).remove();
	}

	private void sendCancelRequestToChildTab() {
		if (currentIndex == 0)
			((MyStopInfoActivity) getLocalActivityManager().getActivity(
					tabHost.getCurrentTabTag())).cancel();
		else if (currentIndex == 1)
			((MyStopPhotoActivity) getLocalActivityManager().getActivity(
					tabHost.getCurrentTabTag())).cancel();
	}

	private void showWifiTipsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.network_tips));
		builder.setMessage(this.getString(R.string.send_wifi_tips));
		builder.setPositiveButton(this.getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					// Runs when the user confirms, so the child activity is looked up at that
					// moment, using whichever tab is current then.
					public void onClick(DialogInterface dialog, int which) {
						((MyStopPhotoActivity) getLocalActivityManager()
								.getActivity(tabHost.getCurrentTabTag())).submit();
					}
				});

		builder.setNegativeButton(this.getString(R.string.go_back),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void showNetworkTipsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.network_tips));
		builder.setMessage(this.getString(R.string.no_network_tips));
		builder.setPositiveButton(this.getString(R.string.config),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
		                // Above API level 10 the public wireless settings action is used; older
		                // versions open the settings app's WirelessSettings component directly
		                // with a VIEW action.
		                if (Build.VERSION.SDK_INT > 10) {
		                    intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		                } else {
		                    intent = new Intent();
		                    ComponentName comp = new ComponentName( "com.android.settings",
		                            "com.android.settings.WirelessSettings");
		                    intent.setComponent(comp);
		                    intent.setAction("android.intent.action.VIEW");
		                }
		                startActivity(intent);
					}
				});

		builder.setNegativeButton(this.getString(R.string.go_back),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public void addSelectedListener(List<Integer> selected) {
		// The list must actually be an ArrayListWithListener, or this cast throws
		// ClassCastException. Both buttons are registered, and then update is called.
		ArrayListWithListener<Integer> temp = (ArrayListWithListener<Integer>) selected;
		temp.addListener(my_collects_remove);
		temp.addListener(my_collects_submit);
		temp.update();
	}

	/**
	 * Counterpart of addSelectedListener: it unregisters the same two buttons and makes no update
	 * call afterwards.
	 */
	public void removeSelectedListener(List<Integer> selected) {
		ArrayListWithListener<Integer> temp = (ArrayListWithListener<Integer>) selected;
		temp.removeListener(my_collects_remove);
		temp.removeListener(my_collects_submit);
	}
	
}
