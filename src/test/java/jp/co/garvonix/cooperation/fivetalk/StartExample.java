/*
 * Runs one flow by hand. A plain activity constructs FiveTalkApi, and the auth request it starts
 * is printed. MainActivity is then launched with that request's x-success URL, carrying the token
 * taken from the token system property, and the stored token is printed.
 */
package jp.co.garvonix.cooperation.fivetalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 起動例です。Robolectric の上でゲームとして FiveTalkApi を呼び、ファイブトークとして -Dtoken= を x-success へ返します
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		FiveTalkTest.installFiveTalk();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		new FiveTalkApi(game);
		Uri request = shadowOf(game).getNextStartedActivity().getData();
		System.out.println("started: " + request);

		// Uri.encode escapes the value, so characters such as & or = stay inside the token
		// parameter.
		Uri callback = Uri.parse(request.getQueryParameter("x-success") + "&token=" + Uri.encode(System.getProperty("token")));
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, callback)).setup();
		System.out.println("token: " + new GetTokenData(game).GetToken());
	}
}
