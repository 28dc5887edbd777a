/*
 * Hosts the app's main web page in a WebView and turns special links from that page into native
 * screens. initView loads a start URL from the "Url" extra, or a teacher or student page built
 * from the user's unionId. From then on shouldOverrideUrlLoading intercepts every link: command
 * links start a native activity and ordinary links go through loadUrl, which opens them in a
 * separate WebActivity. onPageStarted posts messages to mHandler so the top bar's left icon
 * follows whether the self page is showing. The file chooser callbacks and onActivityResult share
 * the pending upload callbacks. The permission checks and onRequestPermissionsResult share request
 * codes 2 to 4.
 */
package cn.com.en.main.web;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.BindView;

import cn.com.en.Listener.TopbarListener;
import cn.com.en.R;
import cn.com.en.base.ActivityCollector;
import cn.com.en.base.BaseActivity;
import cn.com.en.main.login.LoginActivity;
import cn.com.en.main.login.SetPwdActivity;
import cn.com.en.main.other.BindPhoneActivity;
import cn.com.en.main.other.FeedBackActivity;
import cn.com.en.main.other.GroupRecordActivity;
import cn.com.en.main.ppt.LiveRecordActivity;
import cn.com.en.main.ppt.PPTActivity;
import cn.com.en.main.score.ScoreActivity;
import cn.com.en.third.agora.openvcall.ui.ChatActivity;
import cn.com.en.third.agora.openvcall.ui.GroupChatActivity;
import cn.com.en.utils.CPResourceUtil;
import cn.com.en.utils.LocalData;
import cn.com.en.widget.CustomSwipeRefreshLayout;
import cn.com.en.widget.MyTopBar;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;



/**
 * Implements the top bar listener for its left, right and center taps, and the swipe layout
 * callback that tells the refresh gesture whether the page is scrolled.
 */
public class Web2Activity extends BaseActivity implements TopbarListener, CustomSwipeRefreshLayout.CanChildScrollUpCallback {

    @BindView(R.id.webView1)
    WebView webView;
    /**
     * Current page address. It starts from the intent's "Url" extra or a fallback built from the
     * role, and the toteacher and updateimg commands overwrite it.
     */
    private String Url = "";
    @BindView(R.id.web_topbar)
    MyTopBar baseTopBar;

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always count as the first of two.
     */
    private long exitTime = 0;

    private boolean isBack = false;
    /**
     * True while the self page is the page loading, which the top bar's left icon and onLeftClick
     * both depend on.
     */
    public boolean isSelfPage = false;
    public boolean fresh = true;

    @BindView(R.id.swipe_container)
    CustomSwipeRefreshLayout refreshLayout;

