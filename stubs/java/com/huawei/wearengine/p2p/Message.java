// Stands in for com.huawei.wearengine.p2p.Message (Huawei Wear Engine): data messages only.
package com.huawei.wearengine.p2p;

public class Message {
    private final String description;
    private final byte[] data;

    private Message(Builder builder) {
        description = builder.description;
        data = builder.data;
    }

    /** 1 = data; files (2) are not made here. */
    public int getType() {
        return 1;
    }

    public String getDescription() {
        return description;
    }

    public byte[] getData() {
        return data;
    }

    public static class Builder {
        private String description;
        private byte[] data;

        public Builder() {
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPayload(byte[] data) {
            this.data = data.clone();
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }
}
