package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.os.Bundle;

/**
 * This activity class is for handling the view.
 */

public class InsertSD extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Shows only the nosd layout; it has no other behaviour.
        setContentView(R.layout.nosd);
    }
}
