/*
 * Plain holder of a parameter's code, label and description. Each field is read and written
 * through unchecked accessors and starts as null.
 */
package com.torverel.libes.bean;

public class ParamInfo {
    private String code;
    private String label;
    private String description;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
