/*
 * onCreate reads the URL array from the intent, builds one set of display options and hands the
 * array to an inner PagerAdapter. The ViewPager then calls instantiateItem for each page it needs,
 * which inflates the page and asks the shared ImageLoader to fill its image, and it calls
 * destroyItem when the page leaves. The loader's listener shows and hides that page's spinner.
 */
package com.lorsanex.vdisk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorsanex.vdisk.constant.AppAction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Full-screen pager over the image URLs passed in the AppAction.IMAGES extra (remote download
 * URLs or local file URIs), starting at the first one. Images come through the shared ImageLoader.
 */
public class ImagePagerActivity extends Activity {

	/**
	 * Built in onCreate before the adapter is set, so every page uses the same options.
	 */
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager);

		String[] imageUrls = getIntent().getStringArrayExtra(AppAction.IMAGES);
		// A null or empty URI shows ic_empty, a failed load shows ic_error, and downloaded images
		// are also kept on disk.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheOnDisc()
				.build();

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private final String[] images;
		private final LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// The intent must carry the array: its length is the page count.
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Not attached on inflation; the view is added to the container by hand below.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			// Each page captures its own spinner, so a callback only affects the page it was
			// started for.
			final View spinner = imageLayout.findViewById(R.id.loading);

			ImageLoader.getInstance().displayImage(images[position], imageView, options,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							Toast.makeText(ImagePagerActivity.this, "图片加载失败",
									Toast.LENGTH_SHORT).show();
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			container.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the page view returned by instantiateItem, which is why
			// isViewFromObject compares by identity.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
