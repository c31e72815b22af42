/*
 * Reads the token that MainActivity.handleIntent stores under userToken in the preferences file
 * both classes share.
 */
package jp.co.garvonix.cooperation.fivetalk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存済みのファイブトークのトークンを取得するクラスです
 * 
 * 
 */
public class GetTokenData {
	// トークンを保存するキー
	private static final String FIVETALK_AUTH_TOKEN = "userToken";

	// アクティビティ
	private Activity activity;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 *            アクティビティ
	 */
	public GetTokenData(Activity activity) {
		this.activity = activity;
	}

	public String GetToken() {
		String token = "";
		SharedPreferences sp = activity.getSharedPreferences("com.unity3d.player.UnityPlayer", Context.MODE_PRIVATE);
		
		// A missing key gives "", and so does an error callback, because it stores an empty
		// string.
		if(sp.contains(FIVETALK_AUTH_TOKEN)) {	// sp に既にトークンが記録されている場合
			token = sp.getString(FIVETALK_AUTH_TOKEN, "");
		}
		
		return token;
	}

}
