/*
 * Shows three notification switches and a ringtone row, all loaded from PreferencesSettings in
 * onCreate. A row tap toggles its check, and each toggle reaches onCheckedChanged, which saves
 * that one setting. The ringtone row starts the system ringtone picker, and onActivityResult
 * stores its choice. The title and back labels come from the starting intent's "title" and "back"
 * extras.
 */
package com.lanbelia.taojianghu;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * 系统设置: switches the notification settings read through PreferencesSettings and picks the
 * ringtone. Every change is saved at once, so there is nothing to confirm on leaving.
 */
public class SettingsActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * The request code that onActivityResult checks to know the result comes from the ringtone
	 * picker.
	 */
	private static final int REQUEST_PICK_RINGTONE = 100;

	private CheckBox mNotifyCheck;
	private CheckBox mVibrateCheck;
	private CheckBox mRingtoneCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.settings);

		Bundle extras = getIntent().getExtras();
		// Without extras, both labels fall back to empty text.
		String title = extras != null ? extras.getString("title") : "";
		String back = extras != null ? extras.getString("back") : "";
		((TextView) findViewById(R.id.title)).setText(title);
		TextView backView = (TextView) findViewById(R.id.back);
		backView.setText(back);
		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Checks are set before the listeners, so filling them in saves nothing.
		mNotifyCheck = (CheckBox) findViewById(R.id.tixing_check);
		// Each check shows the stored value, which is true when nothing is stored yet.
		mNotifyCheck.setChecked(PreferencesSettings.isNotifyEnabled(this));
		mVibrateCheck = (CheckBox) findViewById(R.id.zhendong_check);
		mVibrateCheck.setChecked(PreferencesSettings.isVibrateEnabled(this));
		mRingtoneCheck = (CheckBox) findViewById(R.id.lingyin_check);
		mRingtoneCheck.setChecked(PreferencesSettings.isRingtoneEnabled(this));

		mNotifyCheck.setOnCheckedChangeListener(this);
		mVibrateCheck.setOnCheckedChangeListener(this);
		mRingtoneCheck.setOnCheckedChangeListener(this);

		// A tap anywhere on a row acts like a tap on its check.
		findViewById(R.id.xiaoxi_tixing).setOnClickListener(this);
		findViewById(R.id.bansui_zhendong).setOnClickListener(this);
		findViewById(R.id.bansui_lingyin).setOnClickListener(this);
		findViewById(R.id.xuanze_lingyin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xiaoxi_tixing:
			// toggle() changes the check, which calls onCheckedChanged, so a row tap saves through
			// the same path as tapping the box.
			mNotifyCheck.toggle();
			break;
		case R.id.bansui_zhendong:
			mVibrateCheck.toggle();
			break;
		case R.id.bansui_lingyin:
			mRingtoneCheck.toggle();
			break;
		case R.id.xuanze_lingyin:
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			// TYPE_NOTIFICATION makes the picker list notification sounds, and the stored URI
			// passed below makes it start on the current choice.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_pick_ringtone));
			// Silence is what turning the ringtone off is for, so the picker does not offer it.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Uri.parse(PreferencesSettings.getRingtoneURI(this)));
			startActivityForResult(intent, REQUEST_PICK_RINGTONE);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Dispatches by the id of the check bound in onCreate; a button with any other id is
		// ignored.
		switch (buttonView.getId()) {
		case R.id.tixing_check:
			PreferencesSettings.saveNotifyEnabled(this, isChecked);
			break;
		case R.id.zhendong_check:
			PreferencesSettings.saveVibrateEnabled(this, isChecked);
			break;
		case R.id.lingyin_check:
			// This check only turns the sound on or off; the chosen URI stays stored either way.
			PreferencesSettings.saveRingtoneEnabled(this, isChecked);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker keeps the ringtone as it was.
		if (requestCode == REQUEST_PICK_RINGTONE && resultCode == RESULT_OK && data != null) {
			// The picked URI comes back as a parcelable extra; a null one is skipped, so the
			// stored URI is replaced only by a real choice.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				PreferencesSettings.saveRingtoneURI(this, uri.toString());
			}
		}
	}
}
