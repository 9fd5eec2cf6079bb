/*
 * Supplies the home screen's seven entries, each pairing a caption in texts with a drawable in
 * images at the same index. getView inflates homepage_item once per recycled view and tints its
 * background in bands of three positions. The band is taken modulo 9, giving three colors in turn.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsanex.vdisk.R;

public class HomePageAdapter extends BaseAdapter {

    private Context context;
    /**
     * texts and images are parallel arrays; getCount uses images.length, so texts must hold at
     * least as many entries.
     */
    private String[] texts = {"新华云拍","云记事","扫描下载","我的公共盘","好友公共盘","新华快传","新华新闻"};
    private Integer[] images = {R.drawable.icloundy_camera, R.drawable.icloundy_notepad, R.drawable.icloundy_qrcode,
        R.drawable.icloundy_mydisk, R.drawable.icloundy_frienddisk, R.drawable.transferfile_ico, R.drawable.cloudread_ico};

    public HomePageAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
        return this.images.length;
    }

    public Object getItem(int position) {
        // The item is just its position, as the adapter holds no model objects.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    class ImgTextWrapper {
        RelativeLayout rl;
        ImageView imageView;
        TextView textView;
    }

    public View getView(int position, View view, ViewGroup viewgroup) {
        ImgTextWrapper itw;
        if (view == null) {
            itw = new ImgTextWrapper();
            view = LayoutInflater.from(this.context).inflate(R.layout.homepage_item, null);
            view.setTag(itw);
        } else {
            itw = (ImgTextWrapper)view.getTag();
        }
        // The lookups run on every bind, so the wrapper fields always point into the current view.
        itw.rl = (RelativeLayout)view.findViewById(R.id.parent);
        itw.imageView = (ImageView)view.findViewById(R.id.image);
        itw.textView = (TextView)view.findViewById(R.id.item_text);
        // Positions 0-2 get the first color, 3-5 the second and 6-8 the third; with seven entries
        // position 6 is the only one in the third band.
        if(position % 9 == 1 || position % 9 == 2 || position % 9 == 0){
			int colorFirst = context.getResources().getColor(R.color.dm_homepage_first_color);
			itw.rl.setBackgroundColor(colorFirst);
        }else if(position % 9 == 3 || position % 9 == 4 || position % 9 == 5){
        	int colorSecond = context.getResources().getColor(R.color.dm_homepage_second_color);
        	itw.rl.setBackgroundColor(colorSecond);
        }else {
        	int colorThird = context.getResources().getColor(R.color.dm_homepage_third_color);
        	itw.rl.setBackgroundColor(colorThird);
        }
        itw.imageView.setBackgroundResource(images[position]);
        itw.textView.setText(texts[position]);

        return view;
    }

}
