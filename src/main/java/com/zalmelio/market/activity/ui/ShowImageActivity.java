/*
 * Shows a full-screen, swipeable set of images whose URI strings arrive in the intent as "uri",
 * starting at the index in "position". Each image becomes a SimpleDraweeView page with a matching
 * dot in the indicator row. The dot for the current page is lit as the pager scrolls. Tapping an
 * image or pressing Back closes the viewer with a zoom-close animation.
 */
package com.zalmelio.market.activity.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalmelio.market.activity.adapter.ViewPagerAdapter;
import com.zalmelio.market.activity.base.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pjyxxz.vbd.R;

import java.util.ArrayList;
import java.util.List;

public class ShowImageActivity extends BaseActivity {

	private ViewPager viewPager;
	private ViewPagerAdapter adapter;
	private List<View> views=new ArrayList<View>();
	private int position;
	private List<String> list;
	private LinearLayout linearLayout;
	private List<ImageView> imageViews=new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_show_image);
		initView();
		// initIntent adds dots to the row that initView finds, and initData needs the pages and
		// position that initIntent builds, so this order must hold.
		initIntent();
		initData();
	}
	private void initData() {
		adapter=new ViewPagerAdapter(this, views);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
		// position must be a valid index into the list from the intent. The starting dot is lit
		// here because no scroll callback has fired yet.
		imageViews.get(position).setImageResource(R.drawable.install_necessary_indicator_select);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// During a drag, ViewPager reports the page at the left edge, so swiping from page
				// 1 to page 2 keeps dot 1 lit until page 2 settles.
				for(int i=0;i<imageViews.size();i++){
					if(i==position){
						imageViews.get(i).setImageResource(R.drawable.install_necessary_indicator_select);
					}else{
						imageViews.get(i).setImageResource(R.drawable.install_necessary_indicator_normal);
					}
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	private void initView() {
		viewPager=(ViewPager)findViewById(R.id.viewPager);
		linearLayout=(LinearLayout)findViewById(R.id.layout);
	}
	private void initIntent() {
		Intent intent=getIntent();
		position=intent.getIntExtra("position", 0);
		list=(List<String>) intent.getSerializableExtra("uri");
		for(int i=0;i<list.size();i++){
			ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			SimpleDraweeView simpleDraweeView=new SimpleDraweeView(this);
			simpleDraweeView.setLayoutParams(layoutParams);
			simpleDraweeView.setImageURI(Uri.parse(list.get(i)));
			simpleDraweeView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same exit as Back: no enter animation and a zoom-close exit.
					overridePendingTransition(0,R.anim.activity_zoom_close);
					ShowImageActivity.this.finish();
				}
			});
			views.add(simpleDraweeView);
			// Each dot is 15 by 15 pixels with a 30 pixel gap after it; the last dot gets no gap,
			// so the row has no trailing space.
			ViewGroup.MarginLayoutParams marginLayoutParams=new ViewGroup.MarginLayoutParams(15, 15);
			if(i!=list.size()-1){
				marginLayoutParams.rightMargin=30;
			}
			ImageView imageView=new ImageView(this);
			imageView.setLayoutParams(marginLayoutParams);
			imageView.setImageResource(R.drawable.install_necessary_indicator_normal);
			imageViews.add(imageView);
			linearLayout.addView(imageView);
		}
	}
	@Override
	public void onBackPressed() {
		overridePendingTransition(0,R.anim.activity_zoom_close);
		finish();
	}


}
