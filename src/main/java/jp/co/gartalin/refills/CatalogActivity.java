/*
 * Lists the catalogs known to AppSettings with the current one labelled, after first letting
 * installed catalog packages run their own setup screen. Each resume queries activities for a
 * catalog action. A package whose files folder is missing, or whose version code differs from the
 * one saved in default preferences, has its version saved and its RefillsCatalog activity started,
 * and the list is built only when no such activity was started in that pass. A RESULT_OK for
 * request code 0 stores the chosen package and key, refreshes widgets through WidgetUpdateService,
 * notifies the application and closes the screen. onDestroy strips drawables from the view tree.
 */
package jp.co.gartalin.refills;

import app.ui.CalendarActivity;
import app.ui.CatalogCloseListener;
import app.ui.CatalogItemClickListener;
import app.ui.CatalogMarketClickListener;
import app.ui.WidgetUpdateService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * カタログ選択画面を表示します。
 */
public class CatalogActivity extends Activity {

    /** 選択肢の１項目を表す内部クラス */
    public final class CatalogItem {
        /**
         * Used as the icon only when imagePath is null.
         */
        public int iconResId;
        /**
         * Path of a thumbnail file; when set it takes precedence over iconResId and is decoded
         * through the application's drawable cache.
         */
        public String imagePath;
        public String name;
        /**
         * Shown instead of name only under the Japanese locale and only when non-empty.
         */
        public String japaneseName;
        /**
         * True for the catalog whose key equals store.getCatalogKey(), which adds the "current"
         * label.
         */
        public boolean current;
    }

    /** 選択肢の表示を提供するアダプター */
    public final class CatalogAdapter extends ArrayAdapter<CatalogItem> {
        /**
         * The same list handed to the superclass; getView reads it directly by position.
         */
        public final ArrayList<CatalogItem> items;
        public final LayoutInflater inflater;
        public boolean japaneseLocale = false;

        public CatalogAdapter(CatalogActivity context, ArrayList<CatalogItem> catalogItems) {
            super(context, R.layout.catalog_item, catalogItems);
            this.items = catalogItems;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Requires an exact match with Locale.JAPAN: ja_JP turns this on, while a plain "ja"
            // locale or ja_JP with a variant does not.
            if (Locale.JAPAN.equals(Locale.getDefault())) {
                this.japaneseLocale = true;
            }
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View catalogItemView = convertView;

            // Reuses a recycled row when one is given; otherwise inflates catalog_item.
            if (null == catalogItemView) {
                catalogItemView = this.inflater.inflate(R.layout.catalog_item, null);
            }

            CatalogItem item = this.items.get(position);

            if (null != item) {
                TextView nameText = (TextView)catalogItemView.findViewById(R.id.catalogName);
                // Falls back to name when the Japanese name is null or empty, and always does so
                // outside the Japanese locale.
                if ((this.japaneseLocale)
                        && (null != item.japaneseName)
                        && (!"".equals(item.japaneseName))) {
                    nameText.setText(item.japaneseName);
                } else {
                    nameText.setText(item.name);
                }
                nameText.setTypeface(CatalogActivity.this.primaryFont);
                TextView currentText = (TextView)catalogItemView.findViewById(R.id.currentLabel);
                // Rows that are not current get an empty string, so a label left on a recycled row
                // does not carry over.
                currentText.setText(item.current ? getContext().getString(R.string.current) : "");
                currentText.setTypeface(CatalogActivity.this.labelFont);
                ImageView iconImage = (ImageView)catalogItemView.findViewById(R.id.icon);
                // Clears any drawable left from a recycled row before the new icon is set.
                iconImage.setImageDrawable(null);
                String iconPath = item.imagePath;
                if (null == iconPath) {
                    iconImage.setImageResource(item.iconResId);
                } else {
                    RefillsApplication application = (RefillsApplication) CatalogActivity.this.getApplication();
                    // On a cache miss the file is decoded and stored, so later rows and later
                    // visits reuse it; if decoding fails, createFromPath yields null, which is
                    // stored and leaves the icon empty.
                    Drawable iconDrawable = application.getCachedDrawable(iconPath);
                    if (null == iconDrawable) {
                        iconDrawable = Drawable.createFromPath(iconPath);
                        application.putCachedDrawable(iconPath, iconDrawable);
                    }
                    iconImage.setImageDrawable(iconDrawable);
                }
            }

            return catalogItemView;
        }

    }

