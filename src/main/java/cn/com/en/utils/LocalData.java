/*
 * Keeps the signed-in user's profile in the private "UserInfo" SharedPreferences file and mirrors
 * it in the public fields of one singleton. Static methods read or write the file directly, and
 * both saveUserInfo overloads also set the JPush alias from the UnionId. Instance methods either
 * load the whole file into the fields (initUserInfo) or write one key and its field together
 * (update*). The fields match the file only after initUserInfo or an update call, because the
 * static save and clear methods never touch them. Login state is just a non-empty stored UnionId.
 */
package cn.com.en.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.en.entity.UserInfoData;
import cn.jpush.android.api.JPushInterface;

public class LocalData {

    public int IsTeacher = 0;
    public int HasSchedule = 0;

    public String UnionId;
    public String UserName;
    public String AvatarUrl;
    public int UserId = 0;

    /**
     * Created eagerly when the class loads; getIns always returns this one instance.
     */
    private static LocalData mUserInfo = new LocalData();

    private LocalData(){

    }
    public static LocalData getIns(){
        return mUserInfo;
    }

    /**
     * Reads the key that saveUserInfo writes and clearUserInfo(Context) removes, so a save makes
     * this true and the clear makes it false.
     */
    public static boolean isLogin(){
        String uId = CPResourceUtil.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("UnionId", "");
        return !"".equals(uId);
    }

    public static String getUserHeadImg(){
        String headImg = CPResourceUtil.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("AvatarUrl", "");
        // An empty or absent avatar is replaced by a fixed default image address.
        if ("".equals(headImg)) {
            headImg = "https://app.example/userAvatar/default.png";
        }

        return headImg;
    }

    public static String getUserUnionId(){
        String uId = CPResourceUtil.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("UnionId", "");
        return  uId;
    };

    public static String getUserName() {
        // This fixed default name is returned when none is stored.
        String name = CPResourceUtil.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("UserName", "游客");
        return name;
    }

    public static int getUserId() {
        // Returns 0 when the key is absent. Both saveUserInfo overloads store 0, so only
        // updateUserId ever stores another value.
        int uId = CPResourceUtil.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getInt("UserId", 0);
        return uId;
    }

    public static void saveUserInfo(UserInfoData userInfo, Context mContext) {

        SharedPreferences mSharedPreferences = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        SharedPreferences.Editor mSharedPrferEditor = mSharedPreferences.edit();
        mSharedPrferEditor.putString("UnionId", userInfo.UnionId);
        mSharedPrferEditor.putString("AvatarUrl", userInfo.UserHeadImg);
        // Removes every space, so "Ann Lee" is stored as "AnnLee". A null UserName or UnionId
        // throws here or at the alias call.
        mSharedPrferEditor.putString("UserName", userInfo.UserName.replaceAll(" ", ""));
        mSharedPrferEditor.putInt("IsTeacher", userInfo.IsTeacher);
        mSharedPrferEditor.putInt("HasSchedule", userInfo.HasSchedule);
        // Every save resets UserId to 0, whatever was stored before.
        mSharedPrferEditor.putInt("UserId", 0);
        // commit writes synchronously, so the values are on disk before the alias is set.
        mSharedPrferEditor.commit();

        // Hyphens become underscores in the alias, so "ab-cd" becomes "ab_cd". The sequence number
        // passed is always 0.
        JPushInterface.setAlias(mContext, 0, userInfo.UnionId.replaceAll("-","_"));
    }

    /**
     * Same writes as the overload above, taking the values as separate arguments.
     */
    public static void saveUserInfo(String uId, String avatarUrl, String uName, int isTeacher,int hasSchedule, Context mContext) {

        SharedPreferences mSharedPreferences = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        SharedPreferences.Editor mSharedPrferEditor = mSharedPreferences.edit();
        mSharedPrferEditor.putString("UnionId", uId);
        mSharedPrferEditor.putString("AvatarUrl",  avatarUrl);
        mSharedPrferEditor.putString("UserName", uName.replaceAll(" ", ""));
        mSharedPrferEditor.putInt("IsTeacher", isTeacher);
        mSharedPrferEditor.putInt("HasSchedule", hasSchedule);
        mSharedPrferEditor.putInt("UserId", 0);
        mSharedPrferEditor.commit();

        JPushInterface.setAlias(mContext, 0, uId.replaceAll("-", "_"));
    }

    /**
     * Removes the keys only. The singleton's fields and the JPush alias stay as they were.
     */
    public static void clearUserInfo(Context mContext) {
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor mSharedPrferEditor = mSharedPreferences.edit();
        mSharedPrferEditor.remove("UnionId");
        mSharedPrferEditor.remove("AvatarUrl");
        mSharedPrferEditor.remove("UserName");
        mSharedPrferEditor.remove("IsTeacher");
        mSharedPrferEditor.remove("HasSchedule");
        mSharedPrferEditor.remove("UserId");
        mSharedPrferEditor.commit();
    }

    public void initUserInfo(){
        SharedPreferences mSharedPreferences = CPResourceUtil.getApplication().getSharedPreferences("UserInfo",Context.MODE_PRIVATE);
        UnionId = mSharedPreferences.getString("UnionId", "");
        // trim only strips the ends; names saved here already have no spaces at all.
        UserName = mSharedPreferences.getString("UserName", "").trim();
        AvatarUrl = mSharedPreferences.getString("AvatarUrl", "");
        HasSchedule = mSharedPreferences.getInt("HasSchedule", 0);
        IsTeacher = mSharedPreferences.getInt("IsTeacher", 0);
        UserId = mSharedPreferences.getInt("UserId", 0);
    }

    /**
     * Resets the in-memory copy only. The file is untouched, so isLogin still reports a login.
     */
    public void clearUserInfo(){
        UnionId = "";
        UserName = "";
        AvatarUrl = "";
        IsTeacher = 0;
        HasSchedule = 0;
        UserId = 0;
    }

    /**
     * Each update method commits the preference first, then sets the field, so both agree once it
     * returns.
     */
    public void updateIsTeacher(int isTea){
        SharedPreferences mSharedPreferences = CPResourceUtil.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor mSharedPrferEditor = mSharedPreferences.edit();
        mSharedPrferEditor.putInt("IsTeacher", isTea);
        mSharedPrferEditor.commit();
        IsTeacher = isTea;
    }

    public void updateUserId(int userId){
        SharedPreferences mSharedPreferences = CPResourceUtil.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor mSharedPrferEditor = mSharedPreferences.edit();
        mSharedPrferEditor.putInt("UserId", userId);
        mSharedPrferEditor.commit();
        UserId = userId;
    }

    public void updateAvatarUrl(String url){
        SharedPreferences mSharedPreferences = CPResourceUtil.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor mSharedPrferEditor = mSharedPreferences.edit();
        mSharedPrferEditor.putString("AvatarUrl", url);
        mSharedPrferEditor.commit();
        AvatarUrl = url;
    }
}
