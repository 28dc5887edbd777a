/*
 * A ViewPager adapter whose pages are the given views themselves: instantiateItem adds the view at
 * that position to the container and returns it as the page key, and destroyItem removes it again.
 */
package cn.com.en.main.ppt;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over the views it is given, one view per page.
 */
public class PicAdapter extends PagerAdapter {

    /**
     * The caller's list is kept by reference, so after changing it the caller must call
     * notifyDataSetChanged.
     */
    private final List<View> mViewList;

    public PicAdapter(List<View> viewList) {
        mViewList = viewList;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so it has to be removed in destroyItem before it can be
        // added again.
        View view = mViewList.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
