/*
 * A one-method callback; implementers get the position, not the photo.
 */
package plato.quotes.dubapps;

/**
 * Told which photo of a gallery grid was tapped, by its adapter position.
 */
public interface PhotoClickListener {

	void onPhotoSelected(int position);
}
