/*
 * Builds an overlay menu inside a given FrameLayout: a full-size backdrop plus a right-aligned
 * vertical column of dark caption rows, each preceded by a thin black line. Callers add items with
 * add. show attaches the backdrop and the column to the frame, and hide detaches both; a touch on
 * the backdrop calls hide. Widths are given in dp and converted to pixels with the activity's
 * screen density.
 */
package com.lanmera.wdhyk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ModalMenu {
	/**
	 * Width in dp; the 150 holds only until the constructor replaces it with menu_width.
	 */
	int width=150;
	FrameLayout parent;
	RelativeLayout modal_layout;
	LinearLayout menu_layout;
	Activity activity;
	@SuppressLint("NewApi")
	public ModalMenu(FrameLayout parent_frame,Activity parent_activity,int menu_width)
	{
		this.parent=parent_frame;
		this.activity=parent_activity;
		this.width=menu_width;
		this.modal_layout=new RelativeLayout(this.activity);
		this.menu_layout=new LinearLayout(this.activity);
		this.menu_layout.setGravity(android.view.Gravity.RIGHT);
		this.menu_layout.setOrientation(LinearLayout.VERTICAL);
		this.menu_layout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The 50dp top padding starts the first item 50dp below the top of the frame.
		this.menu_layout.setPadding(0, dpitopx(50), 0, 0);
		this.modal_layout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// touching the backdrop closes the menu
		this.modal_layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hide();
				// Returning true consumes the touch event on the backdrop.
				return true;
			}
		});
	}
	private LinearLayout menu_line(){
		LinearLayout menu_line=new LinearLayout(this.activity);
		menu_line.setBackgroundColor(0xFF000000);
		menu_line.setLayoutParams(new LinearLayout.LayoutParams(dpitopx(this.width), 2));
		return menu_line;
	}
	@SuppressLint("NewApi")
	public void add(String caption,View.OnTouchListener listener)
	{
		LinearLayout menu=new LinearLayout(this.activity);
		menu.setLayoutParams(new LinearLayout.LayoutParams(dpitopx(this.width), LinearLayout.LayoutParams.WRAP_CONTENT));
		menu.setBackgroundColor(0xFF333333);
		TextView menu_text=new TextView(this.activity);
		menu_text.setText(caption);
		menu_text.setPadding(20, 20, 20,20);
		menu_text.setTextColor(0xFFFFFFFF);
		menu_text.setGravity(android.view.Gravity.CENTER_VERTICAL);
		menu_text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT,1));
		menu.addView(menu_text);
		menu.setOnTouchListener(listener);
		// Each item is added after its own divider, so the first line sits above the first item.
		menu_layout.addView(menu_line());
		menu_layout.addView(menu);
		
	}
	public void show()
	{
		// The backdrop is added first so the menu column is drawn on top of it. show must not run
		// again before hide, since Android refuses to add a view that already has a parent.
		this.parent.addView(this.modal_layout);
		this.parent.addView(this.menu_layout);
	}
	public void hide()
	{
		this.parent.removeView(this.modal_layout);
		this.parent.removeView(this.menu_layout);
	}

    private int dpitopx(int dpi)
    {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int)(dpi*dm.density);
    }
}
