/*
 * Shows an About screen. It applies the app's primary typeface from AppSettings to the text views,
 * turns web URLs in the address line into links, and fills in the installed version name read from
 * the PackageManager. One shared CloseClickListener finishes the activity when the title bar, OK
 * label or most of the text and image views are tapped. The address view, which holds the links,
 * gets no close listener. Each onStart reports the activity to RefillsApplication.
 */
package jp.co.gartalin.refills;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 「Refillsについて」画面
 */
public class AboutActivity extends Activity {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);

        final View aboutWindowTitleView = findViewById(R.id.about_title_bar);

        final TextView aboutAppInfoTitleTextView = (TextView) findViewById(R.id.about_info_title);
        final TextView packageNameTextView = (TextView) findViewById(R.id.refills_tm);
        final TextView programAuthorTextView = (TextView) findViewById(R.id.programmed_by);
        final TextView currenttVersionTextView = (TextView) findViewById(R.id.current_version);
        final ImageView releaseNotesImageView = (ImageView) findViewById(R.id.release_notes);
        final TextView licenseTextView = (TextView) findViewById(R.id.license);
        final TextView programmedAddressTextView = (TextView) findViewById(R.id.programmed_address);
        final TextView okTextView = (TextView) findViewById(R.id.action_ok);
        // 本文用とタイトル用でフォントを合わせる。
        final Typeface primaryTypeface = AppSettings.getInstance(this).getPrimaryTypeface();
        packageNameTextView.setTypeface(primaryTypeface);
        programAuthorTextView.setTypeface(primaryTypeface);
        currenttVersionTextView.setTypeface(primaryTypeface);
        licenseTextView.setTypeface(primaryTypeface);
        programmedAddressTextView.setTypeface(primaryTypeface);
        aboutAppInfoTitleTextView.setTypeface(primaryTypeface);
        okTextView.setTypeface(primaryTypeface);

        // Only web URLs are linked; other text in the address line stays plain.
        Linkify.addLinks(programmedAddressTextView, Linkify.WEB_URLS);

        String versionNumber = "";
        try {
            final String packageName = getPackageName();
            // パッケージ名からバージョン名を取得する
            versionNumber = getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
        }
        // If the package lookup throws, the empty catch leaves versionNumber at its initial value
        // and the screen still opens.
        currenttVersionTextView.setText(getString(R.string.current_version, versionNumber));

        // One listener instance serves every closable view, so adding a view to close the screen
        // means one more setOnClickListener call here.
        final CloseClickListener closeClickListener = new CloseClickListener();
        aboutWindowTitleView.setOnClickListener(closeClickListener);
        packageNameTextView.setOnClickListener(closeClickListener);
        programAuthorTextView.setOnClickListener(closeClickListener);
        currenttVersionTextView.setOnClickListener(closeClickListener);
        licenseTextView.setOnClickListener(closeClickListener);
        releaseNotesImageView.setOnClickListener(closeClickListener);
        aboutAppInfoTitleTextView.setOnClickListener(closeClickListener);
        okTextView.setOnClickListener(closeClickListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // The cast assumes the app's Application class is RefillsApplication; any other class
        // would throw ClassCastException here.
        final RefillsApplication refillsApplication = (RefillsApplication) getApplication();
        // Reported on each start, like every other screen's onStart.
        refillsApplication.notifyActivityStarted(this);
    }

    /**
     * クローズ用タップイベントリスナ
     */
    public final class CloseClickListener implements View.OnClickListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(final View view) {
            // Every case, including default, calls finish, so any view carrying this listener
            // closes the screen; the case grouping does not change the outcome.
            switch (view.getId()) {
            case R.id.license:
            case R.id.current_version:
            case R.id.release_notes:
                AboutActivity.this.finish();
                break;
            case R.id.refills_tm:
            case R.id.about_info_title:
            case R.id.programmed_by:
                AboutActivity.this.finish();
                break;
            default:
                AboutActivity.this.finish();
            }
        }
    }
}
