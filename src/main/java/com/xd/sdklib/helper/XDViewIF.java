package com.xd.sdklib.helper;

/**
 * The screens an SDK view can show. XDViewCore implements it and calls showLogin/showBind while
 * still abstract; XDView provides them.
 */
public interface XDViewIF {

    /**
     * PUSH slides the next screen in from the right, POP from the left.
     */
    enum AnimationEnum {
        PUSH, POP
    }

    void showLogin();

    /**
     * The no-argument forms leave the animation choice to the implementation.
     */
    void showLogin(AnimationEnum animationEnum);

    void showBind(boolean hasBackButton);

    /**
     * hasBackButton decides whether the bind screen offers a way back.
     */
    void showBind(AnimationEnum animationEnum, boolean hasBackButton);

    void showRegister(Boolean show_back);

    void showUserCenter();

    void showUserCenter(AnimationEnum animationEnum);

    void showQQLogin(Boolean isBinding);

    void showVCLogin(Boolean is_binding);
}
