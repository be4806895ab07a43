/*
 * A custom title bar view that puts one inflated layout inside a vertical LinearLayout, which is
 * the only child added directly to this frame. It reads styled attributes to set up the left area
 * (hidden, back icon or text), the centre title or a search row, and the right area (an image with
 * a hint). When the hint contains "GPS", the right area also shows location accuracy and,
 * optionally, speed. Clicks on the back icon, right area and search row are passed to listeners
 * that the host sets. The instance registers with the default EventBus when built and when
 * attached to a window, and unregisters when detached.
 */
package com.baidu.map.busrichman.basicwork.basicview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.mobstat.StatService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BRMTitleBar extends FrameLayout {

    /**
     * Called from the right layout's click handler, which setRightType installs only for
     * RIGHT_IMAGE_TYPE; a null listener means the click is ignored.
     */
    public interface OnTitleBarRightClickListener
    {
        void onRightClick();
    };
    
    /**
     * Called when the back icon is clicked; the icon's handler checks for null before calling.
     */
    public interface OnTitleBarEventListener
    {
        void onBackClick();
    }

    /**
     * Called on each click of the search row, after an analytics event is logged for that click.
     */
    public interface OnSearchBarEnentListener
    {
        void onSearchClick();
    }

    ;
    /**
     * Makes the body of onMeasure's block run on the first measure pass only.
     */
    private boolean mIsHasChange = false;

    /**
     * Holds the title shown; init replaces it with the styled attribute value, which can be null
     * when the attribute is absent.
     */
    private String titleString = "标题";
    private String mleftTitleString = "";
    private TitleBarLeftType mLeftType;
    private TitleBarRightType mRightType;

    private LinearLayout  mLayout;
    private BRMStatusBar  mStatusBar;
    private ImageView     mBackButton;
    private TextView      mLeftText;
    private TextView      mTitleTextView;
    private ImageView     mRightImageView;
    private TextView     mhintTextView;
    private TextView     mhintTextView2;
    private RelativeLayout search_bar;
    private OnTitleBarRightClickListener mOnTitleBarRightClickListener;
    private OnTitleBarEventListener mOnTitleBarEventListener;

    private OnSearchBarEnentListener onSearchBarEnentListener;

    private Context mContext;
    private LinearLayout mRightLayout;
    private LinearLayout mRightLayout2;

    /**
     * Each constructor stores the context before calling init, because init builds its child views
     * from mContext.
     */
    public BRMTitleBar(Context context) {
        super(context);
        mContext = context;
        init(null, 0);
    }

    public BRMTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs, 0);
    }

    public BRMTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs, defStyle);
	}

    public void setOnSearchBarEnentListener(OnSearchBarEnentListener onSearchBarEnentListener) {
        this.onSearchBarEnentListener = onSearchBarEnentListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!mIsHasChange)
        {
            mStatusBar.getLayoutParams();
            ViewGroup.LayoutParams layoutParams2 = this.getLayoutParams();
            layoutParams2.height = layoutParams2.height;
            mIsHasChange = true;
        }
    }
    
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init has already registered this instance, and EventBus throws if the same subscriber is
        // registered twice, so the first attach must skip registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // This vertical LinearLayout is the frame's only direct child and holds the inflated title
        // bar content.
        mLayout = new LinearLayout(mContext);
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mLayout.setOrientation(LinearLayout.VERTICAL);
        this.addView(mLayout);

        // The layout is inflated with no parent, so it gets no layout params from XML; they are
        // set explicitly before it is added.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_title_bar_layout, null);
        setBackgroundColor(getResources().getColor(R.color.title_bar_background_color));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mLayout.addView(view);

        // findViewById can find the inflated children here only because the view was added to the
        // hierarchy first.
        search_bar = (RelativeLayout)findViewById(R.id.search_rl);
        search_bar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatService.onEvent(BRMApplication.getInstance(),"10101","待领任务列表-搜索任务名称点击",1);
                onSearchBarEnentListener.onSearchClick();
            }
        });

        mStatusBar = (BRMStatusBar) findViewById(R.id.title_bar_status_bar);
        mTitleTextView = (TextView) findViewById(R.id.title_bar_title);
        mRightImageView = (ImageView) findViewById(R.id.title_bar_right_image_btn);
        mhintTextView = (TextView) findViewById(R.id.title_bar_right_text);
        mhintTextView2 = (TextView) findViewById(R.id.title_bar_right_text2);
        mRightLayout = (LinearLayout) findViewById(R.id.title_bar_right_layout);
        mRightLayout2 = (LinearLayout) findViewById(R.id.title_bar_right_layout2);
        // 获取BrmTitleBar属性.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BRMTitleBar, defStyle, 0);
        // Indices are positions in the BRMTitleBar styleable as read here: 0 title, 1 left text, 2
        // left type, 3 right image resource, 4 right hint, 5 right type, 6 show speed.
        titleString = typedArray.getString(0);
        int leftTypeValue = typedArray.getInt(2, 0);
        // valueOf maps unknown integers to the default, so an attribute value of 7 gives
        // LeftDefaultType.
        mLeftType = TitleBarLeftType.valueOf(leftTypeValue);
        mleftTitleString = typedArray.getString(1);
        int rightTypeValue = typedArray.getInt(5, 0);
        mRightType = TitleBarRightType.valueOf(rightTypeValue);
        
        int btnResId = typedArray.getResourceId(3, 0);

        String right_hintResId = typedArray.getString(4);

        // The speed row defaults to on, and this must be read before setRightType runs because
        // that method uses it.
        showSpeed = typedArray.getBoolean(6,true);

        // The TypedArray is recycled only after every attribute has been read, because values
        // cannot be read after recycling.
        typedArray.recycle();
        
        setmLeftType(mLeftType,mleftTitleString);
        setRightType(mRightType, btnResId,right_hintResId);
        
        // A null or empty title attribute leaves whatever text the inflated layout already has.
        if (titleString != null && titleString.length() > 0) {
            mTitleTextView.setText(titleString);
        }

        // Registration happens in every constructor; the instance is unregistered from the default
        // EventBus when detached from its window and registered again when attached.
        EventBus.getDefault().register(this);
    }

    /**
     * The search row and the title text share the centre, so showing one hides the other.
     */
    public void showSearchEdit(boolean show){
        search_bar.setVisibility(show?View.VISIBLE:View.GONE);
        mTitleTextView.setVisibility(show?View.GONE:View.VISIBLE);
    }

    /**
     * Read from attribute index 6 in init; it decides whether the GPS branch of setRightType shows
     * the speed row.
     */
    boolean showSpeed;

    /**
     * Each call looks up the views again and replaces the back click handler, so calling it again
     * at runtime is valid. Any type not matched by the switch leaves visibility unchanged.
     */
    public void setmLeftType(TitleBarLeftType type,String imagetext)
    {
    	mBackButton = (ImageView) findViewById(R.id.title_bar_back);
    	mBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnTitleBarEventListener != null) {
					mOnTitleBarEventListener.onBackClick();
				}
			}
		});
    	
    	mLeftText = (TextView) findViewById(R.id.title_bar_left_title);
    	switch (type) {
		case LeftDefaultType:
			mBackButton.setVisibility(View.GONE);
			mLeftText.setVisibility(View.GONE);
			break;
		case LeftBackType:
			mBackButton.setVisibility(View.VISIBLE);
			mLeftText.setVisibility(View.GONE);
			break;
		case LeftTextType:
			mLeftText.setVisibility(View.VISIBLE);
			mBackButton.setVisibility(View.GONE);
			// Text is applied only in text mode; the other modes ignore imagetext.
			mLeftText.setText(imagetext);
			break;
		default:
			break;
		}
    	
    }
    
    /**
     * Affects only the first right layout; the speed row keeps its own visibility.
     */
    public void showRight(boolean show)
    {
        mRightLayout.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * RIGHT_DEFAULT_TYPE hides both right layouts. RIGHT_IMAGE_TYPE shows the first layout, sets
     * its click handler and image, then fills in the hint text.
     */
    public void setRightType(TitleBarRightType type,int imageResId,String imageText)
    {
    	switch (type) {
		case RIGHT_DEFAULT_TYPE:
			mRightLayout.setVisibility(View.GONE);
            mRightLayout2.setVisibility(View.GONE);

			break;
		case RIGHT_IMAGE_TYPE:
			mRightLayout.setVisibility(View.VISIBLE);
			// The hint is hidden only when the text is empty; this branch never makes it visible
			// again.
			if (TextUtils.isEmpty(imageText)) {
				mhintTextView.setVisibility(View.GONE);
			}
			mRightLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnTitleBarRightClickListener != null) {
						mOnTitleBarRightClickListener.onRightClick();
					}
				}
			});

	    	// getResourceId was given 0 as its default, so 0 means no image attribute and the
	    	// layout's own drawable is kept.
	    	if (imageResId > 0) {
	    		mRightImageView.setImageDrawable(getResources().getDrawable(imageResId));
			}

            // A hint containing "GPS" switches on the accuracy readout, which is built from the
            // current location.
            if (imageText != null && imageText.contains("GPS")){
                // Without a location fix the plain hint is shown and the method returns early, so
                // the speed row keeps its earlier visibility.
                if (BRMLocationManager.getInstance().getBd09Location() == null){
                    mhintTextView.setText(imageText);
                    return;
                }
                float radius;
                try {
                    radius = BRMLocationManager.getInstance().getBd09Location().getRadius();
                } catch (Exception e) {
                    e.printStackTrace();
                    mhintTextView.setText(imageText);
                    return;
                }

                // The radius is cut to an int, so 15.7 gives 15, shown as "15m" in white. A value
                // of 35 shows in orange, and 80 shows as "80m" in red. A value of 0 or less is red
                // with an empty suffix, so the text ends in a space.
                int r = (int) radius;
                String ss;
                if (r > 0 && r <= 20) {
                    ss = r + "m";
                    mhintTextView.setTextColor(Color.WHITE);
                } else if (r > 20 && r <= 50) {
                    ss = r + "m";
                    mhintTextView.setTextColor(Color.parseColor("#FFA500"));
                } else {
                    if (r > 0) {
                        ss = r + "m";
                    } else {
                        ss = "";
                    }
                    mhintTextView.setTextColor(Color.RED);
                }
                mhintTextView.setText(imageText + " " + ss);

                // The speed row is shown only on the GPS path, and only when the show speed
                // attribute allows it.
                if (showSpeed){
                    mRightLayout2.setVisibility(View.VISIBLE);

                    float speed;
                    try {
                        speed = BRMLocationManager.getInstance().getBd09Location().getSpeed();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If reading speed fails, the row shows zero instead of being hidden.
                        mhintTextView2.setText(0 + "km/h");
                        return;
                    }
                    // Speed is cut to an int, so 12.9 is shown as "12km/h".
                    mhintTextView2.setText((int)speed + "km/h");
                }
            }else {
                    // A non-GPS hint hides the speed row, so an earlier GPS readout does not stay
                    // visible.
                    mhintTextView.setText(imageText);
                    mRightLayout2.setVisibility(View.GONE);
            }

			break;
		default:
			break;
		}
    
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

    public void setOnTitleBarEventListener(OnTitleBarEventListener onTitleBarEventListener) {
        mOnTitleBarEventListener = onTitleBarEventListener;
    }

    public void setOnTitleBarRightClickListener(OnTitleBarRightClickListener onTitleBarRightClickListener) {
        mOnTitleBarRightClickListener = onTitleBarRightClickListener;
    }

    /**
     * The integer given to each constant is stored, but valueOf(int) maps numbers with its own
     * switch rather than by reading it.
     */
    public enum TitleBarLeftType
    {
        LeftDefaultType(0),//默认隐藏左区域
        LeftBackType(1),//设置左区域为返回型
        LeftTextType(2);//设置左区域为文本型
        private int value = 0;
        private TitleBarLeftType(int value) {
            this.value = value;
        }

        /**
         * This overloads the compiler-generated valueOf(String); values outside 0 to 2 fall back
         * to LeftDefaultType.
         */
        public static TitleBarLeftType valueOf(int value) {
            switch (value)
            {
                case 0:
                {
                    return LeftDefaultType;
                }

                case 1:
                {
                    return LeftBackType;
                }

                case 2:
                {
                    return LeftTextType;
                }

                default:
                {
                    return LeftDefaultType;
                }
            }
        }
    }

    /**
     * Attribute index 5 chooses the constant; only RIGHT_IMAGE_TYPE makes setRightType show
     * anything.
     */
    public enum TitleBarRightType
    {
        RIGHT_DEFAULT_TYPE(0),//默认隐藏右侧图片区域
        RIGHT_IMAGE_TYPE(1);//右侧显示图片
        
        private int value = 0;
        private TitleBarRightType(int value) {
            this.value = value;
        }

        /**
         * Values other than 0 and 1 fall back to RIGHT_DEFAULT_TYPE, which hides the right side.
         */
        public static TitleBarRightType valueOf(int value) {
            switch (value)
            {
                case 0:
                {
                    return RIGHT_DEFAULT_TYPE;
                }

                case 1:
                {
                    return RIGHT_IMAGE_TYPE;
                }
                
                default:
                {
                    return RIGHT_DEFAULT_TYPE;
                }
            }
        }
    }
	
    public String getTitleString() {
		return titleString;
	}

	/**
	 * Updates both the stored field and the visible text, so getTitleString stays in step with
	 * what is shown.
	 */
	public void setTitleString(String titleString) {
		this.titleString = titleString;
		this.mTitleTextView.setText(titleString);
	}

    @Subscribe
    public void eventUpdateRadius(BRMLocationManager.EventGpsRadius eventGpsRadius){

    }
}
