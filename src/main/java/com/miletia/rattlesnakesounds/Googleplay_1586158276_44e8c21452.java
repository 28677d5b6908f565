package com.miletia.rattlesnakesounds;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1586158276_44e8c21452 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String link = appContext.getResources().getString(R.string.Googleplay_1586158276_44e8c21452_sublink);

		if (MarketLinks.isAmazonStore()) {
			String id = MarketLinks.toAmazonId(link);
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
			// Links not starting with "details?", "developer?" or "dev?" are appended to the store
			// root instead of its apps path.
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
