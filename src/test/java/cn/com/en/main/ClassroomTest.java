/*
 * Drives the classroom screens end to end against the per-test server that AppTest sets up,
 * opening most of them the way a web page link would: link() hands a URL to WebActivity's
 * WebViewClient and returns the Intent it starts. Helpers wait for each screen's first reply
 * before the tests assert on views, on toasts and on the state the server recorded. setUp logs in
 * as the seeded student, and the review helpers switch to the teacher account and grant audio
 * recording. Replies arrive on OkHttp threads, so the tests poll the main looper through waitFor
 * and replies() instead of asserting right after a click.
 */
package cn.com.en.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.com.en.AppTest;
import cn.com.en.R;
import cn.com.en.main.comment.CourseCommentActivity;
import cn.com.en.main.common.VideoShowActivity;
import cn.com.en.main.other.FeedBackActivity;
import cn.com.en.main.other.GroupRecordActivity;
import cn.com.en.main.ppt.LiveRecordActivity;
import cn.com.en.main.ppt.PPTActivity;
import cn.com.en.main.score.ScoreActivity;
import cn.com.en.main.web.WebActivity;
import cn.com.en.utils.HttpUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10-16: slides, review video, class record, group course, teacher review, comment, feedback. */
public class ClassroomTest extends AppTest {
    /**
     * Application context used to build Intents and to read string resources.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts as the student with isTeacher 0; a test that needs another account
        // calls loginAs again before opening a screen.
        loginAs(STUDENT_ID, 0);
    }

    @Test
    public void slidesShowPagesAndOfferBookingScheduleReviewAndRecord() throws Exception {
        // The number after the double slash is the topic: a link ending in 2 later yields
        // topicId=2 in the booking page address.
        PPTActivity ppt = slides("http://ppt//1");
        assertEquals(3, ((ViewPager) ppt.findViewById(R.id.pptviewpager)).getAdapter().getCount());
        click(ppt, R.id.btn_more);
        assertEquals(View.VISIBLE, ppt.findViewById(R.id.layout_more).getVisibility());
        click(ppt, R.id.text_add_topic);
        // Both schedule buttons answer at once here, without a request, which is why the latest
        // toast is read without waiting.
        assertEquals("You have booked a teacher for this topic", ShadowToast.getTextOfLatestToast());
        click(ppt, R.id.text_remove_topic);
        assertEquals("这节课您已经预约了老师，无法删除哦~", ShadowToast.getTextOfLatestToast());

        click(ppt, R.id.text_view_topic);
        // started() checks the class of the next launched Intent and takes it off Robolectric's
        // queue, so each later started() sees the launch after it.
        Intent review = started(VideoShowActivity.class);
        assertEquals("https://media.example/review/topic1.mp4", review.getStringExtra("videoUrl"));
        assertEquals(0, review.getIntExtra("IsVertical", -1));
        click(ppt, R.id.text_view_record);
        Intent record = started(LiveRecordActivity.class);
        assertEquals("1", record.getStringExtra("topicId"));
        assertEquals(STUDENT_ID, record.getStringExtra("stuUnionId"));

        click(ppt, R.id.btn_book);
        // The booked button asks for confirmation; its positive button sends the cancellation, and
        // once the reply is handled the button hides and the server holds no booking.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("取消课程成功！");
        assertEquals(View.INVISIBLE, ppt.findViewById(R.id.btn_book).getVisibility());
        assertEquals(0, state().getAsJsonArray("bookings").size());
    }

    @Test
    public void scheduleAddAndRemoveAreRefusedByTheTopicsStateAndToggleOtherwise() throws Exception {
        // This link opens topic 2 already in the schedule: add is refused at once on the screen,
        // while remove waits for the server.
        PPTActivity ppt = slides("http://pptreview//2");
        click(ppt, R.id.text_add_topic);
        assertEquals("This topic is already in your schedule", ShadowToast.getTextOfLatestToast());
        click(ppt, R.id.text_remove_topic);
        waitForToast("Removed from your schedule");
        assertEquals(0, state().getAsJsonArray("schedule").size());
        click(ppt, R.id.text_add_topic);
        waitForToast("Added to your schedule");
        assertEquals(2, state().getAsJsonArray("schedule").get(0).getAsJsonObject().get("topicId").getAsInt());
        click(ppt, R.id.text_add_topic);
        assertEquals("亲， 这节课已经在课表中了！", ShadowToast.getTextOfLatestToast());

        // Topic 3 is not in the schedule, so remove is refused at once.
        PPTActivity free = slides("http://ppt//3");
        click(free, R.id.text_remove_topic);
        assertEquals("这节课不在课表中，无法删除哦~", ShadowToast.getTextOfLatestToast());
    }

    /** Another screen changed the schedule: a refused add or remove leaves the screen as it was. */
    @Test
    public void aRefusedAddOrRemoveLeavesTheSlidesScheduleStateAsItWas() throws Exception {
        PPTActivity a = slides("http://ppt//3"), b = slides("http://ppt//3");
        click(b, R.id.text_add_topic);
        waitForToast("Added to your schedule");
        // Screen a still holds topic 3 as unscheduled, so its add reaches the server and is
        // refused there; the later successful add from a shows that the refusal did not switch a
        // to scheduled.
        click(a, R.id.text_add_topic);
        waitForToast("This topic is already in your schedule");
        click(b, R.id.text_remove_topic);
        waitForToast("Removed from your schedule");
        click(a, R.id.text_add_topic);
        waitForToast("Added to your schedule");

        PPTActivity c = slides("http://ppt//3");
        click(a, R.id.text_remove_topic);
        waitForToast("Removed from your schedule");
        // Screen c loaded topic 3 as scheduled, so its remove reaches the server after a removed
        // the topic and is refused; the last successful remove from c shows the refusal left c as
        // scheduled.
        click(c, R.id.text_remove_topic);
        waitForToast("This topic is not in your schedule");
        click(a, R.id.text_add_topic);
        waitForToast("Added to your schedule");
        click(c, R.id.text_remove_topic);
        waitForToast("Removed from your schedule");
    }

