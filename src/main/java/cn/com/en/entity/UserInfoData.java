/*
 * Reply holder for user details; only ErrCode and Msg have getters, so the other public fields are
 * read directly.
 */
package cn.com.en.entity;

public class UserInfoData {

    public int ErrCode;
    public String Msg;
    public String UserHeadImg; //头像图
    public String UserName; //用户名称
    public int IsTeacher; //是否老师
    public int RemainCount; //如果是老师，没课用户统计数
    public int HasSchedule; //如果是老师，有没排课标识
    public int HasSubscribe; //如果是用户，有没订阅标识
    public int SumCount;
    public String UnionId;  //微信唯一Id

    public int getErrCode() {
        return ErrCode;
    }

    public String getMsg() {
        return Msg;
    }
}
