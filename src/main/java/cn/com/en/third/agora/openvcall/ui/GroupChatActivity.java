package cn.com.en.third.agora.openvcall.ui;

/**
 * Group live class: the same screen as ChatActivity, for the course named by "courseId".
 */
public class GroupChatActivity extends ChatActivity {

    @Override
    String classId() {
        return getIntent().getStringExtra("courseId");
    }
}
