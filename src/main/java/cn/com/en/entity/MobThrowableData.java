package cn.com.en.entity;

/**
 * Error JSON of the SMS service, e.g. {"status":468,"detail":"..."}; only the status is read.
 */
public class MobThrowableData {

    public int status;

    public int getStatus() {
        return status;
    }
}