    @Test
    public void slidesWithoutBookingVideoOrRecordOfferBookingPageHomeworkAndRefuseRecord() throws Exception {
        PPTActivity ppt = slides("http://ppt//2");
        click(ppt, R.id.btn_book);
        // Without a booking, the book button opens the booking page in WebActivity with the
        // logged-in unionId and the topic.
        assertEquals("https://api.example/cour_time_sel_stu.html?unionId=" + STUDENT_ID + "&topicId=2",
                started(WebActivity.class).getStringExtra("Url"));
        click(ppt, R.id.text_view_topic);
        // Without a review video, view-topic opens the homework page instead; its topicId is 12
        // although the link named topic 2.
        assertEquals("https://api.example/homeworkDetail.html?unionId=" + STUDENT_ID + "&topicId=12",
                started(WebActivity.class).getStringExtra("Url"));
        click(ppt, R.id.text_view_record);
        assertEquals(app.getString(R.string.no_record_alert), ShadowToast.getTextOfLatestToast());
        // For topic 3 the book button is hidden altogether.
        assertEquals(View.INVISIBLE, slides("http://ppt//3").findViewById(R.id.btn_book).getVisibility());
    }

    @Test
    public void reviewVideoPlaysPausesSeeksSetsVolumeAndTogglesFullScreen() throws Exception {
        click(slides("http://ppt//1"), R.id.text_view_topic);
        VideoShowActivity video = open(VideoShowActivity.class, nextStarted());
        VideoView view = (VideoView) video.findViewById(R.id.main_video);
        assertEquals("https://media.example/review/topic1.mp4", shadowOf(view).getVideoURIString());
        // Playback starts by itself once the screen is set up.
        assertTrue(view.isPlaying());
        ImageView play = (ImageView) video.findViewById(R.id.play_pasue_image);
        // The play/pause image follows the state: the play drawable while paused and the pause
        // drawable while playing.
        click(video, R.id.play_pasue_image);
        assertFalse(view.isPlaying());
        assertEquals(R.drawable.video_play_blue, shadowOf(play.getDrawable()).getCreatedFromResId());
        click(video, R.id.play_pasue_image);
        assertTrue(view.isPlaying());
        assertEquals(R.drawable.iv_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Half a second of main-looper time lets the screen's delayed tasks run with the new 120 s
        // duration before the drag.
        shadowOf(view).setDuration(120000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SeekBar seek = (SeekBar) video.findViewById(R.id.main_play_seek);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // The drag goes through the listener's start and stop calls around setProgress, as a
        // user's drag would; progress is in milliseconds, so 30000 seeks to 30 s and the label
        // shows 00:30.
        drag.onStartTrackingTouch(seek);
        seek.setProgress(30000);
        drag.onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, view.getCurrentPosition());
        assertEquals("00:30", text(video, R.id.main_current_time));

        ((SeekBar) video.findViewById(R.id.main_volume_seek)).setProgress(3);
        // The volume bar sets the music stream volume directly: progress 3 gives volume 3.
        assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        click(video, R.id.main_screen_image);
        // For a landscape video the full-screen image toggles between landscape and portrait
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        click(video, R.id.main_screen_image);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());

        // Topic 3's video is upright: full screen leaves the orientation alone and instead sets
        // the window's full-screen flag and stretches the video layout to the parent's height.
        click(slides("http://ppt//3"), R.id.text_view_topic);
        VideoShowActivity upright = open(VideoShowActivity.class, nextStarted());
        click(upright, R.id.main_screen_image);
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, upright.getRequestedOrientation());
        assertTrue((upright.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
                upright.findViewById(R.id.act_testmovie_videolayout).getLayoutParams().height);
    }

