/*
 * Loads a topic's slide data for the view. PPTModel returns the raw JSON string, and the
 * RxSchedulersHelper io_main transformer is composed on before subscribing. Each emission is
 * parsed as ResponseData to check ErrCode, and a 0 is parsed again as PicData for loadPicSuccess;
 * any other code only toasts the server Msg.
 */
package cn.com.en.main.ppt;

import cn.com.en.base.BasePresenter;
import cn.com.en.entity.PicData;
import cn.com.en.entity.ResponseData;
import cn.com.en.network.RxSchedulersHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

public class PPTPresenter extends BasePresenter implements PPTContract.Presenter {

    PPTContract.View mView;

    public PPTPresenter(PPTContract.View mView) {
        this.mView = mView;
    }

    @Override
    public void loadPic(String topicId, String unionId, String planId) {
        new PPTModel().loadPic(topicId, unionId, planId).compose(RxSchedulersHelper.<String>io_main()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                // Registers the subscription with the inherited mRxManager.
                mRxManager.add(d);
                // Hidden again in onComplete or onError, whichever ends the request.
                mView.showProgress(false);
            }

            @Override
            public void onNext(@NonNull String s) {
                // The first parse reads only the error fields, so a failure reply is never mapped
                // to PicData.
                ResponseData responseData = new Gson().fromJson(s, new TypeToken<ResponseData>(){}.getType());
                if(responseData.getErrCode() == 0){
                    PicData data = new Gson().fromJson(s, new TypeToken<PicData>(){}.getType());
                    mView.loadPicSuccess(data);

                }else {
                    mView.showToast(responseData.getMsg());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Errors toast the exception message and hide the progress shown on subscribe.
                mView.showToast(e.getMessage());
                mView.hideProgress();
            }

            @Override
            public void onComplete() {
                mView.hideProgress();
            }
        });
    }
}
