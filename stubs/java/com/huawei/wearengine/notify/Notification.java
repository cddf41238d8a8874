// Stands in for com.huawei.wearengine.notify.Notification (Huawei Wear Engine).
package com.huawei.wearengine.notify;

import java.util.HashMap;

public class Notification {
    private final String title;
    private final String text;
    private final Action action;

    private Notification(Builder builder) {
        title = builder.title;
        text = builder.text;
        action = builder.action;
    }

    /** Wiring for standin.HuaweiWatch. */
    public String getTitle() {
        return title;
    }

    /** Wiring for standin.HuaweiWatch. */
    public String getText() {
        return text;
    }

    /** Wiring for standin.HuaweiWatch: the watch reports presses here. */
    public Action getAction() {
        return action;
    }

    public static class Builder {
        private String title;
        private String text;
        private Action action;

        public Builder() {
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * The template, package name and button texts are dropped here, so the watch sees only the
         * title, text and action; Wear Engine keeps all of them.
         */
        public Builder setTemplateId(NotificationTemplate templateId) {
            return this;
        }

        public Builder setPackageName(String packageName) {
            return this;
        }

        public Builder setButtonContents(HashMap<Integer, String> buttonContents) {
            return this;
        }

        public Builder setAction(Action action) {
            this.action = action;
            return this;
        }

        public Notification build() {
            return new Notification(this);
        }
    }
}
