/*
 * Gson target for the version check reply: the android object carries the latest version, the
 * minimum supported version, a note and a download URL, all as strings. Only url has a setter, so
 * it can be replaced after parsing.
 */
package com.evrinix.recovery.bean;

/**
 * 版本检查接口的返回：android 端的最新版本、最低支持版本、更新说明和下载地址
 */
public class VersionCheckBean {
    private AndroidVersion android;

    public AndroidVersion getAndroid() {
        return android;
    }

    public static class AndroidVersion {
        private String version;
        private String minversion;
        private String note;
        private String url;

        public String getVersion() {
            return version;
        }

        public String getMinversion() {
            return minversion;
        }

        public String getNote() {
            return note;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
