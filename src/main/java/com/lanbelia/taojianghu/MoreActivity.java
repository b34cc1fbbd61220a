/*
 * Shows a full-screen list of extra options and acts on taps by row position. Position 0 opens
 * SettingsActivity with header labels passed as extras. Positions 1 to 3 raise managed dialogs
 * through showDialog, which in turn builds them in onCreateDialog. The exit dialog ends the
 * activity with RESULT_OK. The account-switch dialog starts LoginActivity and ends with
 * RESULT_CANCELED, so the caller can tell the two outcomes apart from the result code.
 */
package com.lanbelia.taojianghu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class MoreActivity extends ListActivity implements AdapterView.OnItemClickListener {

	private static final int DIALOG_ABOUT = 100;	
	private static final int DIALOG_CONFIRM_EXIT = 200;
	private static final int DIALOG_CONFIRM_CHANGE_ACCOUNT = 300;
	
	private ListView mListView;
	private BaseAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.more_options);

		((TextView) findViewById(R.id.title)).setText(R.string.tab_more);
		((TextView) findViewById(R.id.back)).setVisibility(View.GONE);

		mListView = getListView();
		// A null divider removes the separator lines between list rows.
		mListView.setDivider(null);
		mListAdapter = new MoreListAdapter(this);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		
		// Positions follow the row order of MoreListAdapter, and a tap on any position other than
		// 0 to 3 does nothing.
		if ( position == 0 ) {
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			// The header labels travel as string extras under the keys "title" and "back".
			intent.putExtra("title", "系统设置");
			intent.putExtra("back", "更多");
			startActivity( intent );

		} 
        else if ( position == 1 ) {
			// showDialog builds each id through onCreateDialog on first use and reuses that dialog
			// on later calls.
			showDialog(DIALOG_CONFIRM_CHANGE_ACCOUNT);
		} 
        else if ( position == 2 ) {
			showDialog(DIALOG_CONFIRM_EXIT);
		} 
        else if ( position == 3 ) {
			showDialog(DIALOG_ABOUT);
		}
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// An unknown id yields null, so showDialog shows nothing for it.
		switch (id) {
		case DIALOG_ABOUT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.about_title)
				.setView(LayoutInflater.from(this).inflate(R.layout.about_page, null))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// The empty handler still leaves the dialog dismissed, because AlertDialog
					// buttons dismiss by default.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
			dialog = builder.create();
			break;
		case DIALOG_CONFIRM_EXIT:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle("退出确认")
			.setMessage("您想现在退出淘江湖吗？")
			.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// RESULT_OK lets the caller tell an exit apart from an account switch, which
					// finishes with RESULT_CANCELED.
					MoreActivity.this.setResult(RESULT_OK);
					MoreActivity.this.finish();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).create();
			break;
		case DIALOG_CONFIRM_CHANGE_ACCOUNT:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle("确认")
			.setMessage("您想现在切换账号吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// LoginActivity is started before finish() so the login screen comes up as
					// this activity closes.
					startActivity(new Intent().setClass(MoreActivity.this, LoginActivity.class));
					setResult(RESULT_CANCELED);
					finish();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

}
