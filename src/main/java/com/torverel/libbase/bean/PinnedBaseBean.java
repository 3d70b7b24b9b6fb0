/*
 * Base type for list rows that records whether a row is an ordinary item or a section title, with
 * item as the default. It is Serializable with a fixed serialVersionUID so its subclasses can be
 * serialized.
 */
package com.torverel.libbase.bean;

import java.io.Serializable;

/**
 * 列表 bean 基类
 * 记录条目类型
 */
public class PinnedBaseBean implements Serializable{

    private static final long serialVersionUID = -6576694570870970685L;

    /**
     * 普通条目
     */
    public static final  int ITEM = 0;
    /**
     * 分组标题
     */
    public static final int SECTION = 1;
    
    /**
     * 条目类型
     */
    protected int mType=ITEM;

    /**
     * 获取条目类型
     */
    public int getType() {
        return mType;
    }

    /**
     * 设置条目类型
     */
    public void setType(int type) {
        this.mType = type;
    }
    

}
