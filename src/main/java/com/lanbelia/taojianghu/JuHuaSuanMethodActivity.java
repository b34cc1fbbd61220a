/*
 * Displays a fixed full-screen page whose header title and back label come from the launching
 * intent's "title" and "back" extras; tapping the back label closes the activity.
 */
package com.lanbelia.taojianghu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class JuHuaSuanMethodActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        
        String title = "";
        String back = "";
        
        // Without extras, both labels stay as empty strings.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	title = extras.getString("title");
        }
        
        if(extras != null) {
        	back = extras.getString("back");
        }
        
        setContentView(R.layout.juhuasuan_method_list);

        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(title);
        TextView backText = (TextView) findViewById(R.id.back);
        backText.setText(back);
        backText.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                JuHuaSuanMethodActivity.this.finish();
            }
        });
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
