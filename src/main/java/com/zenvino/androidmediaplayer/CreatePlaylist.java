package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Dialog-style screen that asks for a playlist name and creates that MediaStore playlist. It
 * returns RESULT_OK with the name under "PlaylistName" and the new playlist's URI as the data.
 */
public class CreatePlaylist extends Activity {

  private EditText playlistNameField;
  private Button saveButton;

  TextWatcher textWatcher = new TextWatcher() {

    // Save is enabled only while the name is non-blank.
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String name = playlistNameField.getText().toString();
      saveButton.setEnabled(name.trim().length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {}
  };

  private View.OnClickListener saveClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      String name = playlistNameField.getText().toString().trim();
      if (name.length() > 0) {
        returnPlaylist(name, createPlaylist(name));
      }
    }
  };

  /**
   * Inserts the playlist into MediaStore and returns its URI, or null when the insert fails.
   */
  private Uri createPlaylist(String name) {
    ContentValues values = new ContentValues(1);
    values.put(MediaStore.Audio.Playlists.NAME, name);
    try {
      return getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
    } catch (Exception ex) {
      Log.d("CreatePlaylist", "playlist not created: " + ex);
      return null;
    }
  }

  private void returnPlaylist(String name, Uri uri) {
    Intent intent = new Intent();
    intent.putExtra("PlaylistName", name);
    intent.setData(uri);

    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstances) {
    super.onCreate(savedInstances);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Window features must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.create_playlist);
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    playlistNameField = findViewById(R.id.playlist_name);

    saveButton = findViewById(R.id.save);
    saveButton.setOnClickListener(saveClickListener);
    // Stays disabled until a non-blank name is typed.
    saveButton.setEnabled(false);
    playlistNameField.requestFocus();

    Button cancel = findViewById(R.id.cancel);
    cancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    playlistNameField.addTextChangedListener(textWatcher);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    playlistNameField.removeTextChangedListener(textWatcher);
  }
}
