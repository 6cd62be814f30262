/*
 * Plain mutable record of one check item that Gson can build and write; the no-argument
 * constructor leaves all three fields at 0, which matches none of the status or result codes.
 */
package com.evrinix.recovery.check;

/**
 * 一项检测的状态：checkWhat 检测项编号，checkStatus 进行中 1025 / 完成 1024 / 未开始 1026，
 * checkResult 通过 34 / 未通过 36
 */
public class StatusBean {
    public int checkWhat;
    public int checkStatus;
    public int checkResult;

    public StatusBean() {
    }

    public StatusBean(int checkWhat, int checkStatus, int checkResult) {
        this.checkWhat = checkWhat;
        this.checkStatus = checkStatus;
        this.checkResult = checkResult;
    }
}
