/*
 * The UI contract the kit calls to show and dismiss its dialogs, tips and progress; the hosting
 * platform supplies the implementation. PayLimitService, for example, shows its refusal through
 * showAccountLimitTip.
 */
package com.taptap.antiaddiction.uiinterface;

import com.taptap.antiaddiction.OnResultListener;

/**
 * The UI the platform (the XD SDK) provides to the kit: the countdown pop, limit tips and progress.
 */
public interface AntiAddictionPlatformInter {
  void dismissCountTimePop(boolean isClick);

  void dismissCountTimePopByLoginStateChange();

  void showCountTimePop(String account, String nickName, int parentalAuthCountDownLimitTime, int parentalAuthCountDownTime);

  /**
   * PayLimitService calls this form with the server's title and description in the nickname and
   * phone slots and 1 as realName.
   */
  void showAccountLimitTip(AccountLimitTipEnum accountLimitTipEnum, String nickname, String phone, int realName,
                           OnResultListener accountLimitTipListener);

  boolean hasTipDialogShow();

  void openRealNameAndPhoneDialog(int continueType, OnResultListener onResultListener);

  void showAccountTip(int i, String s);

  void showAccountTip(AccountLimitTipEnum accountLimitTipEnum, StrictTypeEnum strictTypeEnum, String nickname,
                      String phone, OnResultListener listener);

  void dismissProgress();

  void showAccountLimitTip(AccountLimitTipEnum accountLimitTipEnum, String nickname, String phone,
                           OnResultListener listener, int resultCode, boolean isApp);

  void webSocketStatusChanged(boolean isAvaliable);

  void showAuthTipProgress();
}
