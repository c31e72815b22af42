/*
 * Builds an OK/Cancel alert that, on OK, opens the store details page for a given package through
 * a market URI. Cancel has no listener and only closes the dialog. The dialog is returned created
 * but not shown, so the caller must show it.
 */
package jp.co.garvonix.cooperation.fivetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * 連携で使うダイアログを作成するクラスです
 * 
 * 
 */
public class DialogCreater {

	/**
	 * アプリのストアページを開くかどうかを尋ねるダイアログを作成します
	 * 
	 * @param activity
	 *            アクティビティ
	 * @param packageName
	 *            ストアで開くアプリのパッケージ名
	 * @return ダイアログ
	 */
	public static Dialog createStoreDialog(final Activity activity, final String packageName) {
		return new AlertDialog.Builder(activity).setMessage(R.string.storeMessage)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("market://details?id=" + packageName);
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
						} catch (ActivityNotFoundException e) {
							System.out.println("store not found");
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}
}
