package cn.com.en.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * Video view sized by its layout params: a positive width or height is used as it is, otherwise
 * the view takes the space it is offered.
 */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        int width = lp != null && lp.width > 0 ? lp.width : getDefaultSize(0, widthMeasureSpec);
        int height = lp != null && lp.height > 0 ? lp.height : getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
