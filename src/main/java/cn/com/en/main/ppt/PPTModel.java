package cn.com.en.main.ppt;

import cn.com.en.main.login.LoginModel;

import io.reactivex.Observable;
import okhttp3.FormBody;

/**
 * Slide data of one topic for a user (and a teacher's plan, "0" when none).
 */
public class PPTModel implements PPTContract.Model {

    @Override
    public Observable<String> loadPic(String topicId, String unionId, String planId) {
        return LoginModel.post("topic/getTopicPPT", new FormBody.Builder()
                .add("topicId", topicId == null ? "" : topicId)
                .add("unionId", unionId == null ? "" : unionId)
                .add("planId", planId == null ? "0" : planId)
                .build());
    }
}
