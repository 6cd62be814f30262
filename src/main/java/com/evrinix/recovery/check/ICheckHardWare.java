/*
 * Declares seven item checks, each reporting its outcome as an int code.
 */
package com.evrinix.recovery.check;

/**
 * 各项硬件检测，返回 34 表示通过，36 表示未通过
 */
public interface ICheckHardWare {
    int checkWifiState();

    int checkBlueToothState();

    int checkSpeaker();

    int checkLightSensor();

    int checkGyroscope();

    int checkCamera();

    int checkTelephone();
}
