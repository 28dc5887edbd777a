/*
 * Plain data holder whose private fields are reached only through getters and setters: a slide
 * address list, user and teacher head images, a record file, an error code, several int flags and
 * ids, a preview video and a student union id. Each accessor reads or writes its field with no
 * checks, so unset ints read 0 and unset strings and the list read null.
 */
package cn.com.en.entity;

import java.util.List;

public class PicData {

    private int TimeId;
    private int DisplyBook;
    private int IsCancel;
    private String UserHeadImg;
    private String TeacherHeadImg;
    private int ErrCode;
    private int ETopicId;
    /**
     * The getter hands back this same list object, so changes made through it show up here.
     */
    private List<String> PPTList;
    private int IsFirst;
    private String RecordFile;
    private String StuUnionId;

    private int IsRemoveTopic;
    private int VideoIsVertical;
    private String PreVideo;

    public int getVideoIsVertical() {
        return VideoIsVertical;
    }

    public void setVideoIsVertical(int VideoIsVertical) {
        this.VideoIsVertical = VideoIsVertical;
    }

    public String getPreVideo() {
        return PreVideo;
    }

    public void setPreVideo(String PreVideo) {
        this.PreVideo = PreVideo;
    }

    public int getIsRemoveTopic() {
        return IsRemoveTopic;
    }

    public void setIsRemoveTopic(int IsRemoveTopic) {
        this.IsRemoveTopic = IsRemoveTopic;
    }

    public int getTimeId() {
        return TimeId;
    }

    public void setTimeId(int TimeId) {
        this.TimeId = TimeId;
    }

    public int getDisplyBook() {
        return DisplyBook;
    }

    /**
     * Assigns without this because the lower-case parameter name already differs from the field.
     */
    public void setDisplyBook(int displyBook) {
        DisplyBook = displyBook;
    }

    public int getIsCancel() {
        return IsCancel;
    }

    public void setIsCancel(int IsCancel) {
        this.IsCancel = IsCancel;
    }

    public String getRecordFile() {
        return RecordFile;
    }

    public void setRecordFile(String RecordFile) {
        this.RecordFile = RecordFile;
    }

    public String getUserHeadImg() {
        return UserHeadImg;
    }

    public void setUserHeadImg(String UserHeadImg) {
        this.UserHeadImg = UserHeadImg;
    }

    public String getTeacherHeadImg() {
        return TeacherHeadImg;
    }

    public void setTeacherHeadImg(String TeacherHeadImg) {
        this.TeacherHeadImg = TeacherHeadImg;
    }

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int ErrCode) {
        this.ErrCode = ErrCode;
    }

    public List<String> getPPTList() {
        return PPTList;
    }

    public void setPPTList(List<String> PPTList) {
        this.PPTList = PPTList;
    }

    public int getETopicId() {
        return ETopicId;
    }

    public void setETopicId(int ETopicId) {
        this.ETopicId = ETopicId;
    }

    public int getIsFirst() {
        return IsFirst;
    }

    public void setIsFirst(int IsFirst) {
        this.IsFirst = IsFirst;
    }

    public String getStuUnionId() {
        return StuUnionId;
    }

    /**
     * Same pattern as setDisplyBook: the lower-case parameter keeps the plain assignment
     * unambiguous.
     */
    public void setStuUnionId(String stuUnionId) {
        StuUnionId = stuUnionId;
    }
}
