package com.elnovik.share.facebook;

import java.util.List;

public class FBPermissionsResult {
    private List<Item> data;

    public List<Item> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "FBPermissionsResult{data=" + data + "}";
    }

    public static class Item {
        private int installed;
        private int email;
        private int publish_stream;

        public int getInstalled() {
            return installed;
        }

        public int getEmail() {
            return email;
        }

        public int getPublish_stream() {
            return publish_stream;
        }

        @Override
        public String toString() {
            return "{installed=" + installed + ", email=" + email + ", publish_stream=" + publish_stream + "}";
        }
    }
}
