package fenvevik.p_mobile;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a message in a dialog with an Ok button, as MainMenu.showMessage does.
 */
class MessageBox {

	static void show(String msg, Activity activity) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
		dlgAlert.setMessage(msg);
		dlgAlert.setTitle("P-systems Mobile");
		dlgAlert.setCancelable(true);
		dlgAlert.setPositiveButton("Ok", null);
		dlgAlert.create().show();
	}
}
