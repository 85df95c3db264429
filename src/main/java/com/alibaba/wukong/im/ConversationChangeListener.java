package com.alibaba.wukong.im;

import java.util.List;

/**
 * {@link ConversationChangeListener},如果注册了<b>监听器</b>，状态变化的时候会被触发<br>
 */
public abstract class ConversationChangeListener {

    /**
     * 1 当title更新通知 <br/>
     * 例如 更新群title
     * @param conversation 当前会话列表
     */
    public void onTitleChanged(List<Conversation> conversation){
    }

    /**
     * 2 更新icon的通知 <br/>
     *
     * @param conversation 当前会话列表
     * @see {@link #onExtensionChanged(List)}
     */
    public void onIconChanged(List<Conversation> conversation){
    }

    /**
     * 3 当会话的状态发生变化 <br/>
     * @see com.alibaba.wukong.im.Conversation.ConversationStatus会话状态枚举类，根据值类型来区分不同状态
     * <br/>
     * 1 主动退出，2 被踢出，3，掉线，4 隐藏，5 废弃<br/>
     * @param conversation     当前会话列表
     */
    public void onStatusChanged(List<Conversation> conversation){

    }

    /**
     * 5 最近一条消息状态更新通知    <br/>
     * 最近的一条消息更新的通知对象<br/>
     * @param conversation    当前会话列表
     */
    public void onLatestMessageChanged(List<Conversation> conversation){
    }

    /**
     * 6 未读数量更新 <br/>
     * - 该会话所对应的是增加未读数的消息，才会收到此通知 <br/>
     * - 本地查询conversation可以获得未读数目 <br/>
     * @param conversation       当前会话列表
     */
    public void onUnreadCountChanged(List<Conversation> conversation) {
    }

    /**
     * 7 会话草稿通知 <br/>
     * @param conversations  草稿
     */
    public void onDraftChanged(List<Conversation> conversations) {
    }

    /**
     * 9 Tag设置通知 <br/>
     * 打tag监听回调
     * @param conversation       当前会话列表
     */
    public void onTagChanged(List<Conversation> conversation) {
    }

    /**
     * 10 扩展回调通知<br/>
     * 目前拓展后台支持：<br/>
     * groupMemberCurrent
     * groupMemberTotal
     * icon
     * title
     * @param conversation       当前会话列表
     */
    public void onExtensionChanged(List<Conversation> conversation) {
    }

    /**
     * 11.1 @ status changed <br/>
     * 12 有@额外属性时，200的消息会自动触发此回调 <br/>
     * @param conversation       当前会话列表
     */
    public void onAtMeStatusChanged(List<Conversation> conversation) {
    }

    /**
     * 13 本地配置项 <br/>
     * LocalExtra更新回调 <br/>
     * @param conversation       当前会话列表
     */
    public void onLocalExtrasChanged(List<Conversation> conversation) {
    }

    /**
     * 15 振铃 <br/>
     * 账号设置回调 <br/>
     * @param conversation       当前会话列表
     */
    public void onNotificationChanged(List<Conversation> conversation) {
    }

    /**
     * 17 此会话置顶后的回调 <br/>
     * @param conversation       当前会话列表
     */
    public void onTopChanged(List<Conversation> conversation) {
    }

    /**
     * 17.1 会员数量改变的回调 <br/>
     * @param conversation       当前会话列表
     */
    public void onMemberCountChanged(List<Conversation> conversation) {
    }

    /**
     * 18 会话的振铃文件更换 <br/>
     */
    public void onNotificationSoundChanged(List<Conversation> conversation) {
    }

    /**
     * 20 当会话权限发生 <br/>
     * @param conversation       当前会话列表
     */
    public void onAuthorityChanged(List<Conversation> conversation){
    }

    /**
     * 21 正在输入通知 <br/>
     * @param conversation       当前会话列表
     */
    public void onTypingEvent(Conversation conversation, Conversation.TypingCommand command, Conversation.TypingType type){
    }

    /**
     * 22 会话群成员容量变化
     *
     * @param conversation 当前会话列表
     */
    public void onMemberLimitChanged(List<Conversation> conversation) {

    }

    /**
     * 群级别变化，会作用于群员变化，群title变化，群消息发送
     * @param conversation
     */
    public void onGroupLevelChanged(List<Conversation> conversation){}

    /**
     * 会话清除的回调
     *
     * @param conversation
     */
    public void onClearMessage(List<Conversation> conversation) {
    }

    /**
     * 会话私有字段返回
     * 调用updatePrivateExtension之后，调用此回调
     * @param conversation 回调内生成的最新会话信息
     * @see Conversation#updatePrivateExtension(String, String)
     * @see Conversation#privateExtension(String)
     */
    public void onPrivateExtensionChanged(List<Conversation> conversation){}
}
