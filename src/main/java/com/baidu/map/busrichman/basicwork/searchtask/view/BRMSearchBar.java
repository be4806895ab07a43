/*
 * Builds a search bar view from view_search_bar, wiring a back icon, a SearchView and a search
 * button, and forwards their events to one SearchBarListener. Typed text flows through
 * onQueryTextChange, which shows the search button only while text exists and relays the text.
 * Submits from the keyboard or from the button both reach onQueryTextSubmit, which relays the
 * query. All three constructors run initUI, so the inflated children exist before any other method
 * is called. Until a listener is set, events are dropped.
 */
package com.baidu.map.busrichman.basicwork.searchtask.view;

import android.content.Context;
import android.graphics.Color;
import androidx.appcompat.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.searchtask.page.BRMSearchTaskPage;

import java.lang.reflect.Field;

/**
 * 搜索栏
 */
public class BRMSearchBar extends FrameLayout implements SearchView.OnQueryTextListener {
	/**
	 * Receives back, submit and text-change events; it may be null, and every use checks it first.
	 */
	private SearchBarListener mListener;
	public SearchView mSearchView;
	private ImageView mBackImageView;
	private Button mSearchBtn;

	public BRMSearchBar(Context context) {
		super(context);
		initUI();
	}

	public BRMSearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI();
	}

	public BRMSearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initUI();
	}

	private void initUI() {
		// Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
		// which is why the findViewById calls below find them.
		LayoutInflater.from(getContext()).inflate(
				R.layout.view_search_bar, BRMSearchBar.this, true);
		mBackImageView = (ImageView) findViewById(R.id.search_bar_back);
		mBackImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null){
					mListener.onBackClick();
				}
			}
		});
		mSearchView = (SearchView) findViewById(R.id.search_bar_seach_box);
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setOnQueryTextListener(this);
		// Expands the view as if it had been opened from an action bar, so the text field is shown
		// at once.
		mSearchView.onActionViewExpanded();
		mSearchView.setQueryHint("搜索任务名称");
		//设置下划线透明
		try {
			// Reads the SearchView's private mSearchPlate field by reflection to clear its
			// background. If the field is absent or access fails, the exception is printed and
			// setup goes on without it.
			Field field = mSearchView.getClass().getDeclaredField("mSearchPlate");
			field.setAccessible(true);
			View view = (View) field.get(mSearchView);
			view.setBackgroundColor(Color.TRANSPARENT);
			// The raw input type is switched to numeric only when that view is itself an EditText.
			if (view instanceof EditText) {
				EditText editText = (EditText) view;
				editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Requests the soft keyboard for the search field as soon as the bar is built.
		imm.showSoftInput(mSearchView, 0);
		mSearchBtn = (Button) findViewById(R.id.search_bar_search_btn);
		mSearchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				//隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				// Sends the button through the same submit path as the keyboard action, passing
				// the current query text.
				onQueryTextSubmit(mSearchView.getQuery().toString());
			}
		});
	}

	public void setSearchBarListener(SearchBarListener listener){
		mListener = listener;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (mListener != null){
			mListener.onSubmitClick(query);
		}
		// Returning false lets SearchView carry out its default submit handling after the listener
		// has been told.
		return false;
	}

	/**
	 * Maps the search type to a hint text. A value with no case here leaves the current hint
	 * unchanged.
	 */
	public void setSearchHint(BRMSearchTaskPage.SEARCHTYPE searchtype){
		switch (searchtype){
			case TYPE_NOMAL:
				mSearchView.setQueryHint("搜索任务名称");
				break;
			case TYPE_BUS:
				mSearchView.setQueryHint("搜索公交任务名称");
				break;
			case TYPE_SUBWAY:
				mSearchView.setQueryHint("搜索地铁任务名称");
				break;
			case TYPE_GROUP:
				mSearchView.setQueryHint("搜索任务包名称");
				break;
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Setup attaches this listener before mSearchBtn is assigned, so a change event raised
		// during setup would find it null.
		if (mSearchBtn == null || mSearchView==null){
			return false;
		}
		// Empty text hides the button and gives the SearchView a 15dp right margin in its place.
		// applyDimension converts dp to pixels, so at density 2.0 the margin is 30 px. The cast
		// requires the SearchView's layout parent to be a RelativeLayout.
		if (TextUtils.isEmpty(newText)){
			mSearchBtn.setVisibility(GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchView.getLayoutParams();
			int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					15, getResources().getDisplayMetrics());
			params.setMargins(0,0,margin,0);
		}else{
			// While text is present the button is shown and the right margin drops to zero.
			mSearchBtn.setVisibility(VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchView.getLayoutParams();
			params.setMargins(0,0,0, 0);
		}
		if (mListener != null){
			mListener.onQueryTextChange(newText);
		}
		// Returning false lets SearchView keep its default handling, such as showing suggestions.
		return false;
	}

	/**
	 * Implemented by the hosting page to react to the bar's back, submit and text-change events.
	 */
	public interface SearchBarListener {
		void onBackClick();

		void onSubmitClick(String query);

		void onQueryTextChange(String newText);
	}
}
