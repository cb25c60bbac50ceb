/*
 * Entry activity that starts background work, can store a shared catalog, and then passes the
 * launch data and extras on to the start screen named in settings. onCreate clears
 * TopViewBaseActivity.taskStack, starts the status bar service when it is enabled but not found
 * running, and schedules a Google task sync. For an ACTION_SEND with scheme Refills it also writes
 * an XML file and seven PNG images into a numbered folder under files/Refills/Catalogs. The
 * initialized flag is saved by onSaveInstanceState and read back in onCreate, so a recreated
 * instance finishes at once, and onRestart finishes as well, which limits the startup work to a
 * fresh start.
 */
package jp.co.gartalin.refills;

import app.ui.GoogleTaskSyncRunnable;
import app.ui.RefTime;
import app.ui.StatusBarStarter;
import app.ui.TopViewBaseActivity;
import app.ui.WidgetUpdateService;

import util.StringFormatter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.gartalin.refills.notification.NotifyStatusBarService;

public class Refills extends Activity
{
    /**
     * Loaded in onCreate only after the restore check; onActivityResult relies on it being set.
     */
    public AppSettings settings = null;
    /**
     * Becomes true once onCreate has forwarded to the start screen, and is saved into the instance
     * state so a recreated instance can tell that startup already ran.
     */
    public boolean initialized = false;

    /**
     * Compares canonical paths, so a name containing .. or a separator cannot pass:
     * Catalogs/00003_a/b has the canonical parent 00003_a, not Catalogs, and returns false. Any
     * IOException while resolving also returns false.
     */
    private static boolean isChildOf(File dir, File file)
    {
        try
        {
            File parent = file.getCanonicalFile().getParentFile();
            return (parent != null) && parent.equals(dir.getCanonicalFile());
        }
        catch (IOException e)
        {
            return false;
        }
    }

    // ギャラリー上のイメージ (content://media/<ボリューム>/images/media/<ID>) か
    private static boolean isGalleryImage(Uri uri)
    {
        // Requires exactly four segments such as external, images, media, 42, with the last one
        // all digits, so other media types and URIs outside MediaStore are not matched.
        List<String> segments = uri.getPathSegments();
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
               && MediaStore.AUTHORITY.equals(uri.getAuthority())
               && (segments.size() == 4) && "images".equals(segments.get(1)) && "media".equals(segments.get(2))
               && TextUtils.isDigitsOnly(segments.get(3));
    }


    /**
     * Deletes from MediaStore each of the seven image extras whose URI is a gallery image and
     * skips missing, empty or other URIs; these names must match the ones passed to
     * saveBitmapToFile in onCreate.
     */
    public final void deleteIntentUris()
    {
        ContentResolver cr = getContentResolver();
        String[] colorUriNames = new String[] {"day",
                                               "week",
                                               "month",
                                               "day_sample",
                                               "week_sample",
                                               "month_sample",
                                               "thumnail"};

        for (String uname : colorUriNames)
        {
            String u = getIntent().getStringExtra(uname);
            if ((u != null) && (0 < u.length()) && isGalleryImage(Uri.parse(u)))
            {
                cr.delete(Uri.parse(u), null, null);
            }
        }
    }


    /**
     * イメージファイルをアプリケーション固有のストレージディレクトリに保存します。
     * ファイルは保存先ディレクトリに、データ名の.pngファイルとして保存されます。
     * 尚、ギャラリー上のテンポラリデータは対象イメージのファイル保存後に削除されます。
     * また、ファイルの保存に成功しても失敗しても、呼び出し側での終了処理は必要ありません。
     *
     * @param catalogsPath イメージを保存するストレージアプリケーションディレクトリのパス
     * @param dataName 送信されたイメージデータの名称
     * @return true イメージファイルの保存に成功
     *         false イメージファイルの保存に失敗
     */
    public final boolean saveBitmapToFile(String catalogsPath, String dataName)
    {
        ContentResolver cr = getContentResolver();
        boolean ok = false;
        // The extra key also names the file: extra day becomes catalogsPath plus day.png, so
        // catalogsPath must end with a separator.
        String u = getIntent().getStringExtra(dataName);
        if ((u != null) && (0 < u.length()))
        {
            Uri uri = Uri.parse(u);

            // イメージファイルの保存
            FileOutputStream fos = null;
            try
            {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                String fileName = catalogsPath + dataName + ".png";
                File outputFile = new File(fileName);
                fos = new FileOutputStream(outputFile);
                // ok ends up true only if compress succeeded and the stream was flushed and closed
                // without error; exceptions are only printed, not rethrown.
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                ok = compressed;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException e)
                    {
                        // A failed close overturns an earlier success, since the file may be
                        // incomplete.
                        ok = false;
                        e.printStackTrace();
                    }
                }
            }

