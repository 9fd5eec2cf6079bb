package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class MyImageAdapter extends SimpleAdapter{

	private LayoutInflater appInflater; 
	/**
	 * -1 means no row is selected; only setSelection changes it.
	 */
	private int selectedPosition = -1;
	public MyImageAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}
	
	/**
	 * 设置点击的列,用于选择项单选,时仅标识选中SelectionID的项为true
	 * @param position
	 */
	public void setSelection(int position){
		selectedPosition = position;
	}
	/**
	 * 获取点击的列的索引,用于选择项单选,时仅标识选中SelectionID的项为true
	 */
	public int getSelection(){
		return selectedPosition;
	}
	
	@Override
	public void setViewImage(ImageView v, String value) {
		// 按文件路径加载并缩放图片
		try {
			// value is read as a file path and scaled to 100x80 without keeping the aspect ratio.
			// A value that is no readable image file is loaded as a URI instead.
			Bitmap bitmap = BitmapFactory.decodeFile(value);
			if (bitmap == null) {
				v.setImageURI(Uri.parse(value));
				return;
			}
			Bitmap newBit = Bitmap.createScaledBitmap(bitmap, 100, 80, true);
			v.setImageBitmap(newBit);
		} catch (NumberFormatException nfe){
			v.setImageURI(Uri.parse(value));
		}
	}

}
