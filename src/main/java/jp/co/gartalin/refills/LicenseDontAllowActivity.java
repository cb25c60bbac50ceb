/*
 * Shows a dialog that cannot be cancelled, with a message chosen by the isAuOneMarket extra. The
 * positive button tries to open a market listing and then closes the screen, and the negative
 * button only closes it.
 */
package jp.co.gartalin.refills;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LicenseDontAllowActivity extends Activity {
	public boolean auOneMarket = false;

    @Override
    public final void onCreate(Bundle bdl) {
        super.onCreate(bdl);
        // When the Intent has no extras, getExtras gives null. The resulting exception is caught
        // here and the flag stays false.
        try {
        	Bundle bundle = getIntent().getExtras();
        	auOneMarket = bundle.getBoolean("isAuOneMarket");
        } catch(Exception e) {
        	auOneMarket = false;
        }
    }

	/**
	 * Because the dialog is built in onResume, a new one is shown each time the screen resumes.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(2131755939);
		builder.setMessage(auOneMarket ? 2131755938 : 2131755937);
		builder.setPositiveButton(2131755137, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				Intent intent;
				if (auOneMarket) {
					intent = new Intent(android.content.Intent.ACTION_VIEW,
							android.net.Uri.parse("auonemkt://details?id=YOUR_AU_MARKET_APP_ID"));
				} else {
					intent = new Intent(android.content.Intent.ACTION_VIEW,
							android.net.Uri.parse("http://market.android.com/details?id="+getPackageName()));
				}
				// finish runs whether or not the market screen could be opened.
				try {
					startActivity(intent);
				} catch (Exception e) {
					// マーケットを開けない場合は何もしない
				}
				finish();
			}
		});
		builder.setNegativeButton(2131755741, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				finish();
			}
		});
		builder.setCancelable(false); // ダイアログ外のタップやバックキーでは閉じない
		builder.show();
		
	}
}
