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
 * 起動例です。Android の代わりに Robolectric の上で、-Durl= のコールバックで MainActivity を起動し、
 * Unity のゲームの代わりに GetTokenData と FiveTalkApi を呼んで結果を表示します
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url")));
		Robolectric.buildActivity(MainActivity.class, callback).setup();

		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		System.out.println("token: " + new GetTokenData(game).GetToken());
		new FiveTalkApi(game);
		System.out.println("started: " + shadowOf(game).getNextStartedActivity().getData());
	}
}
