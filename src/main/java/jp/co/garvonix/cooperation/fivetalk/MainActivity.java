/*
 * Starts the handoff from a button and also receives its callbacks. onClick reads the source name
 * from an EditText and creates a state, then builds the auth intent. It starts that intent or
 * shows a store dialog. A callback URL reaches handleIntent through onCreate or onNewIntent. If
 * its state equals the one saved by createAuthState, handleIntent stores the token, or an empty
 * string on error, and clears the state; it then commits and finishes. createAuthState is static
 * so FiveTalkApi uses the same key and preferences file.
 */
package jp.co.garvonix.cooperation.fivetalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

/**
 * ファイブトークへのスキーマを通したアプリケーション間連携を行ってみるメイン画面のクラスです
 * 
 * 
 */
public class MainActivity extends Activity {
	// ファイブトークアプリケーション間連携スキーマ
	private static final String FIVETALK_ATUH_SCHEME = "fivetalk-auth";
	// アクセストークンを保存するKey
	private static final String FIVETALK_AUTH_TOKEN = "userToken";
	// 連携要求ごとの state を保存するKey
	private static final String FIVETALK_AUTH_STATE = "authState";
	// ファイブトークから返ってくるパラメータのKey
	private static final String FIVETALK_AUTH_KEY_TOKEN = "token";
	private static final String FIVETALK_AUTH_KEY_CAUSE = "cause";
	private static final String FIVETALK_AUTH_KEY_STATE = "state";

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.button1).setOnClickListener(getClickListener());

		Intent intent = getIntent();
		handleIntent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Only ACTION_VIEW intents are treated as callbacks; a launch with any other action leaves
		// the screen open.
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri myUri = intent.getData();
			// 末尾のパス部分で呼び出し元を判別します。（accept or error）
			String myAccessType = myUri.getLastPathSegment();
			SharedPreferences sp = getSharedPreferences("com.unity3d.player.UnityPlayer", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			String myState = myUri.getQueryParameter(FIVETALK_AUTH_KEY_STATE);

			// A missing state, or one that differs from the stored value, is rejected. This
			// includes the case where an earlier callback already removed the stored state, so an
			// unrequested or repeated URL cannot change the token.
			if (null == myState || !myState.equals(sp.getString(FIVETALK_AUTH_STATE, null))) {
				// 連携を要求していない呼び出しは受け付けません
				System.out.println("GetToken : unknown state");
			} else if ("acceptTranslation".equals(myAccessType)) {
				String myAuthToken = myUri.getQueryParameter(FIVETALK_AUTH_KEY_TOKEN);

				// With no token parameter nothing is written and the state is kept, so a later
				// matching callback can still succeed.
				if (null != myAuthToken) {
					// SharedPreferencesにアクセストークンを保存します。
					if(sp.contains(FIVETALK_AUTH_TOKEN)) {
						System.out.println("GetToken : stored token exists");
					}
					// Any earlier token is overwritten; the check above only logs it.
					editor.putString(FIVETALK_AUTH_TOKEN, myAuthToken);
					// Removing the state makes each request's callback usable once.
					editor.remove(FIVETALK_AUTH_STATE);
					System.out.println("Success Token: received");
				}
			} else if ("translationError".equals(myAccessType)) {
				String myAuthError = myUri.getQueryParameter(FIVETALK_AUTH_KEY_CAUSE);

				if (null != myAuthError) {
					// An empty string is stored instead of removing the key, so GetTokenData
					// returns "".
					editor.putString(FIVETALK_AUTH_TOKEN, "");
					editor.remove(FIVETALK_AUTH_STATE);
					System.out.println("Get Error : " + myAuthError);
				}
			}
			// commit writes synchronously and runs on every branch, even when nothing was edited.
			editor.commit();
			// The activity finishes after any callback, whether it was accepted or not.
			finish();
		}
	}

	/**
	 * 連携ボタン用のクリックリスナーを返します
	 */
	private View.OnClickListener getClickListener() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent;

				switch (view.getId()) {
				case R.id.button1:

					String mySource = getString(R.string.sourceText);
					String myAppSource = ((EditText) findViewById(R.id.sourceName)).getText().toString();
					String myState = createAuthState(MainActivity.this);

					String mySuccess = mySource + "://x-callback-url/1.0/acceptTranslation?state=" + myState;
					String myFailed = mySource + "://x-callback-url/1.0/translationError?state=" + myState;

					intent = buildFivetalkAuthIntent(FIVETALK_ATUH_SCHEME, myAppSource, mySuccess, myFailed);

					List<ResolveInfo> mInfos = getPackageManager().queryIntentActivities(intent, 0);
					if (mInfos != null && mInfos.size() > 0) {
						final TextView myOutputToken = findViewById(R.id.textView2);
						// The token display is reset to "-" before the handoff starts.
						myOutputToken.setText("-");
						startActivity(intent);
					} else {
						Dialog dialog = DialogCreater.createStoreDialog(MainActivity.this, "jp.co.garvonix.fivetalk");
						dialog.show();
					}
					break;
				}
			}

		};
	}

	/**
	 * 連携要求ごとの state を作成して保存します。コールバックはこの state を持つときだけ受け付けます
	 */
	static String createAuthState(Context context) {
		// A random UUID gives every request a distinct state; it is committed before returning so
		// it is stored before the intent leaves.
		String myState = UUID.randomUUID().toString();
		context.getSharedPreferences("com.unity3d.player.UnityPlayer", Context.MODE_PRIVATE).edit().putString(FIVETALK_AUTH_STATE, myState).commit();
		return myState;
	}

	private Intent buildFivetalkAuthIntent(String fivetalkAuthScheme, String source, String successUrl, String errorUrl) {
		Uri myUri = new Uri.Builder()
		// ファイブトークはx-callback-urlに対応したプロトコルの実装となっているので固定
				.scheme(fivetalkAuthScheme).authority("x-callback-url").appendPath("auth")
				// x-source : 識別子 - String
				.appendQueryParameter("x-source", source)
				// x-success : 成功時に返ってくる URL（「fivescheme://x-callback-url/1.0/acceptTranslation」と同じ構成）
				.appendQueryParameter("x-success", successUrl)
				// x-error : 失敗時に返ってくる URL（「fivescheme://x-callback-url/1.0/translationError」と同じ構成）
				.appendQueryParameter("x-error", errorUrl).build();
		return new Intent(Intent.ACTION_VIEW, myUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
