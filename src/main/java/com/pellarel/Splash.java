/*
 * Lists each line of the history file that GCMIntentService appends to, one row per message, in
 * file order.
 */
package com.pellarel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

// The history screen: the messages the phone received from the tracking service
public class Splash extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> messages = new ArrayList<String>();
		// If reading fails partway, the lines read so far are still listed.
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(GCMIntentService.HISTORY), "UTF-8"));
			// An empty line in the file shows as an empty row.
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				messages.add(line);
			reader.close();
		} catch (IOException e) {
			// no message received yet
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, messages));
	}
}
