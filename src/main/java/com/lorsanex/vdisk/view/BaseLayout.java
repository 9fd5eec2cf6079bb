/*
 * Builds a screen from a shared title bar stacked above a caller-supplied content layout, both
 * held in one RelativeLayout. The constructor sizes the bar, places the content under it and then
 * runs initViews, which looks up bar and content widgets into public fields for callers to use.
 * changeBGSelect and changeBGNormal switch the bar between a selection mode that shows bulk-action
 * buttons and the normal title mode, and they rely on initViews having filled those fields.
 */
package com.lorsanex.vdisk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsanex.vdisk.R;

public class BaseLayout extends RelativeLayout {

	private View titleView;
	private Context context;
	public int headPixel;
	public View vTitle;
	public TextView tvTitle; //标题
	public Button ibBack;// 后退按钮
	public Button ibRight;// 导航右侧按钮
		
	public ToggleButton selectAll;// 全选
	public Button btDelete;// 删除
	public Button btPublic;// 公开
	public Button btPrivate;// 私密
	
	public RadioGroup rbGroup;
	public RadioButton rbLeft;
	public RadioButton rbRight;
	
	public BaseLayout(Context context,int layoutId) {
		super(context);
		// Converts 55 dp to pixels for the bar height; for example a density of 1.5 gives 82.5,
		// truncated to 82.
		headPixel = (int) (55 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		titleView = inflater.inflate(R.layout.titlebar, null);
		View view = inflater.inflate(layoutId, null);
		RelativeLayout.LayoutParams lpHead = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, headPixel);
		lpHead.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The content is anchored below the view with id top, which initViews also treats as the
		// title bar's background container.
		lpContent.addRule(RelativeLayout.BELOW,R.id.top);

		addView(titleView, lpHead);
		addView(view, lpContent);
		// Must run after both addView calls, because findViewById only searches views already
		// attached to this layout; a field whose id is in neither layout stays null.
		initViews();
	}
	
	private RelativeLayout viewTitle;
	/**
	 * Widgets from the title bar and from the content layout are looked up together, so the bar's
	 * action buttons and the radio group can come from either inflated layout.
	 */
	public void initViews(){
		viewTitle = (RelativeLayout) findViewById(R.id.top);
		ibRight = (Button) findViewById(R.id.btright);
		vTitle =  findViewById(R.id.title_area);
		tvTitle = (TextView) findViewById(R.id.tvTop);
		ibBack = (Button) findViewById(R.id.btleft);
		selectAll = (ToggleButton)findViewById(R.id.bar_all_select);
		btDelete = (Button) findViewById(R.id.bar_btn_delete);
		btPublic = (Button) findViewById(R.id.bar_btn_public);
		btPrivate = (Button) findViewById(R.id.bar_btn_private);
		
		rbGroup = (RadioGroup)findViewById(R.id.upload_radio);
		rbLeft = (RadioButton)findViewById(R.id.btuploading);
		rbRight = (RadioButton)findViewById(R.id.btuploaded);
		
	}
	
	
	/**
	 * Enters selection mode: the bar background changes, the title area and right button are
	 * hidden, and the select-all, delete and public controls are shown.
	 */
	public void changeBGSelect(){		
		viewTitle.setBackgroundResource(R.drawable.disk_oprerate_bar_bg);
		vTitle.setVisibility(View.GONE);
		btDelete.setVisibility(View.VISIBLE);
		btPublic.setVisibility(View.VISIBLE);
		selectAll.setVisibility(View.VISIBLE);
		ibRight.setVisibility(View.GONE);
	}
	
	/**
	 * Undoes changeBGSelect; neither method changes btPrivate.
	 */
	public void changeBGNormal(){		
		viewTitle.setBackgroundResource(R.drawable.head_background);
		vTitle.setVisibility(View.VISIBLE);
		btDelete.setVisibility(View.GONE);
		btPublic.setVisibility(View.GONE);
		selectAll.setVisibility(View.GONE);
		ibRight.setVisibility(View.VISIBLE);
	}

}
