/*
 * Lists the catalogs the user can pick from, keeps a catalog registry in a private preferences
 * file, and handles choosing one. refreshCatalogs rewrites the numeric keys of that file with
 * preset indices and installed third-party catalog packages. It then reads them back through
 * AppSettings, marks the selected entry and hands the list to CatalogAdapter. Tapping a row opens
 * CatalogPreviewActivity with request code 1; a confirmed result saves the choice, starts the
 * widget update service and finishes the host. Third-party rows get their name and thumbnail from
 * ThumbnailLoader tasks, which use view tags to drop results meant for recycled rows.
 */
package jp.co.gartalin.refills.setting;

import app.ui.WidgetUpdateService;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.AppSettings.PresetCatalog;

public class CatalogListFragment extends androidx.fragment.app.Fragment {

    /**
     * Host hook checked in onAttach; it declares no methods.
     */
    public interface HostCallbacks {
    }

    /**
     * Settings singleton set in onCreate. It is also the lock around edits to the catalog
     * preferences file, so refreshCatalogs and onActivityResult rely on onCreate having run first.
     */
    public AppSettings prefs = null;

    public Typeface typeface = null;

    /**
     * Kept across view recreation: onCreateView inflates it only while it is still null.
     */
    public RelativeLayout rootView = null;
    public TextView titleView = null;
    public Button backButton = null;
    public Button marketButton = null;
    public ListView catalogList = null;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // ホストアクティビティのコールバック確認
        listener = null;
        // A host that does not implement HostCallbacks gets an empty implementation, so listener
        // is not null once the fragment is attached.
        if (activity instanceof HostCallbacks) {
            listener = (HostCallbacks) activity;
        } else {
            listener = new HostCallbacks() {};
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定値の取得
        prefs = AppSettings.getInstance(getActivity().getApplicationContext());

        // 各種設定
        typeface = prefs.getPrimaryTypeface();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // When the root is reused, a second onCreateView returns the same view tree with its views
        // looked up and listeners set again.
        if (rootView == null) {
            rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_catalog_list, container, false);
        }

        titleView = (TextView) rootView.findViewById(R.id.TextView_Title);
        backButton = (Button) rootView.findViewById(R.id.Button_Back);
        marketButton = (Button) rootView.findViewById(R.id.Button_Market);
        catalogList = (ListView) rootView.findViewById(R.id.ListView_Catalogs);

