/*
 * Starts an x-callback-url auth handoff to another app from a host Activity. The constructor
 * stores the activity and at once calls GetToken, which gets a fresh state from
 * MainActivity.createAuthState and puts it in success and error callback URLs on the caller's own
 * scheme. It then builds an ACTION_VIEW intent with buildFivetalkAuthIntent. If the package
 * manager resolves a handler the intent is started; otherwise a store page is opened. The
 * callbacks return to MainActivity.handleIntent, which accepts them only when their state matches.
 */
package jp.co.garvonix.cooperation.fivetalk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * ファイブトークへのスキーマを通したアプリケーション間連携を担うクラスです
 * 
 * 
 */
public class FiveTalkApi {
	// ファイブトークアプリケーション間連携スキーマ
	private static final String FIVETALK_ATUH_SCHEME = "fivetalk-auth";
	// ユーザーに対してアプリケーション連携で遷移するページのURL
	private static final String SHOW_URL = "http://games.example/app/permission/";
	// 呼び出し元となるアプリケーションの基本情報
	// @要設定
	private static final String APPLICATION_SOURCE = "pastelius";
	// アクティビティ
	private Activity activity;

	/**
	 * コンストラクタです
	 * 
	 * @param activity
	 *            アクティビティ
	 */
	public FiveTalkApi(Activity activity) {
		this.activity = activity;
		// Creating an instance launches the handoff at once, so each new object sends one request
		// with a new state.
		this.GetToken();
	}

	/**
	 * ファイブトークとの連携を開始します。ファイブトークが無ければストアを開きます
	 */
	public void GetToken() {
		// アプリ毎のschemeの定義は引数かstringsのどちらでも可
		// @要設定
		String myScheme = "pastelius-driver";
		String myAppSource = APPLICATION_SOURCE;
		// This must run before the intent is sent, because it commits the state that handleIntent
		// compares against; a later call replaces it, so only the newest request's callback is
		// accepted.
		String myState = MainActivity.createAuthState(activity);
		// With state "abc" this gives the scheme plus
		// "://x-callback-url/1.0/acceptTranslation?state=abc"; the last path segment is what
		// handleIntent branches on.
		String mySuccess = myScheme + "://x-callback-url/1.0/acceptTranslation?state=" + myState;
		String myFailed = myScheme + "://x-callback-url/1.0/translationError?state=" + myState;

		// 連携用Intentの組み立て
		Intent myIntent = buildFivetalkAuthIntent(FIVETALK_ATUH_SCHEME, myAppSource, mySuccess, myFailed);

		// 実際に起動できるかどうかのチェック（起動できなければapplication間連携ができない）
		List<ResolveInfo> mInfos = activity.getPackageManager().queryIntentActivities(myIntent, 0);
		// Resolving first keeps startActivity from failing when no app handles the auth scheme.
		if (mInfos != null && mInfos.size() > 0) {
			// アプリ間連携の起動
			activity.startActivity(myIntent);
		} else {
			System.out.println("start Activity");
			// @要設定
			Uri uri = Uri.parse("market://details?id=jp.co.garvonix.fivetalk");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				// A device with no store app only logs the failure, so the request ends silently.
				activity.startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				System.out.println("store not found");
			}
		}
	}

	// アプリケーション間連携スキーマの作成ヘルパー
	private Intent buildFivetalkAuthIntent(String fivetalkAuthScheme, String source, String successUrl, String errorUrl) {
		// Unlike the copy in MainActivity, this one also adds x-view-url.
		Uri myUri = new Uri.Builder()
		// ファイブトークはx-callback-urlに対応したプロトコルの実装となっているので固定
				.scheme(fivetalkAuthScheme).authority("x-callback-url").appendPath("auth")
				// x-source : 識別子 - String
				.appendQueryParameter("x-source", source)
				// x-success : 成功時に返ってくる URL（「fivescheme://x-callback-url/1.0/acceptTranslation」と同じ構成）
				.appendQueryParameter("x-success", successUrl)
				// x-error : 失敗時に返ってくる URL（「fivescheme://x-callback-url/1.0/translationError」と同じ構成）
				.appendQueryParameter("x-error", errorUrl)
				// x-view-url : FiveTalkチャットと同一のWebViewを使用して、URLにアクセスさせるための指定
				.appendQueryParameter("x-view-url", SHOW_URL).build();
		return new Intent(Intent.ACTION_VIEW, myUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

}
