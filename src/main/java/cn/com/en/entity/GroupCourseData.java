/*
 * Plain data holder with a video address, title, slide count and prefix, teacher id, image and
 * name, a sale number and like state. Every field is public and paired with a getter and setter
 * that read or write it with no checks, so unset ints read 0 and unset strings read null.
 */
package cn.com.en.entity;

public class GroupCourseData {
    public String VideoUrl;
    public String Title;
    public int PPTCount;
    /**
     * Kept apart from PPTCount; nothing in this class joins the two.
     */
    public String PPTPrefix;
    public int IsLiveMember;
    public int TeacherId;
    public String TeacherImg;
    public String TeacherName;
    /**
     * Held as a String while LikeCount is an int, so callers get the text as set, not a parsed
     * number.
     */
    public String SaleNum;
    public int HasLike;
    /**
     * Setting HasLike does not change this count; callers keep the two in step.
     */
    public int LikeCount;

    public String getVideoUrl() {
        return VideoUrl;
    }
    public void setVideoUrl(String VideoUrl) {
        this.VideoUrl = VideoUrl;
    }

    public String getTitle() {
        return Title;
    }
    public void setTitle(String Title) {
        this.Title = Title;
    }

    public int getPPTCount() {
        return PPTCount;
    }
    public void setPPTCount(int PPTCount) {
        this.PPTCount = PPTCount;
    }

    public String getPPTPrefix() {
        return PPTPrefix;
    }
    public void setPPTPrefix(String PPTPrefix) {
        this.PPTPrefix = PPTPrefix;
    }

    public int getIsLiveMember() {
        return IsLiveMember;
    }
    public void setIsLiveMember(int IsLiveMember) {
        this.IsLiveMember = IsLiveMember;
    }

    public int getTeacherId() {
        return TeacherId;
    }
    public void setTeacherId(int TeacherId) {
        this.TeacherId = TeacherId;
    }

    public String getTeacherImg() {
        return TeacherImg;
    }
    public void setTeacherImg(String TeacherImg) {
        this.TeacherImg = TeacherImg;
    }

    public String getTeacherName() {
        return TeacherName;
    }
    public void setTeacherName(String TeacherName) {
        this.TeacherName = TeacherName;
    }

    public String getSaleNum() {
        return SaleNum;
    }
    public void setSaleNum(String SaleNum) {
        this.SaleNum = SaleNum;
    }

    public int getHasLike() {
        return HasLike;
    }
    public void setHasLike(int HasLike) {
        this.HasLike = HasLike;
    }

    public int getLikeCount() {
        return LikeCount;
    }
    public void setLikeCount(int LikeCount) {
        this.LikeCount = LikeCount;
    }
}
