/*
 * Adds a vertical cursor list to the base screen: once the base has set the layout, it finds
 * R.id.recyclerView, gives it a linear layout manager, and attaches the subclass adapter.
 */
package plato.quotes.dubapps;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the screens that list a cursor: the layout's R.id.recyclerView shows the adapter from
 * createAdapter(), and swapCursor hands the list a new cursor.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

	protected RecyclerView recyclerView;
	private RssItemAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain R.id.recyclerView; without it, the next line throws.
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = createAdapter();
		recyclerView.setAdapter(adapter);
	}

	protected abstract RssItemAdapter createAdapter();

	protected void swapCursor(Cursor cursor) {
		// Works only after onCreate has created the adapter; before that, adapter is null.
		adapter.swapCursor(cursor);
	}
}
