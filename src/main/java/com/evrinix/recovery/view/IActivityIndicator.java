/*
 * Contract for switching between loading, error and loaded-content screens, plus the retry and
 * back actions.
 */
package com.evrinix.recovery.view;

/**
 * 定义网络加载时 加载等待、失败重试界面接口
 *
 */
public interface IActivityIndicator {

    //失败处理
    public void showErrorView();

    //加载等待
    public void showLoadingView();

    public void showLoadingView(boolean isShowMyView);

    //加载成功-加载myview
    public void showMyView();

    public void goBack();

    public void retry();

}
