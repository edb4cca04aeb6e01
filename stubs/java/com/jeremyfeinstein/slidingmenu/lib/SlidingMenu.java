/*
 * Replacement for the SlidingMenu library (not served by the registry): the members that
 * KipoLegacySlidingMenu calls. The activity's content is moved into this view, the menu lies
 * behind it, and toggle() slides the content aside to show the menu or back to hide it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private View content;
    private View menu;
    private int behindOffset;

    public SlidingMenu(Activity activity) {
        super(activity);
    }

    /**
     * Only the left menu is offered.
     */
    public void setMode(int mode) {
    }

    /**
     * The menu opens with toggle() only, so no touch mode applies.
     */
    public void setTouchModeAbove(int mode) {
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    /**
     * No shadow is drawn.
     */
    public void setShadowWidthRes(int resId) {
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content);
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        menu.setVisibility(View.GONE);
        addView(menu, 0);
    }

    public void toggle() {
        boolean show = !isMenuShowing();
        menu.setVisibility(show ? View.VISIBLE : View.GONE);
        menu.getLayoutParams().width = getWidth() - behindOffset;
        content.setTranslationX(show ? getWidth() - behindOffset : 0);
        requestLayout();
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == View.VISIBLE;
    }
}