    /**
     * Changes to the top bar are posted here from the WebViewClient callbacks, so they run on the
     * handler's thread. Code 1 shows msg.obj as a toast, 3 marks the self page and 4 marks any
     * other page.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // The top bar is touched only while ActivityCollector reports this activity as
                    // existing, so a message that arrives after the activity has gone changes
                    // nothing.
                    if (ActivityCollector.isActivityExist(Web2Activity.class))
                        showToast(String.valueOf(msg.obj));
                    break;

                case 3:
                    if (ActivityCollector.isActivityExist(Web2Activity.class))
                        if (!isSelfPage){
                            isSelfPage = true;
                            baseTopBar.setLeftImageLocal(R.drawable.homepage);
                        }
                    break;

                case 4:
                    if (ActivityCollector.isActivityExist(Web2Activity.class))
                        if (isSelfPage){
                            baseTopBar.setLeftImageUrl(LocalData.getUserHeadImg());
                            isSelfPage = false;
                        }
                    break;
            }
        }
    };

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_web);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void initView(Bundle savedInstanceState) {
        // The left slot shows the user's head image, and the right slot shows a tips image with
        // its badge visible until onRightClick hides it.
        baseTopBar.setLeftImageUrl(LocalData.getUserHeadImg());
        baseTopBar.setRightImage(R.drawable.tips);
        baseTopBar.showRightTips();
        baseTopBar.setOnMyTopBarListener(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        // Pages are always fetched from the network, not the cache, and on API 21 and up an https
        // page may not load http content.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // With no "Url" extra, the role flag IsTeacher picks the start page. A value of 1 gives
        // teacher_page.html, and any other value gives foreignTeacher_stu.html, with the user's
        // unionId in the query.
        Url = getIntent().getStringExtra("Url");
        if (TextUtils.isEmpty(Url)){
            if(LocalData.getIns().IsTeacher == 1){
                Url = "https://app.school.example/teacher_page.html?unionId="+LocalData.getUserUnionId();
            } else {
                Url = "https://app.school.example/foreignTeacher_stu.html?unionId="+LocalData.getUserUnionId();
            }
        }
        // Only this first load runs inside this WebView, because the client set next sends every
        // later link elsewhere.
        webView.loadUrl(Url);
        webView.setWebViewClient(new WebViewClient(){
            // Splits a link into command parts and starts the matching screen. Links that match no
            // command are passed to loadUrl. Because the method always returns true, the WebView
            // never follows a clicked link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.e("========="+url);
                if (!TextUtils.isEmpty(url)){
                    if (url.length() > 7 && url.substring(7).contains("//")){
                        // The whole link is lowercased before the split, so every id passed on in
                        // an extra is lowercase too.
                        String[] parts = url.toLowerCase().split("//");
                        List<String> params = new ArrayList<>();
                        for (int i = 1;i<parts.length;i++){
                            // Empty pieces are skipped, so a run of slashes such as "////" does
                            // not shift the later indexes.
                            if (parts[i].length() > 0)
                                params.add(parts[i]);
                        }
                        try {
                        // The first non-empty part after the scheme picks the action. Later parts
                        // are read by fixed position, so their order in the link matters.
                        switch (params.get(0)) {
                            case "ppt":
                                Intent pptIntent = new Intent(Web2Activity.this , PPTActivity.class);
                                pptIntent.putExtra("topicId",params.get(1));
                                // The fourth part is passed as planId only when the link has at
                                // least four parts and the user is a teacher. A student gets just
                                // the topicId.
                                if (params.size() > 3 && LocalData.getIns().IsTeacher == 1)
                                    pptIntent.putExtra("planId",params.get(3));
                                startActivity(pptIntent);
                                return true;

                            case "openlivertc":

                                Intent intentGroupRecord = new Intent(Web2Activity.this , GroupRecordActivity.class);
                                intentGroupRecord.putExtra("courseId",params.get(1));
                                intentGroupRecord.putExtra("isMember",params.get(3));
                                startActivity(intentGroupRecord);
                                break;

                            case "record":
                                Intent intentRecord = new Intent(Web2Activity.this , LiveRecordActivity.class);
                                intentRecord.putExtra("topicId",params.get(1));
                                if (params.size() > 3 && LocalData.getIns().IsTeacher == 1)
                                    intentRecord.putExtra("planId",params.get(3));
                                startActivity(intentRecord);
                                break;

                            case "openlive":
                                // Teachers must pass the audio, camera and storage check before
                                // joining the group channel, while students join without it. Both
                                // branches pass the same extras.
                                if(LocalData.getIns().IsTeacher == 1){
                                    if(checkSelfPermissions()) {
                                        Intent intentTeaGroup = new Intent(Web2Activity.this , GroupChatActivity.class);
                                        intentTeaGroup.putExtra("ecHANEL",params.get(2));
                                        intentTeaGroup.putExtra("xdL_encr_key_","");
                                        intentTeaGroup.putExtra("tOK_edsx_Mode", "AES-128-XTS");
                                        intentTeaGroup.putExtra("courseId", params.get(1));
                                        // The sixth part, when present, sets userType, and any
                                        // shorter link sends "0".
                                        intentTeaGroup.putExtra("userType",params.size()>5?params.get(5):"0");
                                        startActivity(intentTeaGroup);
                                    }
                                    else
                                        showPermissionAlert();
                                } else {
                                    Intent intentStuGroup = new Intent(Web2Activity.this , GroupChatActivity.class);
                                    intentStuGroup.putExtra("ecHANEL",params.get(2));
                                    intentStuGroup.putExtra("xdL_encr_key_","");
                                    intentStuGroup.putExtra("tOK_edsx_Mode", "AES-128-XTS");
                                    intentStuGroup.putExtra("courseId", params.get(1));
                                    intentStuGroup.putExtra("userType",params.size()>5?params.get(5):"0");
                                    startActivity(intentStuGroup);
                                }
                                break;

                            case "toteacher":
                                // This switches the stored role to teacher before building the
                                // teacher home address, so later role checks such as isHomePage
                                // and onLeftClick take the teacher path.
                                LocalData.getIns().updateIsTeacher(1);
                                Url = "https://app.school.example/foreignTeacher.html?unionId="+LocalData.getUserUnionId();
                                loadUrl(Url);
                                // After the new page is handed to loadUrl, this WebView's back
                                // history and child views are cleared.
                                webView.clearHistory();
                                webView.removeAllViews();
                                break;

                            case "updateimg":
                                Url = "https://app.school.example/self_page.html?unionId="+LocalData.getUserUnionId();
                                loadUrl(Url);
                                break;

                            case "tuichu":
                                // The stored user info is cleared before login starts, and the
                                // NEW_TASK and CLEAR_TASK flags remove every existing activity in
                                // the task, so back cannot return to this page.
                                LocalData.clearUserInfo(CPResourceUtil.getApplication());
                                Intent intentLogin = new Intent(Web2Activity.this ,LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentLogin);
                                break;

                            case "goschedule":
                                // This steps this WebView back two history entries in a row.
                                webView.goBack();
                                webView.goBack();
                                break;

                            case "liveteacher":
                                if(checkSelfPermissions()) {
                                    Intent intent = new Intent(Web2Activity.this, ChatActivity.class);
                                    intent.putExtra("ecHANEL",params.get(2));
                                    intent.putExtra("xdL_encr_key_","");
                                    intent.putExtra("tOK_edsx_Mode", "AES-128-XTS");
                                    intent.putExtra("topicId", params.get(1));
                                    startActivity(intent);
                                }
                                else
                                    showPermissionAlert();
                                break;

                            case "livestudent":
                                if(checkSelfPermissions()) {
                                    Intent intent = new Intent(Web2Activity.this , ChatActivity.class);
                                    intent.putExtra("ecHANEL",params.get(2));
                                    intent.putExtra("xdL_encr_key_","");
                                    intent.putExtra("tOK_edsx_Mode", "AES-128-XTS");
                                    intent.putExtra("topicId", params.get(1));
                                    startActivity(intent);
                                }
                                else
                                    showPermissionAlert();
                                break;

                            case "feedback":
                                Intent feedbackIntent = new Intent(Web2Activity.this,FeedBackActivity.class);
                                startActivity(feedbackIntent);
                                break;

                            case "teacherreview":
                                Intent intentScore = new Intent(Web2Activity.this,ScoreActivity.class);
                                intentScore.putExtra("channel",params.get(1));
                                intentScore.putExtra("topicId",params.get(2));
                                startActivity(intentScore);
                                break;

                            case "pptreview":
                                Intent pptReviewIntent = new Intent(Web2Activity.this , PPTActivity.class);
                                pptReviewIntent.putExtra("topicId",params.get(1));
                                pptReviewIntent.putExtra("hasBook","1");
                                startActivity(pptReviewIntent);
                                break;
                            case "bindphonenum":
                                Intent bindPhoneIntent = new Intent(Web2Activity.this , BindPhoneActivity.class
                                );
                                startActivity(bindPhoneIntent);
                                break;
                            case "resetpwd":
                                Intent setPwdIntent = new Intent(Web2Activity.this, SetPwdActivity.class);
                                startActivity(setPwdIntent);
                                break;

                            default:
                                // Links with an unknown command are treated as ordinary addresses,
                                // which loadUrl opens only for the allowed hosts.
                                loadUrl(url);
                                break;
                        }
                        } catch (IndexOutOfBoundsException e) {
                            // a link with fewer parts than its name uses opens nothing
                        }
                    } else {
                        // A link with no second "//" is an ordinary address and follows the same
                        // host check.
                        loadUrl(url);
                    }
                }
                // True is returned even for an empty url, so the WebView itself never navigates
                // from a clicked link.
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any page whose address contains "self_page.html?" posts 3, and every other page
                // posts 4. The handler then switches the left icon.
                if (url.contains("self_page.html?"))
                    mHandler.sendEmptyMessage(3);
                else
                    mHandler.sendEmptyMessage(4);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                isBack = false;
            }
        });


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The page is reloaded only when the WebView is scrolled to the top. The spinner
                // is switched off right after reload() is called, without waiting for the page to
                // finish.
                if (!refreshLayout.canChildScrollUp()){
                    webView.reload();
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // This activity's canSwipeRefreshChildScrollUp, which tests the WebView's scrollY, is
        // registered as the layout's scroll callback.
        refreshLayout.setCanChildScrollUpCallback(this);

        webView.setWebChromeClient(new WebChromeClient() {
            //API 21以下
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {

                // These openFileChooser variants are not overrides. They keep the single-Uri
                // callback in mUploadMessage and launch an image picker under
                // FILECHOOSER_RESULTCODE, which onActivityResult answers on devices below API 21.
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            //API 21以上
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Make sure there is no existing message
                if (uploadMessage != null) {
                    // Answering an older pending request with null ends it with no file, so each
                    // callback the WebView hands over is answered once.
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                // The callback is kept until onActivityResult delivers the picked files, and true
                // is returned to tell the WebView that an answer will come.
                uploadMessage = filePathCallback;

                // The picker intent comes from the page's own file input, so the accepted types
                // follow what the page asked for.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // If no app can handle the intent, the stored callback is dropped and false is
                    // returned, so the WebView does not wait for a result.
                    uploadMessage = null;
                    Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
            }
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }
        });
    }

    /**
     * The checks run in order and stop at the first one that fails, so the camera is checked only
     * after audio passes and storage only after the camera. The numbers 2 to 4 are the request
     * codes that onRequestPermissionsResult switches on.
     */
    private boolean checkSelfPermissions() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO, 2)
                && checkSelfPermission(Manifest.permission.CAMERA, 3)
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)
                ;
    }

    private void showPermissionAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.remind));
        builder.setMessage(getString(R.string.permission_tips));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
    /**
     * This is the single-Uri callback stored by the openFileChooser variants and answered below
     * API 21.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * This is the multi-Uri callback stored by onShowFileChooser and answered on API 21 and up. It
     * stays null when no request is waiting.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On API 21 and up, only REQUEST_SELECT_FILE with a waiting callback is handled, and
        // parseResult gives null when the user cancels. The callback is cleared after use so it is
        // answered only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != REQUEST_SELECT_FILE || uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // A cancelled pick or a missing intent sends null, which ends the page's request with
            // no file.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else
            showToast("Failed to Upload Image");
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // Any downward scroll of the page counts as "can scroll up", which blocks the
        // pull-to-refresh gesture.
        return webView.getScrollY() > 0;
    }

    @Override
    public void initPresenter() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the home page, back goes to the double-press exit. On other pages it moves back
            // in WebView history, and with no history left it falls through to the default
            // handling.
            if(isHomePage()){
                exit();
                return true;
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        // The press counts as a second press only within 2000 ms of the last toast. For example, a
        // first press at 10000 ms shows the toast and stores 10000, and a press at 11500 ms (1500
        // ms later) finishes.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            showToast("再按一次退出程序");
            this.exitTime = System.currentTimeMillis();
        } else {
            finish();
            // After finish(), the whole process is ended, not just this activity.
            System.exit(0);
        }
    }

    private boolean isHomePage() {
        // Home is decided by the current URL and the role: teachers must be on foreignTeacher.html
        // and students on foreignTeacher_stu.html.
        if(LocalData.getIns().IsTeacher == 1){
            return webView.getUrl().contains("foreignTeacher.html?");
        } else {
            return webView.getUrl().contains("foreignTeacher_stu.html?");
        }
    }

    public void loadUrl(String newUrl){
        // The address is opened in a new WebActivity only when its host is school.example,
        // classroom.example or a subdomain of either. The leading dot in endsWith rejects
        // lookalikes such as xschool.example. A null host or any other host opens nothing.
        String host = Uri.parse(newUrl).getHost();
        if(host != null && (host.equals("school.example") || host.endsWith(".school.example")
                || host.equals("classroom.example") || host.endsWith(".classroom.example"))) {
            Intent intent = new Intent(Web2Activity.this, WebActivity.class);
            intent.putExtra("Url", newUrl);
            startActivity(intent);
        }
    }

    @Override
    public void onLeftClick() {
        // Teachers always go to teacher_page.html. Students switch between the self page and their
        // home page depending on isSelfPage.
        if(LocalData.getIns().IsTeacher == 1) {
            loadUrl("https://app.school.example/teacher_page.html?unionId=" + LocalData.getUserUnionId());
        } else {
            if (isSelfPage)
                loadUrl("https://app.school.example/foreignTeacher_stu.html?unionId=" + LocalData.getUserUnionId());
            else
                loadUrl("https://app.school.example/self_page.html?unionId=" + LocalData.getUserUnionId());
        }
    }

    @Override
    public void OnLeftClick_Back() {
        // The title bar's back button goes back in the WebView's history first, and uses the
        // double-press exit only when there is no history.
        if (webView.canGoBack())
            webView.goBack();
        else
            exit();
    }

    @Override
    public void onRightClick(View v) {
        // The tips badge is hidden before the message list opens, so tapping it clears the marker.
        baseTopBar.hiddenRightTips();
        loadUrl("https://app.school.example/message_list.html?unionId=" + LocalData.getUserUnionId());
    }

    @Override
    public void onCenterClick(View v) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each grant moves on to the next check in the same order as checkSelfPermissions: audio
        // (2) leads to camera (3), then camera leads to storage (4). A denial stops the chain.
        switch (requestCode){
            case 2:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSelfPermission(Manifest.permission.CAMERA, 3);
                }
                break;

            case 3:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
                }
                break;

            case 4:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;

        }
    }
}