    /**
     * Walks the tree depth-first and drops image and background drawables from every view, so a
     * destroyed screen stops referencing its bitmaps; a null view is ignored.
     */
    public static void clearViews(View argView) {
        if (null == argView) {
            // view無し
        } else {
            // ImageButton is tested first because it is a subclass of ImageView; both branches
            // clear the image the same way.
            if (argView instanceof ImageButton) {
                ((ImageButton) argView).setImageDrawable(null);
            } else if (argView instanceof ImageView) {
                ((ImageView) argView).setImageDrawable(null);
            }

            argView.setBackgroundDrawable(null);

            if (argView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) argView;
                int count = vg.getChildCount();
                for (int index = 0; index < count; index++) {
                    View child = vg.getChildAt(index);
                    clearViews(child);
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Fetched here because onResume assigns store only when it builds the list, and
        // onActivityResult is delivered before onResume.
        this.store = AppSettings.getInstance(CatalogActivity.this);
        // The key before any change; it is written back on RESULT_CANCELED.
        int oldKey = this.store.getCatalogKey();
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Without the extra the current key is used, so OK then re-selects the
                        // current catalog.
                        int key = intent.getIntExtra("intent_key_preview_id", this.store.getCatalogKey());
                        AppSettings.CatalogInfo catalogEntry = this.store.getCatalogs().get(key);
                        // Package and key are both persisted before the widgets and the
                        // application are notified, so those see the new catalog.
                        this.store.setCatalogPackage(catalogEntry.packageName);
                        this.store.setCatalogKey(key);
                        // widgetの更新処理
                        Intent refillsWidgetIntent = new Intent(CatalogActivity.this, WidgetUpdateService.class);
                        refillsWidgetIntent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
                        startService(refillsWidgetIntent);

                        // Only the OK path closes this screen; a cancel leaves the list open.
                        RefillsApplication.notifyCatalogChanged(getApplicationContext());

                        // 画面を終了
                        finish();
                        break;
                    case Activity.RESULT_CANCELED:
                        this.store.setCatalogKey(oldKey);
                        break;
                }
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, since window features are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.catalog_screen);

        RefillsApplication app = (RefillsApplication) getApplication();
        // Live CalendarActivity instances are told to prepare a refresh; a null list and
        // activities already finishing are skipped.
        ArrayList<Activity> activities = app.activities;
        if (null == activities) {
            // nop
        } else {
            for (Activity activity : activities) {
                if (activity.isFinishing()) {
                    // nop
                } else {
                    if (activity instanceof CalendarActivity) {
                        ((CalendarActivity) activity).onPrepareRefresh();
                    }
                }
            }
        }

        // Start at the top of the list; onResume applies this through setSelectionFromTop.
        this.scrollPosition = 0;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The root view is still reachable through findViewById after super.onDestroy.
        clearViews(findViewById(R.id.catalog_root));
    }

