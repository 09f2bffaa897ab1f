/*
 * Centered popup that asks the user to accept or decline the privacy terms. It inflates
 * custom_privacy_popup and sends the agree and disagree buttons, plus two clickable links built
 * into the body text, to one PrivacyViewOnclickListener. Every handler calls that listener
 * directly, so it must be set before the popup is created and shown. The size and animator
 * overrides only defer to CenterPopupView, except popup width and height, which return 0.
 */
package com.prinorix.xintongyun.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.listener.PrivacyViewOnclickListener;
import com.lxj.xpopup.animator.PopupAnimator;
import com.lxj.xpopup.core.CenterPopupView;

/**
 * 自定义隐私协议弹框
 */
public class PrivacyView extends CenterPopupView {
    private TextView privacyInfo;
    /**
     * Receives all four click events; it is not null-checked, so it has to be set before onCreate
     * runs.
     */
    private PrivacyViewOnclickListener privacyViewOnclickListener;

    public PrivacyView(@NonNull Context context) {
        super(context);
    }


    public void setPrivacyViewOnclickListener(PrivacyViewOnclickListener privacyViewOnclickListener) {
        this.privacyViewOnclickListener = privacyViewOnclickListener;
    }


    @Override
    protected void onCreate() {
        super.onCreate();

        findViewById(R.id.tv_disagree).setOnClickListener(view -> privacyViewOnclickListener.onDisAgreeClickListener());
        findViewById(R.id.tv_agree).setOnClickListener(view -> privacyViewOnclickListener.onAgreeClickListener());

        privacyInfo = findViewById(R.id.privacy_info);
        // The span runs from 0 to 9, the full length of this bracketed text (two brackets plus
        // seven characters), so the whole label, brackets included, is clickable.
        SpannableString spannableString = new SpannableString("<信通云服务协议>");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                privacyViewOnclickListener.onServiceAgreementClickListener();
            }
        }, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // End index 11 likewise covers the whole string: two brackets plus nine characters.
        SpannableString priSpannableString = new SpannableString("<信通云隐私政策条款>");
        priSpannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                privacyViewOnclickListener.onPrivacyAgreementClickListener();
            }
        }, 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Highlight color 0 is transparent, so tapping a link leaves no colored background behind.
        privacyInfo.setHighlightColor(0);
        // ClickableSpan only receives taps when the TextView has LinkMovementMethod; without it
        // the links would show but do nothing.
        privacyInfo.setMovementMethod(LinkMovementMethod.getInstance());
        // Text is appended after whatever the layout already holds, in reading order: lead-in,
        // service link, joiner, privacy link, closing text.
        privacyInfo.append("您可以阅读完整的 ");
        privacyInfo.append(spannableString);
        privacyInfo.append(" 和 ");
        privacyInfo.append(priSpannableString);
        privacyInfo.append(" 来了解详细信息");
    }

    @Override
    protected int getMaxWidth() {
        return super.getMaxWidth();
    }

    @Override
    protected int getMaxHeight() {
        return super.getMaxHeight();
    }

    @Override
    protected PopupAnimator getPopupAnimator() {
        return super.getPopupAnimator();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.custom_privacy_popup;
    }

    @Override
    protected int getPopupWidth() {
        return 0;
    }

    @Override
    protected int getPopupHeight() {
        return 0;
    }
}
