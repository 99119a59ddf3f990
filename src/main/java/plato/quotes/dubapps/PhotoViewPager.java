/*
 * Adds only a public pageTarget field to ViewPager; both constructors defer to ViewPager's, so the
 * pager can be built in code or inflated from XML.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo viewer's pager. pageTarget is the view on a page that a gesture is aimed at; the
 * viewer clears it whenever another page is selected.
 */
public class PhotoViewPager extends ViewPager {

	public View pageTarget;

	public PhotoViewPager(Context context) {
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
