/*
 * Robolectric tests of the cooperation flow. A plain activity constructs FiveTalkApi, and
 * MainActivity is then launched with callback URLs shaped like those FiveTalk sends back. Results
 * are read from the preferences holding authState and userToken, from the intents queued on the
 * shadow activity, and from the latest dialog. Tests that need FiveTalk present call
 * installFiveTalk first, because each test starts with an empty package manager.
 */
package jp.co.garvonix.cooperation.fivetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 連携の各ジョブのテストです
 */
@RunWith(RobolectricTestRunner.class)
public class FiveTalkTest {
	/**
	 * The store URI expected when FiveTalk's package is missing; it matches what DialogCreater
	 * builds for that package.
	 */
	private static final String MARKET = "market://details?id=jp.co.garvonix.fivetalk";

	private SharedPreferences prefs() {
		// The same preferences file the assertions read authState and userToken from; mode 0 is
		// private.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.unity3d.player.UnityPlayer", 0);
	}

	// ファイブトークからのコールバックで MainActivity を起動します
	private MainActivity callback(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	// ファイブトークをインストール済みにします
	static void installFiveTalk() {
		ComponentName fiveTalk = new ComponentName("jp.co.garvonix.fivetalk", "jp.co.garvonix.fivetalk.AuthActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("fivetalk-auth");
		// The activity is registered before its filter is attached, so these calls keep this
		// order. The fivetalk-auth scheme filter is what lets the auth URL resolve.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(fiveTalk);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(fiveTalk, filter);
	}

	private Uri nextStarted(Activity activity) {
		// Takes the oldest intent the activity started and removes it from the queue, so each call
		// sees the next one. With nothing queued, getData fails on null.
		return shadowOf(activity).getNextStartedActivity().getData();
	}

	// FiveTalkApi の要求の URL を返します
	private Uri request() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		new FiveTalkApi(game);
		return nextStarted(game);
	}

	@Test
	public void callbackStoresTokenOrEmptyAndFinishes() {
		installFiveTalk();
		Uri uri = request();
		String success = uri.getQueryParameter("x-success");
		// 要求の state を持たないコールバックは受け付けません
		callback("pastelius-driver://x-callback-url/1.0/acceptTranslation?token=F");
		assertFalse(prefs().contains("userToken"));

		// x-success already ends in ?state=..., so the token is appended with & into the same
		// query.
		MainActivity activity = callback(success + "&token=T");
		assertEquals("T", prefs().getString("userToken", null));
		assertTrue(activity.isFinishing());
		// 使用済みの state も受け付けません
		callback(success + "&token=F");
		assertEquals("T", prefs().getString("userToken", null));

		uri = request();
		// Neither an error without cause nor a success without token changes the stored T.
		callback(uri.getQueryParameter("x-error"));
		callback(uri.getQueryParameter("x-success"));
		assertEquals("T", prefs().getString("userToken", null));

		// With a cause, the error on this request's state leaves an empty string stored rather
		// than removing the key.
		callback(uri.getQueryParameter("x-error") + "&cause=C");
		assertEquals("", prefs().getString("userToken", null));
	}

	@Test
	public void buttonStartsFiveTalkWithTypedSource() {
		installFiveTalk();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		((EditText) activity.findViewById(R.id.sourceName)).setText("game");
		activity.findViewById(R.id.button1).performClick();

		Uri uri = nextStarted(activity);
		assertEquals("fivetalk-auth://x-callback-url/auth", uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
		assertEquals("game", uri.getQueryParameter("x-source"));
		// The expected callbacks are rebuilt from the state the click saved, so the test does not
		// depend on how that state is generated.
		String state = "?state=" + prefs().getString("authState", null);
		assertEquals("pastelius-driver://x-callback-url/1.0/acceptTranslation" + state, uri.getQueryParameter("x-success"));
		assertEquals("pastelius-driver://x-callback-url/1.0/translationError" + state, uri.getQueryParameter("x-error"));
		assertEquals("-", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void buttonWithoutFiveTalkOffersStore() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.button1).performClick();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The OK listener is delivered as a message on the main looper, so the looper is idled
		// before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MARKET, nextStarted(activity).toString());
	}

	@Test
	public void fiveTalkApiStartsFiveTalkOrStore() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		new FiveTalkApi(game);
		assertEquals(MARKET, nextStarted(game).toString());

		installFiveTalk();
		// The store intent was already consumed at the check above, so the next intent from the
		// same activity is the auth request.
		new FiveTalkApi(game);
		Uri uri = nextStarted(game);
		assertEquals("fivetalk-auth", uri.getScheme());
		assertEquals("pastelius", uri.getQueryParameter("x-source"));
		String state = "?state=" + prefs().getString("authState", null);
		assertEquals("pastelius-driver://x-callback-url/1.0/acceptTranslation" + state, uri.getQueryParameter("x-success"));
		assertEquals("pastelius-driver://x-callback-url/1.0/translationError" + state, uri.getQueryParameter("x-error"));
		assertEquals("http://games.example/app/permission/", uri.getQueryParameter("x-view-url"));
	}

	@Test
	public void getTokenReadsStoredTokenOrEmpty() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// With no token stored, the read returns an empty string. commit writes synchronously, so
		// the next read sees T.
		assertEquals("", new GetTokenData(game).GetToken());
		prefs().edit().putString("userToken", "T").commit();
		assertEquals("T", new GetTokenData(game).GetToken());
	}
}
