package com.quarera.lalala.provider;

import android.net.Uri;

/**
 * Contract of DataProvider: its authority and the content URIs of its tables. Rows inserted
 * through CONTENT_ALL_URI get no account id from the provider; CONTENT_UUID with a uuid appended
 * is only notified, when that row changes.
 */
public class Acg {

    public static final String AUTHORITY = "com.quarera.lalala.provider";

    /**
     * Private, so callers reach the tables only through the nested classes.
     */
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public static class Club {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "clubs");
        public static final Uri CONTENT_ALL_URI = Uri.withAppendedPath(CONTENT_URI, "all");
        /**
         * A uuid is appended with Uri.withAppendedPath(CONTENT_UUID, uuid), giving .../clubs/uuid/
         * followed by the uuid.
         */
        public static final Uri CONTENT_UUID = Uri.withAppendedPath(CONTENT_URI, "uuid");
    }

    public static class Doc {
        /**
         * Path segments do not follow the class names: Doc is posts, Person is friends and RFile
         * is files.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "posts");
        public static final Uri CONTENT_ALL_URI = Uri.withAppendedPath(CONTENT_URI, "all");
        public static final Uri CONTENT_UUID = Uri.withAppendedPath(CONTENT_URI, "uuid");
    }

    public static class DocComment {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "postcomments");
        public static final Uri CONTENT_ALL_URI = Uri.withAppendedPath(CONTENT_URI, "all");
    }

    public static class Person {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "friends");
        public static final Uri CONTENT_ALL_URI = Uri.withAppendedPath(CONTENT_URI, "all");
    }

    public static class Event {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "events");
        public static final Uri CONTENT_ALL_URI = Uri.withAppendedPath(CONTENT_URI, "all");
    }

    public static class EventComment {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "eventcomments");
        public static final Uri CONTENT_ALL_URI = Uri.withAppendedPath(CONTENT_URI, "all");
    }

    public static class RFile {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "files");
        public static final Uri CONTENT_ALL_URI = Uri.withAppendedPath(CONTENT_URI, "all");
    }

    public static class Message {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "messages");
        public static final Uri CONTENT_ALL_URI = Uri.withAppendedPath(CONTENT_URI, "all");
    }
}
