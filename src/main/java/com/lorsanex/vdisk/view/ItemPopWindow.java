/*
 * Popup that inflates a given layout when created and dismisses itself when one of the registered
 * children is clicked. onCreate walks the inflated root three levels down and sets this class as
 * the click listener on the matched views. onClick does nothing but dismiss, so any extra
 * behaviour for those clicks has to be added there or in dismiss.
 */
package com.lorsanex.vdisk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ItemPopWindow extends BasePopupWindow implements View.OnClickListener {

	protected View contentView;
	private int mLayoutId;

	public ItemPopWindow(View anchor, int layoutId, int popupAnimationStyle) {
		super(anchor, popupAnimationStyle);
		// Only stored here; the layout is not inflated until onCreate.
		this.mLayoutId = layoutId;

	}

	@Override
	protected void onCreate() {
		LayoutInflater inflater = (LayoutInflater) anchor.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast assumes the layout's root element is a ViewGroup.
		ViewGroup root = (ViewGroup) inflater.inflate(mLayoutId, null);
		contentView = root;
		// Attach the dismiss listener to buttons and rows up to two layout levels deep
		int icount =  root.getChildCount();
		for(int i=0;i<icount;i++){
			View v = root.getChildAt(i);
			if(v instanceof Button){
				v.setOnClickListener(this);
			}else if(v instanceof LinearLayout){
				ViewGroup g = (ViewGroup) v;
				int jcount = g.getChildCount();
				for(int j=0;j<jcount;j++){
					View b = g.getChildAt(j);
					if(b instanceof Button){
						 
							b.setOnClickListener(this);
					}else if(b instanceof LinearLayout){
						ViewGroup gg = (ViewGroup) b;
						int kcount = gg.getChildCount();
						for(int k=0;k<kcount;k++){
							View bb = gg.getChildAt(k);
							// At this third level only RelativeLayout rows are registered, not
							// Buttons.
							if (bb instanceof RelativeLayout) {
								 bb.setOnClickListener(this);
							}
						}
					}
				}
			}
		}

		setContentView(root);
		
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
	

	@Override
	public void dismiss() {
		// Only delegates to the base class, so any cleanup added here runs on every click that
		// closes the popup.
		super.dismiss();

	}

}
