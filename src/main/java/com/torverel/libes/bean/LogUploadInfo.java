/*
 * Groups what a log upload needs: the main and backup LogUpload settings, the path of the file to
 * upload and a remark for it. It holds plain get/set pairs with no checks, so any field may be
 * null.
 */
package com.torverel.libes.bean;

import com.torverel.libbase.bean.LogUpload;

/**
 * 日志上传
 */
public class LogUploadInfo {
    private LogUpload upload; //日志上传参数
    private LogUpload backupUpload; //备份日志上传参数
    private String path; //上传文件路径
    private String remark; //文件说明

    public LogUpload getUpload() {
        return upload;
    }

    public void setUpload(LogUpload upload) {
        this.upload = upload;
    }

    public LogUpload getBackupUpload() {
        return backupUpload;
    }

    public void setBackupUpload(LogUpload backupUpload) {
        this.backupUpload = backupUpload;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