    @Test
    public void classRecordPlaysTheTopicsRecordingOrSaysThereIsNone() throws Exception {
        final VideoView view = (VideoView) open(LiveRecordActivity.class, link("http://record//1")).findViewById(R.id.record_video);
        // The recording's address comes in a reply, so the test waits for the video view to
        // receive it.
        waitFor(() -> "https://media.example/record/topic1.mp4".equals(shadowOf(view).getVideoURIString()));
        assertTrue(view.isPlaying());

        LiveRecordActivity none = open(LiveRecordActivity.class, link("http://record//2"));
        // Topic 2 has no recording: the screen toasts the no-record text and finishes itself.
        waitForToast(app.getString(R.string.no_record_alert));
        assertTrue(none.isFinishing());
    }

    @Test
    public void groupCourseShowsVideoAndSlidesTogglesLikeOpensTeacherAndOneToOneAndReportsJoinAndLeave() throws Exception {
        loginAs("wx-demo-0001", 0);
        // In this link 7 is the course and the last field is the member flag: the join and leave
        // reports carry courseId 7 and isMember 0, and a link ending in 1 hides the one-to-one
        // button.
        ActivityController<GroupRecordActivity> c = group("http://openlivertc//7//x//0");
        GroupRecordActivity course = c.get();
        assertEquals("https://media.example/group/phonics.mp4",
                shadowOf((VideoView) course.findViewById(R.id.main_video)).getVideoURIString());
        assertEquals(3, ((ViewPager) course.findViewById(R.id.record_ppt_view)).getAdapter().getCount());
        assertEquals("DemoTeacher", text(course, R.id.teacher_name));

        // Each toggle moves the count, to 6 after liking and back to 5 after unliking, and the
        // server's likes list follows, holding entries of unionId and course joined by a bar.
        click(course, R.id.like_btn);
        waitForToast("收藏成功");
        assertEquals("已收藏(6)", text(course, R.id.like_btn));
        assertEquals("wx-demo-0001|7", state().getAsJsonArray("likes").get(0).getAsString());
        click(course, R.id.like_btn);
        waitForToast("已取消收藏");
        assertEquals("收藏(5)", text(course, R.id.like_btn));
        assertEquals(0, state().getAsJsonArray("likes").size());

        click(course, R.id.teacher_info_layout);
        assertEquals("https://app.example/teacher_advert.html?id=2&unionId=wx-demo-0001",
                started(WebActivity.class).getStringExtra("Url"));
        click(course, R.id.one2one_btn);
        assertEquals("http://site.example/red-packet-info.html?number=1001",
                started(WebActivity.class).getStringExtra("Url"));

        // Destroying the screen sends the leave report after the join sent on opening, so two
        // reports arrive, the first with isLeave 0 and the second with 1.
        c.pause().stop().destroy();
        waitFor(() -> state().getAsJsonArray("courseUsers").size() == 2);
        JsonArray reports = state().getAsJsonArray("courseUsers");
        for (int i = 0; i < 2; i++) {
            JsonObject r = reports.get(i).getAsJsonObject();
            assertEquals("7", r.get("courseId").getAsString());
            assertEquals("0", r.get("isMember").getAsString());
        }
        assertEquals("0", reports.get(0).getAsJsonObject().get("isLeave").getAsString());
        assertEquals("1", reports.get(1).getAsJsonObject().get("isLeave").getAsString());
    }

