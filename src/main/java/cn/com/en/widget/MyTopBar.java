/*
 * Builds a title bar by inflating widget_topbar into this layout, with a clickable left area, a
 * center title and a right area whose parts appear only when their setters are called. Clicks on
 * the three regions go to one TopbarListener. The left region reports a back press until a left
 * image is set, and after that a plain left click. The left avatar can be fetched from a URL with
 * OkHttp, and the decoded bitmap is passed through a Handler so it is applied on the thread that
 * built the bar.
 */
package cn.com.en.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.en.Listener.TopbarListener;
import cn.com.en.R;
import cn.com.en.utils.HttpUtil;
import cn.com.en.utils.LocalData;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MyTopBar extends LinearLayout implements View.OnClickListener {

	/**
	 * Passing this value to setLeftImage hides the left image instead of loading a resource.
	 */
	public static final int NO_LEFTIMAGE = 0;

	private TextView topbar;
	private ImageView leftImage;
	private TextView leftText;
	private TextView centerTitle;
	private TextView rightText;
	private ImageView rightImage;
	private ImageView centerImage;
	/**
	 * Round avatar shown in place of leftImage when the left icon comes from setLeftImageUrl or
	 * setLeftImageLocal.
	 */
	private MyRoundHead mMyRoundHead;
	private ImageView rightTips;

	private Context mContext;
	private LayoutInflater mInflater;
	private RelativeLayout mRelativeLayoutLeft;
	private RelativeLayout mRelativeLayoutRight;
	/**
	 * Because inflate is given this view as a non-null root, it returns this view, so v and this
	 * are the same object.
	 */
	public View v;

	/**
	 * Receives the downloaded avatar from getImg's network callback as message what 0, with the
	 * Bitmap in obj.
	 */
	private Handler handler;

	/**
	 * Starts true, so left clicks call OnLeftClick_Back. Any left image setter sets it to false,
	 * which switches left clicks to onLeftClick. Nothing sets it back to true.
	 */
	private boolean HasBack = true;

	public MyTopBar(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public MyTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	private void init() {
		mInflater = LayoutInflater.from(mContext);
		v = mInflater.inflate(R.layout.widget_topbar, this);
		topbar = (TextView) v.findViewById(R.id.ytopbar);
		leftImage = (ImageView) v.findViewById(R.id.topbar_menu_left_img);
		mMyRoundHead = (MyRoundHead) v
				.findViewById(R.id.topbar_menu_left_img_temp);
		leftText = (TextView) v.findViewById(R.id.topbar_menu_left_text);
		centerTitle = (TextView) v.findViewById(R.id.topbar_center_title);
		rightText = (TextView) v.findViewById(R.id.topbar_right_text);
		rightImage = (ImageView) v.findViewById(R.id.topbar_right_image);
		rightTips = (ImageView) v.findViewById(R.id.right_tips);
		centerImage = (ImageView) v.findViewById(R.id.topbar_center_image);
		mRelativeLayoutLeft = (RelativeLayout) v
				.findViewById(R.id.topbar_menu_left);
		mRelativeLayoutLeft.setOnClickListener(this);
		mRelativeLayoutRight = (RelativeLayout) v
				.findViewById(R.id.topbar_menu_right);
		mRelativeLayoutRight.setOnClickListener(this);
		centerTitle.setOnClickListener(this);
		// A Handler built without a Looper binds to the thread that runs the constructor, so
		// handleMessage runs there and not on OkHttp's callback thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					mMyRoundHead.setImageBitmap((Bitmap) msg.obj);
					break;

				default:
					break;
				}

			}

		};

	}

	/**
	 * Fades only the bar background text, the left text and the title. The images and the right
	 * area keep their alpha.
	 */
	public void setApl(float alpha) {
		topbar.setAlpha(alpha);
		leftText.setAlpha(alpha);
		centerTitle.setAlpha(alpha);
	}

	public void setTopbarAlp(float alpha) {
	}

	/**
	 * 设置左边的文字
	 * 
	 * @param res
	 */
	public void setLeftText(String res) {
		if (leftText != null) {
			leftText.setVisibility(View.VISIBLE);
			leftText.setText(res);
			mRelativeLayoutLeft.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置左图标
	 * 
	 * @param res
	 */
	public void setLeftImage(int res) {

		// Any non-zero resource id is loaded; zero only hides the image and leaves HasBack
		// unchanged.
		if (res != NO_LEFTIMAGE) {
			if (leftImage != null) {
				mRelativeLayoutLeft.setVisibility(View.VISIBLE);
				leftImage.setVisibility(View.VISIBLE);
				leftImage.setImageResource(res);
				// The icon replaces the left text, so both are never shown together by this call.
				leftText.setVisibility(View.GONE);
				HasBack = false;
			}
		} else {
			leftImage.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置网络图片为左图片
	 * 
	 * @param url
	 */
	public void setLeftImageUrl(String url) {
		if (leftImage != null) {
			mRelativeLayoutLeft.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps leftImage's space in the layout while the round
			// avatar shows on top of it.
			leftImage.setVisibility(View.INVISIBLE);
			mMyRoundHead.setVisibility(View.VISIBLE);
			// Returns at once; the avatar stays as it is until the download finishes and the
			// handler sets the bitmap.
			getImg(url);
			leftText.setVisibility(View.GONE);
			HasBack = false;
		}
	}

	public void setLeftImageLocal(int resId) {
		if (leftImage != null) {
			mRelativeLayoutLeft.setVisibility(View.VISIBLE);
			leftImage.setVisibility(View.INVISIBLE);
			mMyRoundHead.setVisibility(View.VISIBLE);
			mMyRoundHead.setImageResource(resId);
			leftText.setVisibility(View.GONE);
			HasBack = false;
		}
	}

	/**
	 * 设置中间的标题
	 * 
	 * @param res
	 */
	public void setCenterTitle(String res) {
		if (centerTitle != null) {
			centerTitle.setText(res);
			centerTitle.setVisibility(View.VISIBLE);
		}

	}

	public void setCenterImage(int res) {
		centerImage.setVisibility(View.VISIBLE);
		centerImage.setBackgroundResource(res);
	}

	/**
	 * 设置右边文字
	 * 
	 * @param txt
	 */
	public void setRightText(String txt) {
		if (rightText != null) {
			rightText.setText(txt);
			rightText.setVisibility(View.VISIBLE);
			mRelativeLayoutRight.setVisibility(View.VISIBLE);
		} else {
			rightText.setVisibility(View.GONE);
			mRelativeLayoutRight.setVisibility(View.GONE);
		}

	}

	public void hiddenRight() {
		mRelativeLayoutRight.setVisibility(View.GONE);

	}

	/**
	 * 设置右边图片
	 * 
	 * @param res
	 */
	public void setRightImage(int res) {
		if (rightImage != null) {
			mRelativeLayoutRight.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.VISIBLE);
			rightImage.setBackgroundResource(res);
		}
	}

	public void showRightTips() {
		rightTips.setVisibility(View.VISIBLE);
	}

	public void hiddenRightTips() {
		rightTips.setVisibility(View.GONE);
	}

	/**
	 * Sets rightText's text but not its visibility, so the text shows only if an earlier call such
	 * as setRightText made it visible.
	 */
	public void setRight(int res, String txt) {
		if (rightImage != null) {
			mRelativeLayoutRight.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.VISIBLE);
			rightImage.setBackgroundResource(res);
			rightText.setText(txt);
		}
	}

	private TopbarListener mTopbarListener;

	public void setOnMyTopBarListener(TopbarListener listener) {
		this.mTopbarListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The listener is optional; with none set, clicks on all three regions are ignored.
		if (v.getId() == R.id.topbar_menu_left) {
			if (mTopbarListener != null) {
				if (HasBack) {
					mTopbarListener.OnLeftClick_Back();
				} else {
					mTopbarListener.onLeftClick();
				}
			}
		} else if (v.getId() == R.id.topbar_menu_right) {
			if (mTopbarListener != null) {
				mTopbarListener.onRightClick(v);
			}
		} else if (v.getId() == R.id.topbar_center_title) {
			if (mTopbarListener != null) {
				mTopbarListener.onCenterClick(v);
			}
		}
	}

	/**
	 * 异步加载头像图片，加载完成后显示在左侧头像上
	 * 
	 * @param url
	 */
	private void getImg(String url) {
		// An empty url falls back to the stored user avatar, and then to a fixed default image if
		// that is empty too.
		if (TextUtils.isEmpty(url)) {
			if (TextUtils.isEmpty(LocalData.getUserHeadImg())) {
				url = "https://static.example/default.png";
			} else {
				url = LocalData.getUserHeadImg();
			}
		}
		Request request = new Request.Builder().url(url).build();
		// enqueue runs the request asynchronously and calls back on an OkHttp worker thread, where
		// views must not be touched.
		HttpUtil.getClient().newCall(request).enqueue(new okhttp3.Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				InputStream is = response.body().byteStream();
				// If the body is not a decodable image, decodeStream returns null, and that null
				// is what gets posted to the handler.
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				response.close();
				Message msg = new Message();
				msg.obj = bitmap;
				msg.what = 0;
				// The Bitmap is handed to the handler so setImageBitmap runs on the thread that
				// owns the view.
				handler.sendMessage(msg);
			}
		});
	}

}
