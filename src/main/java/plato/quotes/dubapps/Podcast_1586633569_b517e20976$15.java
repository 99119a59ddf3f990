/*
 * Listener for one AudioItem that passes a metadata result on to the outer screen's showTrackInfo.
 */
package plato.quotes.dubapps;

final class Podcast_1586633569_b517e20976$15 implements MetadataLoadTask.ResultListener {
	final Podcast_1586633569_b517e20976 outer;
	final AudioItem item;
	
	Podcast_1586633569_b517e20976$15(Podcast_1586633569_b517e20976 c, AudioItem i) {
		outer = c;
		item = i;
	}
	@Override
	public final void onError (String r, int f) {
		// Only codes -3 and -1 store r in outer.lastBadHtml; any other code is ignored.
		if (
	        (f == -3) ||
	        (f == -1)) {
			outer.lastBadHtml = r;
		}
	}

	@Override
	public final void onResult(AudioItemResult result) {
		outer.showTrackInfo(item, result);
	}
}
