/*
 * Opens MainActivity and checks that its list shows one row per launcher title and that the title
 * and class arrays line up. It then clicks the entry whose class is Email27252 and checks that the
 * recorded intent is a SENDTO mail intent whose address, subject and text come from that entry's
 * string resources.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherListsEntriesAndTheEmailEntrySendsMail() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list);
		String[] titles = main.getResources().getStringArray(R.array.activity_000_titles);
		// One list row per title in the resource array.
		assertEquals(titles.length, list.getAdapter().getCount());
		// Titles and classes must have equal length, since a row's position picks its class by the
		// same index.
		assertEquals(main.getResources().getStringArray(R.array.activity_000_classes).length, titles.length);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Prints each entry to the test output only; nothing is asserted here.
			System.out.println("launcher entry: " + list.getAdapter().getItem(i));
		}

		// The position is found by class name, so the test does not depend on where the email
		// entry sits in the list.
		int email = java.util.Arrays.asList(main.getParentClassNamesArray()).indexOf(Email27252.class.getName());
		list.performItemClick(null, email, email);

		// The email entry starts no screen of the app; the only recorded intent is the mail
		// intent.
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		// The data URI is the configured address behind the mailto scheme, with nothing else
		// appended.
		assertEquals("mailto:" + main.getString(R.string.Email27252_address), sent.getData().toString());
		assertEquals(main.getString(R.string.Email27252_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main.getString(R.string.Email27252_text), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
