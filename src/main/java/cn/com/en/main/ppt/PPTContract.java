/*
 * Contract for loading a topic's slides: the model emits the raw JSON string, the presenter parses
 * it and the view receives PicData.
 */
package cn.com.en.main.ppt;

import cn.com.en.base.IBaseView;
import cn.com.en.entity.PicData;

import io.reactivex.Observable;

public interface PPTContract {

    interface Model{
        Observable<String> loadPic(String topicId, String unionId, String planId);
    }

    interface View extends IBaseView{
        void loadPicSuccess(PicData data);
    }

    interface Presenter{
        void loadPic(String topicId, String unionId, String planId);
    }

}
