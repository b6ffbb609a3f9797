/*
 * Shows the path of a file passed as the intent's data URI, with two zoom checkboxes and an open
 * button handled by FileOpenClickListener.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnomex.R;

import java.io.File;

public class FileOpenerActivity  extends Activity {

	File file;
	private TextView pathView;
	private Button openButton;
	CheckBox firstOptionBox,secondOptionBox;
	private View.OnClickListener openClickListener = new FileOpenClickListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Without an intent or data URI the method returns before setContentView, so no layout is
		// set and file stays null.
		if (intent == null)
			return;
		
		Uri u = intent.getData();
		if (u == null)
			return;
		
		// The URI's path component becomes the file; its scheme and host are not looked at.
		file = new File(u.getPath());
		
		setContentView(R.layout.file_opener);
		
		pathView = (TextView) findViewById(R.id.file_path);
		pathView.setText(file.getAbsolutePath());
		
		openButton = (Button) findViewById(R.id.open_button);
		openButton.setOnClickListener(openClickListener);
		secondOptionBox = (CheckBox) findViewById(R.id.landscape_zoom);
		firstOptionBox=(CheckBox) findViewById(R.id.portrait_zoom);
		
	}
	
}
