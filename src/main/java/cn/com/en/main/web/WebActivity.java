/*
 * Hosts the app's web pages in a WebView and turns specially shaped links into native screens.
 * initView sets up the WebView and loads the page from the "Url" extra, or a home page chosen by
 * the user's role. It also installs a WebViewClient that intercepts every navigation: a link with
 * a second "//" after its first seven characters is split into command segments and dispatched to
 * a native activity, while any other link goes through loadUrl, which opens only allowed http(s)
 * hosts in a new WebActivity. onPageStarted posts to mHandler so the top bar's left image switches
 * between avatar and home icon, tracked in isSelfPage. File-chooser callbacks park a pending
 * ValueCallback that onActivityResult answers once and then clears.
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

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the swipe callback so pull-to-refresh can ask whether the WebView is scrolled down
 * before refreshing.
 */
public class WebActivity extends BaseActivity implements TopbarListener, CustomSwipeRefreshLayout.CanChildScrollUpCallback{
    @BindView(R.id.web_topbar)
    MyTopBar baseTopBar;
    @BindView(R.id.webView1)
    WebView webView;
    @BindView(R.id.swipe_container)
    CustomSwipeRefreshLayout refreshLayout;
    /**
     * Address this screen was opened with; filled in initView from the intent or a role-based home
     * page, and reassigned by the "updateimg" and "toteacher" commands.
     */
    private String Url = "";
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always warn rather than exit.
     */
    private long exitTime = 0;
    private boolean isBack = false;//是否是返回上一页
    /**
     * Pending single-URI callback from the legacy openFileChooser variants; onActivityResult
     * answers it and sets it back to null.
     */
    private ValueCallback<Uri> mUploadMessage;
    private final static int FILECHOOSER_RESULTCODE = 2;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Pending multi-URI callback from onShowFileChooser; an older pending one is answered with
     * null before this is replaced.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Updated through mHandler messages 3 and 4 from onPageStarted; onLeftClick reads it to choose
     * the student's target page.
     */
    public boolean isSelfPage = false;//是否是个人中心页面
    public boolean fresh = true;

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_web);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void initView(Bundle savedInstanceState) {

        // The left image starts as the user's avatar and becomes a home icon while the self page
        // is shown, via mHandler.
        baseTopBar.setLeftImageUrl(LocalData.getUserHeadImg());
        baseTopBar.setRightImage(R.drawable.tips);
        baseTopBar.showRightTips();
        baseTopBar.setOnMyTopBarListener(this);
        WebSettings webSettings = webView.getSettings();
        //启用js脚本支持
        webSettings.setJavaScriptEnabled(true);
        //设置可以访问文件
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        //启用localStorage对象支持
        webSettings.setDomStorageEnabled(true);
        // 设置缓存模式LOAD_NO_CACHE，不使用缓存，只从网络获取数据。
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // setMixedContentMode exists only from API 21; with NEVER_ALLOW, an HTTPS page does not
        // load HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        Url = getIntent().getStringExtra("Url");
        // Null or empty extra: IsTeacher == 1 picks the teacher page, any other value the student
        // page, each with the user's union id as a query parameter.
        if (TextUtils.isEmpty(Url)) {
            if (LocalData.getIns().IsTeacher == 1) {
                Url = "https://app.school.example/teacher_page.html?unionId=" + LocalData.getUserUnionId();
            } else {
                Url = "https://app.school.example/foreignTeacher_stu.html?unionId=" + LocalData.getUserUnionId();
            }
        }
        webView.loadUrl(Url);
        // Every navigation ends in return true, so the WebView never follows a clicked link
        // itself; each link either opens a native screen or goes through loadUrl.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.e("=========" + url);
                if (!TextUtils.isEmpty(url)) {
                    if (url.length() > 7 && url.substring(7).contains("//")) {
                        String[] params = url.toLowerCase().split("//");
                        List<String> paramList = new ArrayList<>();//获取传递的参数
                        for (int i = 1; i < params.length; i++) {
                            // Empty segments, such as those from "////", are dropped, so later
                            // parameters move down one index.
                            if (params[i].length()>0){
                                paramList.add(params[i]);
                            }
                        }
                        try {
                        // An all-empty paramList makes get(0) throw, which is caught below like
                        // any other too-short link.
                        switch (paramList.get(0)) {
                            case "tuichu":
                                // Saved user info is cleared first; NEW_TASK with CLEAR_TASK then
                                // leaves the login screen as the only activity in the task.
                                LocalData.clearUserInfo(CPResourceUtil.getApplication());
                                Intent intent = new Intent(WebActivity.this, LoginActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                break;
                            case "liveteacher"://老师进入直播间
                                // If any permission is missing, only the alert appears and nothing
                                // opens, so the user has to tap the link again after granting.
                                boolean teacherHasPermissions = checkSelfPermissions();
                                if (teacherHasPermissions) {
                                    Intent teacherChatIntent = new Intent(WebActivity.this, ChatActivity.class);
                                    teacherChatIntent.putExtra("ecHANEL", paramList.get(2));
                                    teacherChatIntent.putExtra("xdL_encr_key_", "");
                                    teacherChatIntent.putExtra("tOK_edsx_Mode", "AES-128-XTS");
                                    teacherChatIntent.putExtra("topicId", paramList.get(1));
                                    startActivity(teacherChatIntent);
                                } else {
                                    showPermissionAlert();
                                }
                                break;
                            case "livestudent":
                                boolean studentHasPermissions = checkSelfPermissions();
                                if (studentHasPermissions) {
                                    Intent studentChatIntent = new Intent(WebActivity.this, ChatActivity.class);
                                    studentChatIntent.putExtra("ecHANEL", paramList.get(2));
                                    studentChatIntent.putExtra("xdL_encr_key_", "");
                                    studentChatIntent.putExtra("tOK_edsx_Mode", "AES-128-XTS");
                                    studentChatIntent.putExtra("topicId", paramList.get(1));
                                    // Optional segment 3 sets userType, defaulting to "0" when the
                                    // link has only three segments.
                                    studentChatIntent.putExtra("userType", paramList.size()>3?paramList.get(3):"0");
                                    startActivity(studentChatIntent);
                                } else {
                                    showPermissionAlert();
                                }
                                break;
                            case "openlive"://打开直播间
                                // Only teachers go through the permission check; other roles open
                                // the group chat directly.
                                if (LocalData.getIns().IsTeacher==1){
                                    boolean hasPermissions = checkSelfPermissions();
                                    if (hasPermissions) {
                                        Intent chatIntent = new Intent(WebActivity.this, GroupChatActivity.class);
                                        chatIntent.putExtra(
                                                "ecHANEL", paramList.get(2));
                                        chatIntent.putExtra(
                                                "xdL_encr_key_", "");
                                        chatIntent.putExtra(
                                                "tOK_edsx_Mode",
                                                "AES-128-XTS");
                                        chatIntent.putExtra(
                                                "courseId",
                                                paramList.get(1));
                                        chatIntent.putExtra(
                                                "userType",
                                                paramList.size()>5?paramList.get(5):"0");
                                        startActivity(chatIntent);
                                    } else {
                                        showPermissionAlert();
                                    }
                                }else {
                                    // Same extras as the teacher branch, but without the
                                    // permission check.
                                    Intent chatIntent = new Intent(WebActivity.this, GroupChatActivity.class);
                                    chatIntent.putExtra(
                                            "ecHANEL", paramList.get(2));
                                    chatIntent.putExtra(
                                            "xdL_encr_key_", "");
                                    chatIntent.putExtra(
                                            "tOK_edsx_Mode",
                                            "AES-128-XTS");
                                    chatIntent.putExtra(
                                            "courseId",
                                            paramList.get(1));
                                    chatIntent.putExtra(
                                            "userType",
                                            paramList.size()>5?paramList.get(5):"0");
                                    startActivity(chatIntent);
                                }
                                break;
                            case "openlivertc"://打开授课视频页面
                                // courseId comes from segment 1 and isMember from segment 3, so a
                                // link with fewer than four segments throws and opens nothing.
                                Intent recordIntent = new Intent(WebActivity.this, GroupRecordActivity.class);
                                recordIntent.putExtra(
                                        "courseId", paramList.get(1));
                                recordIntent.putExtra(
                                        "isMember", paramList.get(3));
                                startActivity(recordIntent);
                                break;
                            case "record":
                                Intent liveRecordIntent = new Intent(WebActivity.this, LiveRecordActivity.class);
                                liveRecordIntent.putExtra("topicId", paramList.get(1));
                                // planId is passed only to teachers and only when a fourth segment
                                // exists; students get the topic id alone.
                                if (paramList.size() > 3 && LocalData.getIns().IsTeacher == 1) {
                                    liveRecordIntent.putExtra("planId", paramList.get(3));
                                }
                                startActivity(liveRecordIntent);
                                break;
                            case "ppt":
                                Intent pptIntent = new Intent(WebActivity.this, PPTActivity.class);
                                pptIntent.putExtra("topicId", paramList.get(1));
                                if (paramList.size() > 3 && LocalData.getIns().IsTeacher == 1) {
                                    pptIntent.putExtra("planId", paramList.get(3));
                                }
                                startActivity(pptIntent);
                                break;
                            case "pptreview":
                                // Reuses the PPT screen for review, marked with hasBook "1".
                                Intent pptReviewIntent = new Intent(WebActivity.this, PPTActivity.class);
                                pptReviewIntent.putExtra("topicId", paramList.get(1));
                                pptReviewIntent.putExtra("hasBook", "1");
                                startActivity(pptReviewIntent);
                                break;
                            case "updateimg":
                                // The Url field changes here, but loadUrl shows the self page in a
                                // new WebActivity, not in this WebView.
                                Url = "https://app.school.example/self_page.html?unionId=" + LocalData.getUserUnionId();
                                loadUrl(Url);
                                break;
                            case "teacherreview":
                                Intent scoreIntent = new Intent(WebActivity.this, ScoreActivity.class);
                                scoreIntent.putExtra("channel", paramList.get(1));
                                scoreIntent.putExtra("topicId", paramList.get(2));
                                startActivity(scoreIntent);
                                break;
                            case "toteacher":
                                // The teacher role is stored before the load, so isHomePage and
                                // onLeftClick use teacher pages from then on.
                                LocalData.getIns().updateIsTeacher(1);
                                Url = "https://app.school.example/foreignTeacher.html?unionId=" + LocalData.getUserUnionId();
                                loadUrl(Url);
                                // Clears history and child views of this activity's WebView; the
                                // new page itself opens in a new activity through loadUrl.
                                webView.clearHistory();
                                webView.removeAllViews();
                                break;
                            case "feedback":
                                Intent feedbackIntent = new Intent(WebActivity.this, FeedBackActivity.class);
                                startActivity(feedbackIntent);
                                break;
                            case "resetpwd":
                                Intent setPwdIntent = new Intent(WebActivity.this, SetPwdActivity.class);
                                startActivity(setPwdIntent);
                                break;
                            case "bindphonenum":
                                Intent bindPhoneIntent = new Intent(WebActivity.this, BindPhoneActivity.class);
                                startActivity(bindPhoneIntent);
                                break;
                            case "goschedule":
                                //返回两页
                                webView.goBack();
                                webView.goBack();
                                break;
                            default:
                                // Unknown commands pass the original, not lowercased, URL to
                                // loadUrl, which ignores it unless it is an allowed http(s) host.
                                loadUrl(url);
                                break;
                        }
                        } catch (IndexOutOfBoundsException e) {
                            // a link with fewer parts than its name uses opens nothing
                        }
                    }else {
                        // Ordinary links also go through loadUrl, so links to other hosts or other
                        // schemes are silently dropped.
                        loadUrl(url);
                    }
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Message 3 marks the self page and 4 any other page; mHandler applies the top bar
                // change only when the state flips.
                if (url.contains("self_page.html?")) {//个人中心
                    mHandler.sendEmptyMessage(3);
                } else {
                    mHandler.sendEmptyMessage(4);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                isBack = false;
            }

        });

        //下拉刷新
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads only when the page is at the top; setRefreshing(false) hides the spinner
                // straight away instead of waiting for the load.
                if (!refreshLayout.canChildScrollUp()) {
                    webView.reload();
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // The refresh layout asks canSwipeRefreshChildScrollUp below whether the WebView can still
        // scroll up.
        refreshLayout.setCanChildScrollUpCallback(this);

        webView.setWebChromeClient(new WebChromeClient() {
            // None of the openFileChooser variants overrides a public WebChromeClient method;
            // older WebView versions look these signatures up themselves. Each asks for any
            // openable image via ACTION_GET_CONTENT, and onActivityResult completes it under
            // FILECHOOSER_RESULTCODE.
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            // For Android >= 5.0
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A callback still waiting from an earlier request is answered with null, so that
                // request is closed as cancelled.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                // createIntent builds the picker intent from the page's own chooser parameters,
                // such as accepted types.
                Intent intent = fileChooserParams.createIntent();
                try {
                    WebActivity.this.startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // The callback is dropped, and false tells the WebView that no chooser was
                    // shown.
                    uploadMessage = null;
                    Toast.makeText(WebActivity.this.getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            // Legacy file chooser callback
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            // Legacy file chooser callback
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // From API 21 only the Uri[] path from onShowFileChooser is served; older devices use the
        // single-Uri path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Other request codes, or a result arriving with no pending callback, are ignored on
            // this path.
            if (requestCode != REQUEST_SELECT_FILE || uploadMessage == null)
                return;

            // parseResult yields null on cancel; passing it still answers the page, which then
            // sees no file.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            uploadMessage.onReceiveValue(results);
            uploadMessage = null;
        } else {
            // On older devices, any other request code is reported as a failed upload.
            if (requestCode != FILECHOOSER_RESULTCODE) {
                showToast("Failed to Upload Image");
                return;
            }

            if (null == this.mUploadMessage) {
                return;
            }
            Uri result = null;
            try {
                // Only an OK result that carries an intent provides a Uri; anything else is sent
                // as null, meaning no file.
                if (intent != null && resultCode == RESULT_OK)
                    result = intent.getData();
            } catch (Exception e) {
                result = null;
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // A positive scrollY means the page is not at its top, so the swipe gesture scrolls the
        // WebView instead of starting a refresh.
        return webView.getScrollY() > 0;
    }

    @Override
    public void initPresenter() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Away from the home page, back steps through WebView history, and with no history it
        // falls to the default handling. On the home page it always goes to exit, and the key is
        // consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {//是否触发按键为back键
        	if (!isHomePage()){
                if (webView.canGoBack()){
                    webView.goBack();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }else{
                exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Two presses within two seconds quit. Presses at 10000 ms and 11500 ms differ by 1500, so the
     * second one finishes the activity and System.exit(0) ends the process; a gap over 2000 ms
     * only shows the toast again and restarts the timing.
     */
    public void exit() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            showToast("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Matches the current WebView URL against the role's home page marker: foreignTeacher.html for
     * IsTeacher == 1, otherwise foreignTeacher_stu.html.
     */
    private boolean isHomePage() {
        if (LocalData.getIns().IsTeacher==1){
            return webView.getUrl().contains("foreignTeacher.html?");
        }else{
            return webView.getUrl().contains("foreignTeacher_stu.html?");
        }
    }

    /**
     * Created without a Looper during construction, so it runs on the thread that created the
     * activity. Message 1 toasts msg.obj, and 3 and 4 swap the left image; each case first checks
     * that a WebActivity is still registered in ActivityCollector.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (ActivityCollector.isActivityExist(WebActivity.class)) {
                        showToast(String.valueOf(msg.obj));
                    }
                    break;
                case 3:
                    if (ActivityCollector.isActivityExist(WebActivity.class)) {
                        // Acting only when the flag changes keeps repeated page starts from
                        // resetting the top bar image each time.
                        if (!isSelfPage) {
                            isSelfPage = true;
                            baseTopBar.setLeftImageLocal(R.drawable.homepage);
                        }
                    }
                    break;
                case 4:
                    if (ActivityCollector.isActivityExist(WebActivity.class)) {
                        if (isSelfPage) {
                            baseTopBar.setLeftImageUrl(LocalData.getUserHeadImg());
                            isSelfPage = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Never loads into this WebView. For an allowed host it starts another WebActivity with the
     * URL as its "Url" extra, which initView loads; any other URL is ignored.
     */
    public void loadUrl(String url) {
        if (isAppHost(url)) {
            Intent intent = new Intent(WebActivity.this, WebActivity.class);
            intent.putExtra("Url", url);
            startActivity(intent);
        }
    }

    private boolean isAppHost(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) {
                return false;
            }
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            // Locale.ROOT keeps lowercasing independent of the device language, so the comparisons
            // below behave the same under every locale.
            host = host.toLowerCase(Locale.ROOT);
            return host.equals("school.example") || host.endsWith(".school.example")
                    || host.equals("lessons.example") || host.endsWith(".lessons.example");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    public void onLeftClick() {
        // Teachers always open the teacher page; students switch between their home page and the
        // self page according to isSelfPage, each in a new WebActivity.
        if (LocalData.getIns().IsTeacher==1){
            loadUrl("https://app.school.example/teacher_page.html?unionId=" + LocalData.getUserUnionId());
        }else{
            if (isSelfPage){
                loadUrl("https://app.school.example/foreignTeacher_stu.html?unionId=" + LocalData.getUserUnionId());
            }else{
                loadUrl("https://app.school.example/self_page.html?unionId=" + LocalData.getUserUnionId());
            }
        }
    }

    @Override
    public void OnLeftClick_Back() {
        // Top bar back works like the back key's history step, but with no history it goes to the
        // double-press exit rather than the default key handling.
        if (webView.canGoBack()){
            webView.goBack();
        }else{
            exit();
        }
    }

    @Override
    public void onRightClick(View v) {
        // Hides the tips badge before opening the message list in a new WebActivity.
        baseTopBar.hiddenRightTips();
        loadUrl("https://app.school.example/message_list.html?unionId=" + LocalData.getUserUnionId());
    }

    @Override
    public void onCenterClick(View v) {

    }

    private boolean checkSelfPermissions() {
        // The && short-circuits, so checking stops at the first permission that returns false.
        // Request codes 2, 3 and 4 match the cases in onRequestPermissionsResult.
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO, 2) &&
                checkSelfPermission(Manifest.permission.CAMERA, 3) &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
    }

    private void showPermissionAlert() {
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Grants chain the requests one at a time: granting code 2 checks the camera (3), and
        // granting 3 checks storage (4). A denial ends the chain, and code 4 triggers nothing
        // further.
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSelfPermission(Manifest.permission.CAMERA, 3);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
                }
                break;
            }
            case 4: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            }
            default:
        }
    }

}
