package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class CreateCustomLink extends Activity {

  private EditText channelNameField, urlField;
  private Context context;
  private TextView promptView;
  private Button saveButton;

  TextWatcher textWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Only the name field has this watcher, so edits to the URL field do not re-run the check.
      String channelName = channelNameField.getText().toString();
      if (channelName.trim().length() == 0) {
        saveButton.setEnabled(false);
      } else {
        saveButton.setEnabled(true);
        int id = findChannelId(channelName);
        // Any match (an id of 0 or more) blocks saving and shows a duplicate warning.
        if (id >= 0) {
          saveButton.setEnabled(false);
          Toast.makeText(context, R.string.duplicate_channel_msg, Toast.LENGTH_SHORT).show();
        } else saveButton.setText(R.string.play_button);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {}
  };

  private View.OnClickListener saveClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      String channelName = channelNameField.getText().toString();
      String url = urlField.getText().toString();
      // Only an empty URL is refused here; the name is already non-blank, because the button is
      // enabled only then.
      if (url == null || channelName == null || url.length() <= 0) {
        Toast.makeText(context, R.string.empty_channel_name_msg, Toast.LENGTH_SHORT).show();
      } else {
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
        returnChannel(channelName, url);
      }
    }
  };

  /**
   * Returns the _ID of the first link whose channel equals the name exactly, or -1 when nothing
   * matches or the query gives no cursor; the cursor is closed before returning.
   */
  private int findChannelId(String channelName) {
    int id = -1;
    Cursor cursor = MusicUtils.query(this,
        Constants.CONTENT_URI,
        new String[] { Constants._ID },
        Constants.CHANNEL + "=?",
        new String[] { channelName },
        Constants.CHANNEL);

    if (cursor != null) {
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) id = cursor.getInt(0);
      cursor.close();
    }
    return id;
  }

  private void returnChannel(String channel, String url) {
    Intent intent = new Intent();
    // The name is stored under the CHANNEL column key, so the caller reads it back with the same
    // constant.
    intent.putExtra(Constants.CHANNEL, channel);
    intent.putExtra("url", url);

    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstances) {
    super.onCreate(savedInstances);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    context = this;
    // The no-title feature has to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.create_custom_link);
    // Width fills the screen and height wraps the content.
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    promptView = findViewById(R.id.prompt);
    channelNameField = findViewById(R.id.channel_name);
    urlField = findViewById(R.id.custom_link);

    saveButton = findViewById(R.id.save);
    saveButton.setOnClickListener(saveClickListener);
    // Saving stays off until the watcher sees a valid name.
    saveButton.setEnabled(false);
    channelNameField.requestFocus();

    Button cancel = findViewById(R.id.cancel);
    cancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    channelNameField.addTextChangedListener(textWatcher);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The watcher is detached when the activity is destroyed.
    channelNameField.removeTextChangedListener(textWatcher);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
