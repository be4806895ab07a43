/*
 * Inflates R.layout.mapframe into this RelativeLayout and ties a LocationAction to the view's
 * window lifecycle through a StatefulList. Every constructor runs initViews, which registers the
 * action. Attaching calls create on the list and detaching calls destroy, with mIsAttached making
 * each run once per attach and detach pair.
 */
package com.baidu.map.busrichman.basicwork.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.mapview.action.LocationAction;

public class SimpleMapLayout extends RelativeLayout {

	protected StatefulList mStatefulList;
	protected Context mContext;
	protected LocationAction mLocationAction;
	/**
	 * Set on attach and cleared on detach, so repeated callbacks cannot run create or destroy
	 * twice in a row.
	 */
	protected boolean mIsAttached = false;

	public SimpleMapLayout(Context context) {
		super(context);
		initViews(context);
	}

	public SimpleMapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SimpleMapLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	protected void initViews(Context context) {
		mContext = context;

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.mapframe, this);

		mStatefulList = new StatefulList();
		mLocationAction = new LocationAction(this);
		mStatefulList.add(mLocationAction);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if ( !mIsAttached ) {
			mStatefulList.create();
			mIsAttached = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if ( !mIsAttached ) return;
		mIsAttached = false;
		mStatefulList.destroy();
	}

}
