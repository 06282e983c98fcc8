/*
 * Holds integer code constants, grouped by purpose: media open (0 to 3), buffering (11 to 14),
 * close (21 to 22), play completion (31), storage state, recording state and type, error messages,
 * song types and login results. Groups reuse the same numbers, so a value is meaningful only when
 * you know its group.
 */
package com.yixia.vopen.ui.base.common;

public class CommonStatus {

    /**
     * Example: 0 means OPEN_FILE here, but it also means STORAGE_STATUS_OK, RECORD_STATUS_NORMAL,
     * RECORD_TYPE_AUDIO, STATUS_ERRORMSG_DBERROR and SONG_TYPE_NEWS.
     */
    public static final int OPEN_FILE = 0;
    public static final int OPEN_START = 1;
    public static final int OPEN_SUCCESS = 2;
    public static final int OPEN_FAILED = 3;

    public static final int BUFFER_START = 11;
    public static final int BUFFER_PROGRESS = 12;
    public static final int BUFFER_COMPLETE = 13;
    public static final int SHOW_PROGRESS = 14;

    public static final int CLOSE_START = 21;
    public static final int CLOSE_COMPLETE = 22;

    public static final int PLAY_COMPLETE = 31;

    public static final int STORAGE_STATUS_OK = 0;
    public static final int STORAGE_STATUS_LOW = 1;
    public static final int STORAGE_STATUS_NONE = 2;

    public static final int RECORD_STATUS_NORMAL = 0;
    public static final int RECORD_STATUS_DOING = 1;
    public static final int RECORD_STATUS_PAUSE = 2;
    public static final int RECORD_STATUS_STOP = 3;

    public static final int RECORD_TYPE_AUDIO = 0;
    public static final int RECORD_TYPE_MEDIA = 1;

    public static final int STATUS_ERRORMSG_DBERROR = 0;
    public static final int STATUS_ERRORMSG_OUTPUTFLVERROR = 1;
    public static final int STATUS_ERRORMSG_REQUESTLIVEERROR = 2;
    public static final int STATUS_ERRORMSG_FILENOTFOUND = 3;
    public static final int STATUS_ERRORMSG_UNKNOWNFILEFORMAT = 4;
    public static final int STATUS_ERRORMSG_STREAMNOTFOUND = 5;
    public static final int STATUS_ERRORMSG_CODECNOTFOUND = 6;
    public static final int STATUS_ERRORMSG_DECODER_INTERROR = 7;
    public static final int STATUS_ERRORMSG_ENCODER_INTERROR = 8;

    /**
     * SONG_TYPE is a key string, not a code; the SONG_TYPE_* integers below are the values stored
     * under it.
     */
    public static final String SONG_TYPE = "type";
    public static final int SONG_TYPE_NEWS = 0;
    public static final int SONG_TYPE_TOP = 1;
    public static final int SONG_TYPE_CATEGORY = 2;
    public static final int SONG_TYPE_STAR = 3;

    /**
     * These three values equal the HTTP status numbers 200, 403 and 404.
     */
    public static final int USER_LOGIN_SUCCESS = 200;
    public static final int USER_PASSWORD_ERROR = 403;
    public static final int USER_ACCOUNT_ERROR = 404;

}
