package com.miletia.rattlesnakesounds;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the store listing named by this string resource in whichever app store the build targets.
 */
public class Googleplay_1586158276_3b4aad21c6 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String link = appContext.getResources().getString(R.string.Googleplay_1586158276_3b4aad21c6_sublink);

		if (MarketLinks.isAmazonStore()) {
			String id = MarketLinks.toAmazonId(link);
			// An empty Amazon id shows a toast. An empty or null alternate-store id below does
			// nothing at all.
			if (id.length() > 0) {
				String intentUri = "amzn://apps/" + id;
				String webUri = "http://www.amazon.com/gp/mas/dl/" + id;
				MarketLinks.openLink(context, intentUri, webUri);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isAlternateStore()) {
			String id = MarketLinks.resolveAlternateId(context, link);
			if (id != null && !id.equals("")) {
				MarketLinks.openLink(context, id, id);
			}
		} else {
			String intentUri = "market://" + link;
			String webUri;
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				webUri = "http://play.google.com/store/apps/" + link;
			} else if (link.startsWith("dev?")) {
				webUri = "https://play.google.com/store/apps/" + link;
			} else {
				webUri = "http://play.google.com/store/" + link;
			}
			MarketLinks.openLink(context, intentUri, webUri);
		}
	}
}
