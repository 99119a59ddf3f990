/*
 * Builds an email from string resources, hands it to IntentHelper.sendEmail, then logs it with
 * Analytics.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.content.res.Resources;

public class Email27252 {

	// ***** Z_METHODS

	public void runIntent(Context context) {
		Resources r = context.getApplicationContext().getResources();

		String to = r.getString(R.string.Email27252_address);
		String subject = r.getString(R.string.Email27252_subject);
		String text = r.getString(R.string.Email27252_text);

		IntentHelper.sendEmail(context,to,subject,text);

		// Logging runs after sendEmail returns, using the address and subject.
		Analytics.trackEvent("Email",to,subject);
		Analytics.trackFeature("Email");
	}
}