    @Override
    public final void onResume() {
        super.onResume();

        // カタログ用APKの確認
        PackageManager pm = getPackageManager();
        Intent catalogIntent = new Intent("jp.co.gartalin.refills.Refills.ACTION_APPEND_CATALOG");
        // Each activity that answers the catalog action counts as one catalog package; an empty
        // result means the list is built straight away.
        List<ResolveInfo> catalogApks = pm.queryIntentActivities(catalogIntent, 0);

        // Stays true until a catalog activity has been started; it gates both the toast and
        // building the list.
        boolean first = true;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // 各apkですでに処理が行われたかをシステムフォルダから確認する。  
        for (ResolveInfo catalogApk : catalogApks) {
            try {
                // カタログ用APKのパッケージ名取得
                String packageName = catalogApk.activityInfo.applicationInfo.packageName.toString();

                // フォルダから
                String fileName = "/data/data/" + packageName + "/files/";

                // ＋バージョンから確認
                PackageManager pkgMng  = pm ;
                PackageInfo packageInfo = pkgMng.getPackageInfo(packageName, PackageManager.GET_META_DATA);

                // The default is the installed version code, so a package never recorded counts as
                // unchanged and only its folder decides; for example, installed version 5 with no
                // saved value reads back 5, and the package is skipped if its files folder exists.
                int prefCode = pref.getInt("VERSION_CODE_PREFERENCE_KEY_PREFIX" + packageName, packageInfo.versionCode);

                //フォルダの存在＋バージョンが違ったら？  
                java.io.File fileOrDirectory = new java.io.File(fileName);  
                // Skipped only when the folder exists and the version matches; an update to
                // version 6 after 5 was saved, or a missing folder, leads to a launch.
                if (fileOrDirectory.isDirectory() && packageInfo.versionCode == prefCode) {
                    //処理済みなので何もしない  
                    continue ;  
                }

                // The toast is shown only before the first launch in a pass, not once per package.
                if (first) {
                    String message = getString(R.string.confirm_catalog);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                // ここへ来るのは処理未完了から
                // バージョンコードを保存
                SharedPreferences.Editor editor = pref.edit();
                // The version is saved before launching, so the next resume skips this package as
                // long as its folder then exists.
                editor.putInt("VERSION_CODE_PREFERENCE_KEY_PREFIX" + packageName, packageInfo.versionCode);
                editor.commit();

                // カタログ用APKの画面を起動する。
                Intent intent = new Intent();
                intent.setClassName(packageName, packageName + ".RefillsCatalog");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                first = false;

            } catch (Exception e) {
                // A failed lookup or launch is logged and the loop moves to the next package;
                // first is cleared only after startActivity returns.
                e.printStackTrace();
            }
        }

        // The list is filled only in a pass that started no catalog activity; otherwise the views
        // stay unpopulated until a later resume in which every package is skipped.
        if (first) {
            this.store = AppSettings.getInstance(CatalogActivity.this);

            this.primaryFont = this.store.getPrimaryTypeface();
            this.labelFont = this.store.getSecondaryTypeface();

            this.titleView = (TextView)findViewById(R.id.title_text);
            this.primaryButton = (Button)findViewById(R.id.cancel_button);
            this.secondaryButton = (Button)findViewById(R.id.confirm_button);
            this.footerButton = (Button) findViewById(R.id.footerButton);
            this.titleView.setTypeface(this.primaryFont);
            this.primaryButton.setTypeface(this.primaryFont);
            this.secondaryButton.setTypeface(this.primaryFont);
            this.footerButton.setTypeface(this.primaryFont);

            this.titleView.setText(R.string.select_catalog);
            this.primaryButton.setText(R.string.close);
            this.primaryButton.setOnClickListener(new CatalogCloseListener(this));
            // INVISIBLE hides the confirm button while keeping its space in the layout.
            this.secondaryButton.setVisibility(View.INVISIBLE);

            this.footerButton.setOnClickListener(new CatalogMarketClickListener(this));

            this.listView = (ListView)findViewById(R.id.catalog_list);

            HashMap<Integer, AppSettings.CatalogInfo> catalogs = this.store.getCatalogs();
            ArrayList<CatalogItem> catalogItems = new ArrayList<CatalogItem>();

            // TreeSetへすると（自動で重複削除＋）Ascでソートしてくれる。
            TreeSet<Integer> sortKeys = new TreeSet<Integer>(catalogs.keySet());
            int count = 0;
            // TreeSet orders the keys ascending, so catalogs appear by numeric key, for example 1,
            // 3, 10, rather than in HashMap order.
            for (Integer index : sortKeys) {
                int key = index.intValue();
                int key2 = this.store.getCatalogKey();
                // Each item is marked current when its key equals the stored catalog key.
                boolean current = (key2 == key) ? true : false;
                AppSettings.CatalogInfo entry = catalogs.get(index);
                int entryResId = entry.previewResId;

                CatalogItem catalogItem = new CatalogItem();
                catalogItem.iconResId = entryResId;
                catalogItem.imagePath = entry.thumbnailImagePath;
                catalogItem.name = entry.catalogName;
                catalogItem.japaneseName = entry.catalogNameJa;
                catalogItem.current = current;

                catalogItems.add(catalogItem);

                count++;
            }

            CatalogAdapter listAdapter = new CatalogAdapter(this, catalogItems);
            this.listView.setAdapter(listAdapter);
            // Scrolls to scrollPosition, which onCreate sets to 0.
            this.listView.setSelectionFromTop(this.scrollPosition, 0);

            this.listView.setOnItemClickListener(new CatalogItemClickListener(this));
        }
    }

    /** リスト */
    public ListView listView = null;
    /** リストの表示開始位置 */
    public int scrollPosition = 0;
    /** タイトルテキスト */
    public TextView titleView = null;
    /** 閉じるボタン */
    public Button primaryButton = null;
    /** OKボタン（ここでは使わない）*/
    public Button secondaryButton = null;

    /** 一般テキスト用フォント */
    public Typeface primaryFont = null;
    /** リスト項目ラベル用フォント */
    public Typeface labelFont = null;
    /**
     * Bottom button whose clicks go to CatalogMarketClickListener.
     */
    public Button footerButton = null;

    /**
     * Settings instance, assigned in onActivityResult and in onResume when the list is built.
     */
    public AppSettings store = null;

}
