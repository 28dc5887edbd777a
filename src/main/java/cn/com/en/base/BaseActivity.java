package cn.com.en.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.com.en.R;

/**
 * Base of the app's screens. onCreate runs initContentView, ButterKnife.bind, initPresenter and
 * initView in that order; the activity is in ActivityCollector from onCreate until onDestroy.
 */
public abstract class BaseActivity extends Activity implements IBaseView {

    private ProgressDialog mProgressDialog;

    public abstract void initContentView();

    public abstract void initPresenter();

    public abstract void initView(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        initContentView();
        ButterKnife.bind(this);
        initPresenter();
        initView(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgress();
        ActivityCollector.removeActivity(this);
    }

    @Override
    public Context getContext() {
        return this;
    }

    // Some callers toast from OkHttp threads, so the toast is posted to the UI thread.
    @Override
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showToast(int stringId) {
        showToast(getString(stringId));
    }

    @Override
    public void showProgress() {
        showProgress(true, getString(R.string.loading));
    }

    @Override
    public void showProgress(String msg) {
        showProgress(true, msg);
    }

    @Override
    public void showProgress(boolean cancelable) {
        showProgress(cancelable, getString(R.string.loading));
    }

    @Override
    public void showProgress(boolean cancelable, String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setMessage(msg);
        if (!mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * Asks for the permission with that request code when it is missing (the answer comes to
     * onRequestPermissionsResult); returns whether it is granted now.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return false;
    }
}