            // ギャラリー上のUriのみ削除 (注意 : 例外が発生する場合があります)
            if (isGalleryImage(uri)) cr.delete(uri, null, null);

        }

        // Without the extra, nothing is read or deleted and false is returned.
        return ok;
    }

    /**
     * Sends the returned intent on to the configured start screen, bringing a running instance
     * forward, and finishes this activity.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        data.setClassName(this, settings.getStartScreenClassName());
        data.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                      Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(data);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // すべての先行タスクを削除
        TopViewBaseActivity.taskStack.clear();

        // タスク再開時にはアプリの終了処理のみ行い、タスクの不法な多重化を防ぐ
        if ((savedInstanceState != null) &&
            (initialized = savedInstanceState.getBoolean("SAVE_INSTANCE_STATE_KEY_INITIALIZED", false)))
        {
            finish();
            return;
        }

        // Settings are fetched only after the restore check.
        settings = AppSettings.getInstance(this);
        Handler handler = new Handler();

        //全起動時に判定.
        boolean statusBarLinkable = false;
        // Looks among all running services for a started NotifyStatusBarService whose package is
        // jp.co.gartalin.refills.lite; the starter is posted with a 3 s delay only if none is
        // found.
        if (settings.isStatusBarNotificationEnabled())
        {
            Context context = getApplicationContext();
            String n = NotifyStatusBarService.class.getName();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo info: manager.getRunningServices(Integer.MAX_VALUE))
            {
                final ComponentName rcn = info.service;
                String pcn = rcn.getPackageName();
                String ccn = rcn.getClassName();
                if (info.started && TextUtils.equals("jp.co.gartalin.refills.lite", pcn) && TextUtils.equals(n, ccn))
                {
                    statusBarLinkable = true;
                    break;
                }
            }
            // 通知サービスが動いていなければ起動する
            if (!statusBarLinkable && settings.isStatusBarNotificationEnabled())
            {
                handler.postDelayed(new StatusBarStarter(getApplicationContext()), 3000);
            }
        }

        boolean synchronizing = false;
        boolean mapSyncKey = false;

        {
            // The sync switch is read from the default preferences while holding the settings
            // lock.
            synchronized (settings)
            {
                SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(settings.context);
                synchronizing = mainPrefs.getBoolean(settings.context.getString(R.string.google_task_synchronization_enabled_key),
                                                     false);
            }
            long lastExecutedAt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getLong("preference_key_time_synchronized_task_at_startup", 0L);
            long currentTime = System.currentTimeMillis();
            // Flags a startup sync at most once per hour: a missing stored time reads 0, so the
            // first launch passes, while a launch 30 minutes after the last recorded one leaves
            // mapSyncKey false. mapSyncKey becomes true only when the new time was committed.
            if (lastExecutedAt + DateUtils.HOUR_IN_MILLIS < currentTime)
            {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit();
                editor.putLong("preference_key_time_synchronized_task_at_startup", currentTime);
                mapSyncKey = editor.commit();
            }
        }

        // The sync runs 5 s later and receives mapSyncKey, so it knows whether this launch passed
        // the hourly check.
        if (synchronizing) handler.postDelayed(new GoogleTaskSyncRunnable(this, mapSyncKey), 5000);

        RefillsApplication.launched = true;

        Bundle extras = getIntent().getExtras();


        Intent startIntent = getIntent();

        Uri uri = startIntent.getData();
        // Carries the launch data URI, and later the extras, to the start screen.
        Intent forwardIntent = new Intent();
        if (uri != null)
        {
            forwardIntent.setData(uri);
        }

        String action = getIntent().getAction();
        String scheme = getIntent().getScheme();

        // ---共有されたイメージとテキストをもとにカタログを作成する---
        if (Intent.ACTION_SEND.equals(action) && "Refills".equals(scheme))
        {
            boolean canSend = false;
            boolean alreadyCatalog = false;
            // Catalogs live under this app's files directory; if the folder is missing and cannot
            // be created, the send is reported as failed.
            String catalogsPath = "/data/data/" + getPackageName() + "/files/Refills/Catalogs/";
            File catalogsDir = new File(catalogsPath);
            if (catalogsDir.isDirectory() || catalogsDir.mkdirs())
            {
                String name = getIntent().getStringExtra("name");
                if ((name != null) && (0 < name.length()))
                {
                    // 同一のカタログが存在するかチェックする
                    String pattern = "[0-9]{5}_" + Pattern.quote(name);
                    // A directory named with any five digits, an underscore and exactly name
                    // counts as a duplicate, and Pattern.quote keeps the characters in name
                    // literal. catalogCount counts subdirectories seen before a match, so with
                    // three folders and no match the new folder is 00003_name; plain files are not
                    // counted.
                    int catalogCount = 0;
                    for (File f : catalogsDir.listFiles())
                    {
                        if (f.isDirectory())
                        {
                            if (f.getName().matches(pattern))
                            {
                                alreadyCatalog = true;
                                break;
                            }
                            catalogCount++;   // 見つかったカタログの数
                        }
                    }

                    if (alreadyCatalog == false)
                    {
                        // 既存のカタログ数を頭に付加するフォルダを作る
                        catalogsPath += new DecimalFormat("00000").format(catalogCount) + "_" + name + "/";
                        File catalogDir = new File(catalogsPath);
                        // The new folder must sit directly in Catalogs and must not already exist,
                        // since mkdir fails on an existing folder and the whole save is then
                        // skipped.
                        if (isChildOf(catalogsDir, catalogDir) && catalogDir.mkdir())
                        {
                            // XMLファイルを保存
                            String xml = getIntent().getStringExtra("xml");
                            // The XML file path is checked the same way against the new folder
                            // before writing; the bytes use the platform default charset, and
                            // canSend becomes true only after the write and flush succeed.
                            if ((xml != null) && (0 < xml.length())
                                && isChildOf(catalogDir, new File(StringFormatter.concat(catalogsPath, name, ".xml"))))
                            {
                                String fileName = StringFormatter.concat(catalogsPath, name, ".xml");
                                File outputFile = new File(fileName);
                                FileOutputStream fos = null;
                                try
                                {
                                    fos= new FileOutputStream(outputFile);
                                    fos.write(xml.getBytes());
                                    fos.flush();
                                    canSend = true;
                                }
                                catch (FileNotFoundException e)
                                {
                                    e.printStackTrace();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                finally
                                {
                                    if (fos != null)
                                    {
                                        try
                                        {
                                            fos.close();
                                        }
                                        catch (IOException e)
                                        {
                                            canSend = false;
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // 最初に失敗したイメージで保存を打ち切る
                            if (!(saveBitmapToFile(catalogsPath, "day")
                                  && saveBitmapToFile(catalogsPath, "week")
                                  && saveBitmapToFile(catalogsPath, "month")
                                  && saveBitmapToFile(catalogsPath, "day_sample")
                                  && saveBitmapToFile(catalogsPath, "week_sample")
                                  && saveBitmapToFile(catalogsPath, "month_sample")
                                  && saveBitmapToFile(catalogsPath, "thumnail")))
                            {
                                // Any image failure marks the send as failed even when the XML was
                                // written; images skipped by the short-circuit are still removed
                                // by deleteIntentUris.
                                canSend = false;
                            }

                            // イメージファイルの削除
                            deleteIntentUris();

                            // On failure the partly written folder is emptied and removed, so a
                            // later send of the same name is not rejected as a duplicate.
                            if (canSend == false)
                            {
                                // ディレクトリの削除
                                File[] files = catalogDir.listFiles();
                                for (File file : files)
                                {
                                    file.delete();
                                }
                                catalogDir.delete();
                            }
                        }
                    }
                }
            }

            // イメージファイルの削除
            deleteIntentUris();

            // On failure a non-cancelable dialog reports either a duplicate catalog or a generic
            // failure; its OK button finishes the activity, and the return here means nothing is
            // forwarded.
            if (canSend == false)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Refills.this);
                builder.setTitle(R.string.app_name);
                builder.setMessage((alreadyCatalog == true) ?
                                   R.string.catalog_already_exists :
                                   R.string.failed_send_data);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();

                return;
            }
        }

        // For a successful send or any other launch, the launch extras go to the start screen as
        // well.
        if (extras != null) forwardIntent.putExtras(extras);
        forwardIntent.putExtras(startIntent);

        Intent enableWigdetIntent =  new Intent(this, WidgetUpdateService.class);

        // Widgets are told on every launch that updates are enabled; a full widget update is
        // requested only when the stored last-update date is missing or differs from today's
        // slash-formatted date.
        enableWigdetIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED");
        startService(enableWigdetIntent);

        SharedPreferences dkdPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!dkdPrefs.getString("preferences_widget_last_update_ymd_key", "").equals(new RefTime(System.currentTimeMillis()).formatSlashDate()))
        {
            Intent widgetUpdateIntent =  new Intent(this, WidgetUpdateService.class);
            widgetUpdateIntent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
            startService(widgetUpdateIntent);
        }

        // The target class comes from settings; SINGLE_TOP and REORDER_TO_FRONT bring an existing
        // instance forward, and NO_ANIMATION suppresses the transition.
        forwardIntent.setClassName(this, settings.getStartScreenClassName());
        forwardIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                               Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                               Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(forwardIntent);

        // タスク再開時にはアプリの終了処理のみ行い、タスクの不法な多重化を防ぐ
        initialized = true;
    }

    /**
     * Returning to this activity after it was stopped closes it instead of showing it again.
     */
    @Override
    public final void onRestart()
    {
        super.onRestart();
        finish();
    }

    /**
     * Saves initialized so that onCreate can finish a recreated instance immediately.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("SAVE_INSTANCE_STATE_KEY_INITIALIZED", initialized);
    }
}
