package com.zenvino.androidmediaplayer;

interface RadioPlayerServiceInterface {
    void mPlay(String channel, String url);
    void mStop();
    void mPause();
    void mReset();
    String getCurrentChannel();
    String getCurrentUrl();
    boolean isPlaying();
    int seek(int position);
    int duration();
    int position();
}
