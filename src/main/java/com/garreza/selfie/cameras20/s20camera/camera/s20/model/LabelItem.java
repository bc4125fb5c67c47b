/*
 * Holds a title, a subtitle and an int code behind accessors, plus a public order field that
 * callers read and write directly, with no accessor.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.model;

public class LabelItem {

    private String title;
    private String subtitle;
    public int order;
    private int code;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
