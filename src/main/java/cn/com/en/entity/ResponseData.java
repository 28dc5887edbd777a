package cn.com.en.entity;

/**
 * The server's plain reply: ErrCode 0 is success, Msg the text or value.
 */
public class ResponseData {

    public int ErrCode;
    public String Msg;

    public int getErrCode() {
        return ErrCode;
    }

    public String getMsg() {
        return Msg;
    }
}
