/*
 * Shows the catalog list screen and, each time it resumes, asks every installed app whose activity
 * answers the catalog-append action to build its catalog when needed. onResume queries the package
 * manager for those activities and compares each package's installed version code with the one
 * remembered in default shared preferences. It also checks that the package's files directory
 * exists. When either test fails, it stores the new version code and launches that package's
 * RefillsCatalog activity in a new task, showing the instruction toast at most once per pass.
 */
package jp.co.gartalin.refills.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.List;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;

public class CatalogListActivity extends FragmentActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_catalog_list);

        // システムバーのインセット分のパディングを設定
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            android.view.View rootView = getWindow().getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            });
        }
    }

    @Override
    public final void onDestroy() {

        super.onDestroy();
        RefillsApplication.unbindDrawables(findViewById(R.id.RelativeLayout_CatalogList));
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted(CatalogListActivity.this);
    }

    @Override
    public final void onResume() {
        super.onResume();

        final PackageManager pm = getPackageManager();
        final Intent catalogIntent = new Intent("jp.co.gartalin.refills.Refills.ACTION_APPEND_CATALOG");
        // Starts false, so the instruction toast appears only before the first catalog launch of
        // this pass; it is set after each launch.
        boolean showInstructionToastOnce = false;

        final List<ResolveInfo> catalogAppList = pm.queryIntentActivities(catalogIntent, 0);

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CatalogListActivity.this);

        for (ResolveInfo info : catalogAppList) {
            try {
                // カタログからのアクティビティ起動
                String packageName;
                packageName = info.activityInfo.applicationInfo.packageName.toString();

                final String versionCodePreferenceKey = "VERSION_CODE_PREFERENCE_KEY_PREFIX" + packageName;
                final String path = "/data/data/" + packageName + "/files/";
                final int newVersionCode = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionCode;
                // Defaulting to the installed version makes a package with no stored value count
                // as unchanged, so for it only a missing files directory triggers a request;
                // stored 12 against installed 13 differ and trigger one.
                final int oldVersionCode = sharedPrefs.getInt(versionCodePreferenceKey, newVersionCode);

                if (!(new File(path).isDirectory()) ||newVersionCode != oldVersionCode) {

                    if (!showInstructionToastOnce) {
                        Toast.makeText(CatalogListActivity.this, getString(R.string.string_catalog_create_instruction), Toast.LENGTH_LONG).show();
                    }

                    // The version is saved before launching, so the next resume asks again for the
                    // same version only if the files directory is still missing.
                    final SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt(versionCodePreferenceKey, newVersionCode);
                    editor.commit();

                    // カタログ作成を要求
                    final Intent intent = new Intent();
                    final String activityName = packageName + ".RefillsCatalog";
                    intent.setClassName(packageName, activityName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    showInstructionToastOnce = true;
                }
            } catch(Exception e){
                // A failure for one package, such as NameNotFoundException when it was removed
                // after the query, is printed and the loop goes on to the next package.
                e.printStackTrace();
            }
        }
    }
}