        // 使用していない判定ボタンの無効化
        rootView.findViewById(R.id.Button_GoIn).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.Button_GoOut).setVisibility(View.INVISIBLE);

        // マーケットボタンを中央に配置するためレイアウトパラメータを修正
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is the value RelativeLayout uses for TRUE in addRule, so the market button is
        // centered in the parent; the new params replace any rules the layout file gave it.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        marketButton.setLayoutParams(lp);

        titleView.setTypeface(typeface);
        titleView.setText(R.string.title_catalogs);

        backButton.setTypeface(typeface);
        backButton.setText(R.string.string_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                // アクティビティの終了
                getActivity().finish();
            }
        });

        marketButton.setVisibility(View.VISIBLE);
        marketButton.setTypeface(typeface);
        marketButton.setText(R.string.string_market);
        marketButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View arg0) {

                // マーケットの起動
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=jp.co.gartalin.refills.catalog"));
                try {
                    // Request code 2 makes onActivityResult refresh the list on return, picking up
                    // catalogs installed from the store; if no app handles the market URI, the
                    // exception is printed and nothing else happens.
                    startActivityForResult(intent, 2);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        catalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public final void onItemClick(AdapterView<?> listview, View view, int position, long id) {

			    final Object itemObject = listview.getItemAtPosition(position);
			    // Only CatalogEntry rows open a preview. The id and package are passed under the
			    // same extra keys the preview sends back on confirmation, which onActivityResult
			    // reads under request code 1.
			    if (itemObject instanceof CatalogEntry) {
                    final CatalogEntry item = (CatalogEntry)itemObject;
					Intent intent = new Intent(getActivity(), CatalogPreviewActivity.class);
					intent.putExtra("intent_key_preview_id", item.catalogId);
					intent.putExtra("intent_key_preview_catalog_package_name", item.catalogPackageName);
					startActivityForResult(intent, 1);

					// 前画面が必要なので finish を呼び出さない
				}
			}
		});

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is first filled here, once the host activity exists, because refreshCatalogs
        // calls getActivity() throughout.
        refreshCatalogs();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 1 is the preview opened from a row; only RESULT_OK saves, so a cancel leaves the
        // current selection unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {

                // ##############################
                // 確認画面で選択されたカタログを保存します。

                final int catalogId = data.getIntExtra("intent_key_preview_id", 0);
                // The id falls back to 0 if its extra is absent.
                final String packageName = data.getStringExtra("intent_key_preview_catalog_package_name");

                // Locked on prefs like refreshCatalogs, so the selection keys are not written
                // while that method rebuilds the same file. commit writes synchronously, so the
                // stored choice is in place before the widget service is started.
                synchronized (prefs) {
                    final SharedPreferences sharedPrefs = getActivity().getApplicationContext().getSharedPreferences("preferences_refills_catalogs.pref", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt( "preferences_key_selected_catalog_id", catalogId);
                    editor.putString("preferences_key_selected_catalog_package_name", packageName);
                    editor.commit();
                }

                // ##############################
                // ウィジェットの更新
                final Intent widgetUpdateReceiver = new Intent(getActivity(), WidgetUpdateService.class);
                widgetUpdateReceiver.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
                getActivity().startService(widgetUpdateReceiver);

                // ##############################
                // カタログ変更の通知

                RefillsApplication.notifyCatalogChanged(getActivity().getApplicationContext());
                getActivity().finish();
            }

        } else if (requestCode == 2) {
            // Back from the store: new installs may have added catalog packages.
            refreshCatalogs();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
	public final void onDestroyView() {
		super.onDestroyView();
        RefillsApplication.unbindDrawables(rootView);
        // The adapter is dropped so the list no longer holds the entries and their rows after the
        // view is torn down.
        catalogList.setAdapter(null);
	}

    /**
     * カタログ一覧の表示更新
     */
    public final void refreshCatalogs() {

        // ##############################
        // ダウンロード済みカタログの更新情報を取得

        synchronized (prefs) {
            // The same file onActivityResult writes: numeric keys hold the catalog registry, while
            // the two selection keys sit beside them under non-numeric names.
            final SharedPreferences sharedPrefs = getActivity().getApplicationContext().getSharedPreferences("preferences_refills_catalogs.pref", Context.MODE_PRIVATE);

            // 既存エントリ値のクリーン
            final SharedPreferences.Editor editorForReset = sharedPrefs.edit();

            // カタログ情報の初期化
            for (String key : sharedPrefs.getAll().keySet()) {
                try {
                    // Only keys that parse as integers are removed; non-numeric keys such as the
                    // selection keys throw here, the exception is printed, and they are kept.
                    Integer.parseInt(key);
                    editorForReset.remove(key);
                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                }
            }

            // プリセットカタログの登録
            // ※自パッケージ
            for (int i = 0; i < AppSettings.presetCatalogs.length; i++) {

                // プリセットカタログのタブ登録
                editorForReset.putString(String.valueOf(i), getActivity().getApplicationContext().getPackageName());
            }

            // サードパーティカタログの登録

            final PackageManager pm = getActivity().getApplicationContext().getPackageManager();

            // Third-party catalogs are the apps whose activities answer the same append-catalog
            // action CatalogListActivity uses to ask them to build their catalogs.
            final List<ResolveInfo> catalogAppList =
                    pm.queryIntentActivities(new Intent("jp.co.gartalin.refills.Refills.ACTION_APPEND_CATALOG"), 0);
            final ArrayList<String> appCatalogList = new ArrayList<String>(catalogAppList.size());

            for (ResolveInfo info : catalogAppList) {

                final String packageName = info.activityInfo.applicationInfo.packageName;

                try {
                    // バージョンコードが10以上である事の確認
                    final int versionCode = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionCode;

                    final int minimumVersionCode = 10;
                    // Packages below version code 10 are left out; with installed versions 9 and
                    // 15, only the version-15 package is listed.
                    if (minimumVersionCode <= versionCode) {
                        appCatalogList.add(packageName);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // リストに追加
            // 100 からはじまるiをインデックスとして利用する
            int i = 100;
            for (String appCatalog : appCatalogList) {
                editorForReset.putString(String.valueOf(i++), appCatalog);
            }

            // One synchronous commit applies the removals and the new keys before the registry is
            // read back below.
            editorForReset.commit();
        }

        // ##############################
        // プリファレンスの値から選択済みのカタログ情報を取得

        final Context context = getActivity().getApplicationContext();
        final int selectedCatalogId = prefs.getSelectedCatalogId(context);
        final String selectedCatalogPackageName = prefs.getSelectedCatalogPackage(context);

        // ##############################
        // 表示用のカタログリストを生成

        final ArrayList<CatalogEntry> viewCatalogList = new ArrayList<CatalogEntry>();
        final TreeMap<Integer, String> savedCatalogMap = prefs.getSavedCatalogs(getActivity().getApplicationContext());

        // TreeSetを使って順序を正しくする
        final Set<Integer> savedCatalogKeys = new TreeSet<Integer>(savedCatalogMap.keySet());
        for (int catalogId : savedCatalogKeys) {

            final String catalogPackageName = savedCatalogMap.get(catalogId);
            boolean selected = false;

            // プリセットカタログと外部カタログの判別
            if (AppSettings.isValidPresetIndex(catalogId)) {
                selected = (catalogId == selectedCatalogId);
            } else {
                selected = catalogPackageName.equals(selectedCatalogPackageName);
            }

            final CatalogEntry entry = new CatalogEntry();
            entry.catalogId = catalogId;
            entry.catalogPackageName = catalogPackageName;
            entry.selected = selected;

            viewCatalogList.add(entry);
        }

        // ##############################
        // アダプタへ値をセット

        final CatalogAdapter adapter = new CatalogAdapter(getActivity(), viewCatalogList);
        // Each refresh builds a new adapter rather than updating the old one.
        catalogList.setAdapter(adapter);
	}

    /**
     * カタログリストサムネイル取得アシンクタスク
     */
    public final class ThumbnailLoader extends AsyncTask<Void, String, Drawable> {

        /**
         * Weak references let a row view be collected while its task still runs; each callback
         * checks for a cleared reference before touching a view.
         */
        public WeakReference<TextView> nameViewRef = null;
        public WeakReference<ImageView> iconViewRef = null;

        /**
         * Compared against the views' tags to tell whether a row still shows this package.
         */
        public final String packageName;

        /**
         * Taken in the constructor on the UI thread, so doInBackground does not call
         * getActivity().
         */
        private final Context appContext;

        /**
         * カタログリストサムネイル取得アシンクタスクのコンストラクタ
         * @param catalogId カタログ ID
         * @param catalogPackageName カタログのパッケージ名
         * @param nameView カタログ名ビュー
         * @param iconView アイコンビュー
         */
        public ThumbnailLoader(int catalogId, String catalogPackageName,
                               TextView nameView, ImageView iconView) {
            packageName = catalogPackageName;
            appContext = getActivity().getApplicationContext();

            nameViewRef = new WeakReference<TextView>(nameView);
            iconViewRef = new WeakReference<ImageView>(iconView);
        }

        @Override
		public final Drawable doInBackground(Void... params) {
			Drawable ret = null;

			// スレッドID
			Thread.currentThread().getId();

            try {
                // パッケージ内のリソースオジェクトを取得
                final Context otherContext = appContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                final Resources otherResources = otherContext.getResources();

                // カタログ名を取得

                String catalogName = null;

                try {

                    // getIdentifier returns 0 when the package has no catalog_name string, and
                    // getString(0) then throws NotFoundException, which switches to the preset 0
                    // name.
                    final int catalogIdIdentifier = otherResources.getIdentifier("catalog_name", "string", packageName);
                    final String catalogNameString = otherResources.getString(catalogIdIdentifier);

                    // publishProgress hands the name to onProgressUpdate on the UI thread, so the
                    // name can appear before the thumbnail is loaded.
                    publishProgress(catalogNameString);

                } catch (Resources.NotFoundException exceptionWhileOther) {
                    exceptionWhileOther.printStackTrace();

                    // カタログ名がリソースに存在しない場合はデフォルト名で表示
                    catalogName = appContext.getString(prefs.getPresetCatalog(0).catalogNameResId);
                    publishProgress(catalogName);
                }

                try {

                    // The same 0-identifier rule applies to the thumbnail drawable; a missing one
                    // falls back to preset 0's thumbnail.
                    final int thumbnailIdIdentifier = otherResources.getIdentifier("thumbnail", "drawable", packageName);
                    ret = otherResources.getDrawable(thumbnailIdIdentifier);

				} catch (Resources.NotFoundException exceptionWhileResources) {

                    // サムネイルがリソースに存在しない場合はデフォルトのサムネイルを利用
                    final Resources myResources = appContext.getResources();
                    final int defaultCatalogIndex = 0;
                    final PresetCatalog presetCatalog = prefs.getPresetCatalog(defaultCatalogIndex);
                    ret = myResources.getDrawable(presetCatalog.thumbnailResId);
				}

			} catch (PackageManager.NameNotFoundException exceptionWhileCreatePackageContext) {
				exceptionWhileCreatePackageContext.printStackTrace();

		        // パッケージが含まれていない場合はデフォルトのカタログを使用
                final Resources myResources = appContext.getResources();
                final int defaultCatalogIndex = 0;
                final PresetCatalog presetCatalog = AppSettings.getPresetCatalog(defaultCatalogIndex);
                publishProgress(appContext.getString(presetCatalog.catalogNameResId));
                ret = myResources.getDrawable(presetCatalog.thumbnailResId);
			}

			return ret;
		}

        @Override
		public final void onPostExecute(Drawable result) {
			// A null result leaves the icon as onPreExecute cleared it.
			if (result != null) {
				ImageView imageView = iconViewRef.get();

                // The tag check skips rows that have since been recycled for another package, or
                // for a preset whose getView reset the tag to null.
                if (imageView != null && packageName.equals(imageView.getTag())) {
					imageView.setImageDrawable(result);
				}
			}
		}

        @Override
		public final void onProgressUpdate (String... values) {

            Arrays.toString(values);

            // Guards against an empty call; otherwise the first value is the catalog name.
            if (values == null || values.length == 0) {
                return;
            }

			TextView textView = nameViewRef.get();

            if (textView != null && packageName.equals(textView.getTag())) {
				// リソースから取得したテキストをそのまま表示
				textView.setText(values[0]);
			}
		}

        @Override
		public final void onPreExecute() {

			// ビューの再利用時にタグから文字列を判断して、更新の必要があるかチェックする。
			TextView name = nameViewRef.get();

			// Runs on the UI thread before doInBackground. Clearing the views hides the previous
			// row's content, and tagging them with this package lets the later callbacks tell
			// whether the row still belongs to this task.
			if (name != null) {
				name.setText("");
				name.setTag(packageName);
			}

			ImageView icon = iconViewRef.get();

			if (icon != null) {
				icon.setImageDrawable(null);
				icon.setTag(packageName);
			}
		}
	}

    /**
     * カタログ一覧表示用のアイテムビューホルダー
     */
    public static final class ViewHolder {
        /**
         * Row views found once per inflated row and cached in the row's tag, so recycled rows skip
         * findViewById.
         */
        public ImageView iconView = null;
        public TextView nameView = null;
        public TextView selectedView = null;
    }

    /**
     * カタログ一覧表示用のアダプタ
     */
    public final class CatalogAdapter extends ArrayAdapter<CatalogEntry> {

        public CatalogAdapter(final FragmentActivity activity, final ArrayList<CatalogEntry> entryList) {
            // Layout and text view ids are 0 because getView inflates listitem_catalog itself and
            // never uses ArrayAdapter's default view.
            super(activity, 0, 0, entryList);
        }
		
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View itemView = convertView;

            // A null convertView means there is no row to recycle, so a row is inflated with a new
            // holder; otherwise the holder stored in its tag is reused.
            if (itemView == null) {
            	itemView = View.inflate(getContext(), R.layout.listitem_catalog, null);
            	
	            holder = new ViewHolder();
                holder.iconView = (ImageView) itemView.findViewById(R.id.ImageView_Icon);
                holder.nameView = (TextView) itemView.findViewById(R.id.TextView_CatalogName);
                holder.selectedView = (TextView) itemView.findViewById(R.id.TextView_Name);
	            	            
	            itemView.setTag(holder);
            } else {
	            holder = (ViewHolder) itemView.getTag();
            }

            final CatalogEntry entry = getItem(position);

            // Preset rows are filled at once from this app's resources. Their null tags stop any
            // ThumbnailLoader still running for this recycled row from overwriting them.
            if (prefs.isValidPresetIndex(entry.catalogId)) {
                holder.iconView.setTag(null);
                holder.nameView.setTag(null);
                // プリセットカタログの場合
                
	            PresetCatalog preset = prefs.getPresetCatalog(entry.catalogId);

	            // サムネイルの表示
	            holder.iconView.setImageResource(preset.thumbnailResId);

	            // カタログ名の表示
	            holder.nameView.setText(preset.catalogNameResId);

            } else {
                // サードパーティーカタログの場合
            	
	            // サムネイル・カタログ名のロード
	            new ThumbnailLoader(entry.catalogId, entry.catalogPackageName,
                        holder.nameView, holder.iconView).execute();
	    	}

            // 選択の表示
            if (entry.selected) {
                // The marker appears only on the entry refreshCatalogs flagged as selected; the
                // else branch clears text left over on a recycled row.
                holder.selectedView.setText(R.string.selected);
            } else {
                holder.selectedView.setText("");
            }

			// フォントの設定
            holder.nameView.setTypeface(typeface);
            holder.selectedView.setTypeface(typeface);

            return itemView;
        }
    }
    
    /**
     * カタログリスト要素
     */
    public static final class CatalogEntry {
        /**
         * Id as keyed in the catalog preferences file: a preset index, or 100 upward for
         * third-party catalogs.
         */
        public int catalogId;
        public String catalogPackageName;
        public boolean selected;

        @Override
        public final String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Catalog [catalogId=");
            builder.append(catalogId);
            builder.append(", catalogPackageName=");
            builder.append(catalogPackageName);
            builder.append(", selected=");
            builder.append(selected);
            builder.append("]");
            return builder.toString();
        }
    }

    // ####################
    // メンバ変数
    // ####################

    public HostCallbacks listener;
}