    @Test
    public void groupCourseClosedBeforeItsReplyStaysClosedAndAFailingVideoIsReopenedOnce() throws Exception {
        loginAs("wx-demo-0001", 0);
        Intent intent = link("http://openlivertc//7//x//0");
        ActivityController<GroupRecordActivity> closed;
        // Holding the server's monitor keeps it from answering, so the screen is destroyed before
        // its reply comes; replies() then lets the reply land, and the closed screen must not
        // start the video.
        synchronized (server) { // the server answers once the screen is gone
            closed = launch(GroupRecordActivity.class, intent);
            closed.pause().stop().destroy();
        }
        replies();
        assertEquals(null, shadowOf((VideoView) closed.get().findViewById(R.id.main_video)).getVideoURIString());

        VideoView video = (VideoView) group("http://openlivertc//7//x//0").get().findViewById(R.id.main_video);
        // After the first failure the listener reopens the video and reports the error handled; a
        // second failure returns false, which leaves the error to VideoView's default handling.
        MediaPlayer.OnErrorListener error = shadowOf(video).getOnErrorListener();
        assertTrue(error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertFalse(error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
    }

    @Test
    public void likeStateComesFromTheServerMembersGetNoOneToOneAndARefusedLikeToasts() throws Exception {
        // Opened as the student; a second screen on the same course reads back the like made here,
        // so the like state comes from the server and not from the first screen.
        GroupRecordActivity course = group("http://openlivertc//7//x//1").get();
        assertEquals(View.GONE, course.findViewById(R.id.one2one_btn).getVisibility());
        click(course, R.id.like_btn);
        waitForToast("收藏成功");
        GroupRecordActivity again = group("http://openlivertc//7//x//1").get();
        assertEquals("已收藏(6)", text(again, R.id.like_btn));
        click(again, R.id.like_btn);
        waitForToast("已取消收藏");
        assertEquals("收藏(5)", text(again, R.id.like_btn));

        // The server does not know course 99: the refused like shows the server's message and the
        // button stays enabled for another try.
        final GroupRecordActivity unknown = group("http://openlivertc//99//x//0").get();
        click(unknown, R.id.like_btn);
        waitForToast("Unknown course");
        assertTrue(unknown.findViewById(R.id.like_btn).isEnabled());
    }

    @Test
    public void teacherReviewLoadsTheClassSumsScoresRecordsAMinuteReplaysAndUploads() throws Exception {
        // The link names CH1001 but the saved review and the recording file use ch1001.
        ScoreActivity score = review("http://teacherreview//CH1001//1");
        assertEquals("2024-05-01 19:00", text(score, R.id.class_time));
        assertEquals("DemoStudent", text(score, R.id.class_stuName));
        // Every item starts at 4 stars, and each star is worth 4 points: speaking at 5 adds 4 to
        // the 80 and grammar at 2 takes off 8, giving 76.
        rate(score, R.id.score_item_speaking, 5);
        rate(score, R.id.score_item_grammar, 2);
        assertEquals("76", text(score, R.id.tv_total_score));

        View record = score.findViewById(R.id.iv_record);
        // The first tap starts recording; a tap at 00:59 is refused with the one-minute toast
        // while recording goes on, so the tap at 01:00 stops it.
        click(score, R.id.iv_record);
        until(score, "00:59");
        click(score, R.id.iv_record);
        assertEquals("Your audio is at least 1 min long.", ShadowToast.getTextOfLatestToast());
        until(score, "01:00");
        click(score, R.id.iv_record);
        // The file must exist before play and submit, which look for it at the recorder's path.
        File audio = recording("ch1001");

        // Playing hides the record button, and a second tap on play shows it again.
        click(score, R.id.iv_play);
        assertEquals(View.GONE, record.getVisibility());
        click(score, R.id.iv_play);
        assertEquals(View.VISIBLE, record.getVisibility());

        click(score, R.id.btn_submit);
        // The upload carries the five scores and the 5-byte file, after which the local file is
        // gone; confirming the success dialog finishes the screen.
        AlertDialog done = uploaded();
        JsonObject saved = state().getAsJsonArray("reviews").get(0).getAsJsonObject();
        assertEquals("ch1001", saved.get("channel").getAsString());
        assertEquals(5, saved.get("speaking").getAsInt());
        assertEquals(4, saved.get("pronunciation").getAsInt());
        assertEquals(2, saved.get("grammar").getAsInt());
        assertEquals(4, saved.get("listening").getAsInt());
        assertEquals(5, saved.get("recordBytes").getAsInt());
        assertFalse(audio.exists());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(score.isFinishing());
    }

    @Test
    public void recordingUnderAMinuteOrMissingIsRefusedAndAMinuteLongOneIsSentFromSubmit() throws Exception {
        // Nothing has been recorded yet, so play and submit both refuse with the missing-recording
        // toast.
        ScoreActivity score = review("http://teacherreview//ch1002//2");
        click(score, R.id.iv_play);
        assertEquals("recording not found", ShadowToast.getTextOfLatestToast());
        click(score, R.id.btn_submit);
        assertEquals("recording not found", ShadowToast.getTextOfLatestToast());
        click(score, R.id.iv_record);
        until(score, "00:59");
        // Submitting while a recording under a minute is still running is refused with the same
        // one-minute message as stopping early.
        click(score, R.id.btn_submit);
        assertEquals("Your audio is at least 1 min long.", ShadowToast.getTextOfLatestToast());
        until(score, "01:00");
        // Submit is tapped at 01:00 with no stop tap first, and the upload still goes through.
        recording("ch1002");
        click(score, R.id.btn_submit);
        uploaded();
        assertEquals("ch1002", state().getAsJsonArray("reviews").get(0).getAsJsonObject().get("channel").getAsString());
    }

    @Test
    public void recordingStoppedByLeavingTheAppShowsStoppedOnReturn() throws Exception {
        ActivityController<ScoreActivity> c = reviewing("http://teacherreview//ch1002//2");
        ScoreActivity score = c.get();
        click(score, R.id.iv_record);
        until(score, "00:05");
        // Leaving the app stops the recording: three more seconds of looper time leave the counter
        // at 00:05, and the play button is shown on return.
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        c.restart().start().resume();
        assertEquals("00:05", text(score, R.id.record_second));
        assertEquals(View.VISIBLE, score.findViewById(R.id.iv_play).getVisibility());
    }

    /** Slides, then an upload, that get no reply or an error page: the progress goes, a toast says why. */
    @Test
    public void failedSlidesOrUploadHideTheProgressAndToast() throws Exception {
        // The slides load against a closed port: the request fails, a toast appears and the
        // progress dialog is dismissed.
        serverUnreachable();
        start(PPTActivity.class, new Intent(app, PPTActivity.class).putExtra("topicId", "1"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Switches back to the working server so the review screen can load before the uploads are
        // sent to failing servers.
        System.setProperty("app.server", server.url());
        ScoreActivity score = review("http://teacherreview//ch1002//2");
        click(score, R.id.iv_record);
        until(score, "01:00");
        click(score, R.id.iv_record);
        recording("ch1002");
        // Each failure is tried once on the same screen: a refused connection, then an HTML page
        // with status 502.
        serverUnreachable();
        click(score, R.id.btn_submit);
        failed();
        serverAnswersHtml(502);
        click(score, R.id.btn_submit);
        failed();
    }

    @Test
    public void totalFollowsEachOfTheFiveScoresAtFourPointsAStarTruncated() throws Exception {
        ScoreActivity score = review("http://teacherreview//ch1001//1");
        // All five items start at 4 stars, 16 points each, for 80.
        assertEquals("80", text(score, R.id.tv_total_score));
        int[] items = {R.id.score_item_speaking, R.id.score_item_pronmunciation, R.id.score_item_grammar,
                R.id.score_item_vocabulary, R.id.score_item_listening};
        for (int i = 0; i < items.length; i++) {
            rate(score, items[i], 5);
            // Raising each item in turn to 5 stars adds 4 each time: 84, 88, 92, 96, 100.
            assertEquals(String.valueOf(80 + 4 * (i + 1)), text(score, R.id.tv_total_score));
        }
        // 3.3 stars is 13.2 points, shown as 13; the total 93 is 80 from the other four items plus
        // 13.2, truncated.
        rate(score, R.id.score_item_speaking, 3.3f);
        assertEquals("13", ((TextView) score.findViewById(R.id.score_item_speaking).findViewById(R.id.score)).getText().toString());
        assertEquals("93", text(score, R.id.tv_total_score));
    }

    @Test
    public void courseCommentPostsThreeRatingsWithAReasonUnderThreeStars() throws Exception {
        CourseCommentActivity comment = start(CourseCommentActivity.class,
                new Intent(app, CourseCommentActivity.class).putExtra("topicId", "1"));
        // Only two of the three bars are rated, so submit is refused until all three have a mark.
        star(comment, R.id.comment_starBar1, 5);
        star(comment, R.id.comment_starBar2, 4);
        click(comment, R.id.comment_submit);
        assertEquals("请完成打分！", ShadowToast.getTextOfLatestToast());
        star(comment, R.id.comment_starBar3, 2);
        // A mark of 2 makes a written reason required, and the screen stays open until one is
        // given.
        click(comment, R.id.comment_submit);
        assertEquals("请说明非好评理由！", ShadowToast.getTextOfLatestToast());
        assertFalse(comment.isFinishing());
        ((EditText) comment.findViewById(R.id.comment_content)).setText("Too fast");
        click(comment, R.id.comment_submit);
        waitForToast("评分成功");
        assertTrue(comment.isFinishing());
        // The posted fields arrive as strings, one point per bar in order, together with the
        // reason text.
        JsonObject posted = state().getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("1", posted.get("topicId").getAsString());
        assertEquals("5", posted.get("point1").getAsString());
        assertEquals("4", posted.get("point2").getAsString());
        assertEquals("2", posted.get("point3").getAsString());
        assertEquals("Too fast", posted.get("content").getAsString());

        // a rating the server refuses is reported so, and the screen stays for another try
        CourseCommentActivity refused = start(CourseCommentActivity.class,
                new Intent(app, CourseCommentActivity.class).putExtra("topicId", "999"));
        // All three bars get 5 stars, so no reason is needed and the request reaches the server,
        // which refuses topic 999.
        for (int bar : new int[]{R.id.comment_starBar1, R.id.comment_starBar2, R.id.comment_starBar3}) {
            star(refused, bar, 5);
        }
        click(refused, R.id.comment_submit);
        waitForToast("评分失败");
        assertFalse(refused.isFinishing());
    }

    @Test
    public void feedbackPostsTheTextAndClosesOrToastsWhenEmpty() throws Exception {
        FeedBackActivity feedback = open(FeedBackActivity.class, link("http://feedback//"));
        // The right-hand item of the top bar sends; empty text is refused on the screen before any
        // request.
        click(feedback, R.id.topbar_menu_right);
        assertEquals("Content is Empty!", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.feed_content)).setText("More lessons please");
        click(feedback, R.id.topbar_menu_right);
        waitForToast(app.getString(R.string.send_success));
        assertTrue(feedback.isFinishing());
        JsonObject sent = state().getAsJsonArray("feedback").get(0).getAsJsonObject();
        // The feedback is stored under the logged-in student's unionId.
        assertEquals(STUDENT_ID, sent.get("unionId").getAsString());
        assertEquals("More lessons please", sent.get("content").getAsString());
    }

    /** The screen a web page link opens: WebActivity's own link handling. */
    private Intent link(String url) {
        // A bare WebActivity is used only for its WebViewClient; what it launched during its own
        // setup is drained first, so the Intent returned is the one the URL produced.
        WebActivity web = start(WebActivity.class, new Intent(app, WebActivity.class));
        WebView view = (WebView) web.findViewById(R.id.webView1);
        while (nextStarted() != null) {
            continue; // drop what the shell itself started
        }
        // Calling shouldOverrideUrlLoading directly feeds the link to the app's routing without
        // loading any page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        return nextStarted();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails early when the link opened a different screen than the caller expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** Slides opened by the link, loaded, with the add-to-schedule check answered. */
    private PPTActivity slides(String url) throws Exception {
        PPTActivity ppt = open(PPTActivity.class, link(url));
        final ViewPager pager = (ViewPager) ppt.findViewById(R.id.pptviewpager);
        // The pager gets its adapter once the slides reply is handled; replies() then waits out
        // the requests still running.
        waitFor(() -> pager.getAdapter() != null);
        replies();
        return ppt;
    }

    private ActivityController<GroupRecordActivity> group(String url) throws Exception {
        Intent intent = link(url);
        assertEquals(GroupRecordActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GroupRecordActivity> c = launch(GroupRecordActivity.class, intent);
        final VideoView video = (VideoView) c.get().findViewById(R.id.main_video);
        // A video address shows the course reply was handled; other requests may still be running,
        // hence replies().
        waitFor(() -> shadowOf(video).getVideoURIString() != null);
        replies();
        return c;
    }

    private ScoreActivity review(String url) throws Exception {
        return reviewing(url).get();
    }

    private ActivityController<ScoreActivity> reviewing(String url) throws Exception {
        // Review screens open as the seeded teacher with audio recording granted, so recording can
        // start without a permission prompt.
        loginAs(TEACHER_ID, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = link(url);
        assertEquals(ScoreActivity.class.getName(), intent.getComponent().getClassName());
        final ActivityController<ScoreActivity> c = launch(ScoreActivity.class, intent);
        // The class title fills in once the class reply is handled, which marks the screen as
        // loaded.
        waitFor(() -> text(c.get(), R.id.class_title).length() > 0);
        return c;
    }

    /** The upload failed: its progress is gone and a toast other than "uploading" says so. */
    private void failed() throws Exception {
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !"uploading".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Robolectric's recorder writes nothing: the 5-byte file stands in at the recorder's path. */
    private File recording(String channel) throws Exception {
        File audio = new File(Environment.getExternalStorageDirectory(), "record/" + channel + ".aac");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write("audio".getBytes("UTF-8"));
        }
        // The MediaInfo gives the file a 60000 ms duration with no preparation delay, so
        // Robolectric's media player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audio.getPath())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return audio;
    }

    private AlertDialog uploaded() throws Exception {
        // The success dialog is recognised by its message, so any other dialog that is showing
        // does not count.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Comment successfully".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Lets the recording run until its counter shows the time. */
    private void until(Activity score, String shown) {
        // Each pass advances the main looper by 100 ms, at most 700 passes or 70 s of clock,
        // enough to reach 01:00; if the counter never shows the time, the assertion reports the
        // value it reached.
        for (int i = 0; i < 700 && !shown.equals(text(score, R.id.record_second)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(shown, text(score, R.id.record_second));
    }

    /**
     * Each score item is a layout holding its own RatingBar under the shared id score_ratingbar,
     * so the bar is looked up inside the item's view.
     */
    private static void rate(Activity a, int item, float stars) {
        ((RatingBar) a.findViewById(item).findViewById(R.id.score_ratingbar)).setRating(stars);
    }

    /** A tap on the n-th star of the bar. */
    private static void star(Activity a, int id, int n) {
        View bar = a.findViewById(id);
        // x is the middle of the n-th fifth of the bar's width: on a 400 px bar, n = 3 gives x =
        // 200.
        float x = (n - 0.5f) * bar.getWidth() / 5f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP at the same point ends the gesture as a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits until the app's requests have been answered and their replies handled. */
    private void replies() throws Exception {
        // A count of zero running calls on the shared client means every reply has been received
        // and its callback has returned; the idle then runs what those callbacks posted to the
        // main thread.
        waitFor(() -> HttpUtil.getClient().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
