package cn.com.en.entity;

/**
 * One entry of ChatData's ChatList. Nothing reads its fields yet.
 */
public class ChatModel {
}
