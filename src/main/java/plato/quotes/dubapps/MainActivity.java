/*
 * Shows a list of titles. On a tap it reads the class name at the same position from a parallel
 * array: the Email27252 name is handled by calling runIntent on a new Email27252, and any other
 * name is started as an activity.
 */
package plato.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's first screen: lists the titles of R.array.activity_000_titles and opens the tapped
 * entry of R.array.activity_000_classes, a screen by its class, the email entry by its intent.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000_main);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes both arrays, so the titles and classes must keep the same length
		// and order.
		String className = getParentClassNamesArray()[position];
		if (Email27252.class.getName().equals(className)) {
			new Email27252().runIntent(this);
			return;
		}
		try {
			startActivity(new Intent(this, Class.forName(className).asSubclass(Activity.class)));
		} catch (ClassNotFoundException e) {
			// A name with no class fails loudly here instead of the tap being ignored; asSubclass
			// likewise throws for a class that is not an Activity.
			throw new IllegalStateException("No screen " + className, e);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
