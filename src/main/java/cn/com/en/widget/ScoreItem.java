/*
 * Shows a score row with a name, a description, a numeric score and a RatingBar, taking the
 * initial name, description and score from XML attributes. The constructor only stores the
 * attribute strings and inflates view_score_item. onFinishInflate then finds the child views,
 * fills them and links the bar to the score at four points per star. The score is kept as a
 * String, updated by the bar's listener and parsed back by getScore.
 */
package cn.com.en.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.com.en.R;

public class ScoreItem extends LinearLayout {

    private TextView tvScoreItemName,tvScoreItemDesc,tvScore;

    private String scoreItemName,scoreItemDesc;

    /**
     * Held as text; it stays null when the attribute is absent, and getScore treats null or empty
     * as 0.
     */
    private String score;

    private onScoreChangeListener mScoreChangeListener;

    private RatingBar mRatingBar;

    public ScoreItem(Context context) {
        super(context);
    }

    /**
     * The only constructor that reads the custom attributes. With the other two, all three strings
     * stay null, so onFinishInflate hides the three texts.
     */
    public ScoreItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // 获取属性值
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.ScoreItem);
        //获取布局属性的内容
        scoreItemName = ta.getString(R.styleable.ScoreItem_name);
        scoreItemDesc = ta.getString(R.styleable.ScoreItem_description);
        score = ta.getString(R.styleable.ScoreItem_score);

        if (isInEditMode()) {
            // Attaches the children to this view, so they already exist when onFinishInflate looks
            // them up after this view's own XML is inflated.
            LayoutInflater.from(context).inflate(R.layout.view_score_item, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.view_score_item, this);
            ta.recycle();
        }
    }


    public ScoreItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor no children are bound and no listener is set.
        if(!isInEditMode()){
            tvScoreItemName = (TextView)this.findViewById(R.id.score_item_name);
            tvScoreItemDesc = (TextView)this.findViewById(R.id.score_item_desc);
            tvScore = (TextView)this.findViewById(R.id.score);
            mRatingBar = (RatingBar)this.findViewById(R.id.score_ratingbar);

            setTextViewText(tvScoreItemName,scoreItemName);
            setTextViewText(tvScoreItemDesc,scoreItemDesc);
            setTextViewText(tvScore,score);
            if(!TextUtils.isEmpty(score)){
                // Four score points make one star: a score attribute of "20" shows 5.0 stars. A
                // non-numeric score makes parseFloat throw NumberFormatException.
                mRatingBar.setRating(Float.parseFloat(score)/4);
            }
            mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // The cast truncates the text but not the callback value: 3.3 stars shows
                    // "13", while the listener receives 13.2.
                    score = String.valueOf((int)(rating*4));
                    setTextViewText(tvScore,score);
                    if(mScoreChangeListener!=null){
                        mScoreChangeListener.onScoreChanged(rating*4);
                    }
                }
            });
        }
    }

    /**
     * 获取选择后的评分
     * @return
     */
    public float getScore(){
        // Returns the last whole-number score written by the bar, or the raw attribute value if
        // the bar was never moved.
        return TextUtils.isEmpty(score)?0:Float.parseFloat(score);
    }
    /**
     * Null or empty text hides the view entirely (GONE) rather than showing an empty label.
     */
    public void setTextViewText(TextView textView,String text) {
        if(!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        }else{
            textView.setVisibility(GONE);
        }
    }

    /**
     * 评分变化回调
     */
    public interface onScoreChangeListener {
        void onScoreChanged(float score);
    }

    /**
     * 分数发生变化
     * @param listener
     */
    public void setonScoreChangeListener(onScoreChangeListener listener) {
        this.mScoreChangeListener = listener;
    }

}
