package com.tencent.tauth;

/** Stand-in for QQ Connect's IUiListener (QQ sign-in SDK): the answer of a QQ call. */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
