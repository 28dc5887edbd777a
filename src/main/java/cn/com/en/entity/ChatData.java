/*
 * Reply holder with an error code, a message and a list of ChatModel entries, exposed as public
 * fields and through plain getters and setters.
 */
package cn.com.en.entity;

import java.util.List;

public class ChatData {

    public int ErrCode;
    public String Msg;
    /**
     * Stays null until set by a parser or setChatList.
     */
    public List<ChatModel> ChatList;

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int ErrCode) {
        this.ErrCode = ErrCode;
    }

    public String getMsg() {
        return Msg;
    }

    public void setMsg(String Msg) {
        this.Msg = Msg;
    }

    public List<ChatModel> getChatList() {
        return ChatList;
    }

    public void setChatList(List<ChatModel> ChatList) {
        this.ChatList = ChatList;
    }

}
