package com.prinorix.xintongyun.listener;

/**
 * @ClassName PrivacyViewOnclickListener
 * @Description 隐私权限设置
 */
public interface PrivacyViewOnclickListener {
    /**
     * @name onServiceAgreementClickListener()
     * @description 服务协议
     */
    void onServiceAgreementClickListener();

    /**
     * @name onPrivacyAgreementClickListener()
     * @description 隐私协议
     */
    void onPrivacyAgreementClickListener();

    /**
     * @name onAgreeClickListener()
     * @description 同意
     */
    void onAgreeClickListener();

    /**
     * @name onDisAgreeClickListener()
     * @description 不同意
     */
    void onDisAgreeClickListener();
}
