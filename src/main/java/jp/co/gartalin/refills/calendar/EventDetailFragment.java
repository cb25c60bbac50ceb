/*
 * Shows one calendar event instance, lets the user answer its invitation or delete it, and lays
 * out a grid of photos taken during it. onActivityCreated hands the arguments to loadEvent, which
 * runs EventLoadTask: onPreExecute clears fields and views, doInBackground fetches the instance
 * through CalendarEventController, and onPostExecute fills the views, adds attendee rows and
 * starts a ThumbnailLoadTask. That task waits until onGlobalLayout has stored the container width
 * in photoWidth, queries MediaStore for JPEGs taken within the event's span, keeps those
 * EventPhotoControl allows, and posts positioned ImageViews back to the UI thread. Answer choices
 * are held in reminder and written only in onPause, while delete requests pass through
 * ConfirmDialog callbacks into deleteEvent. The fonts built in onCreate must exist before
 * onCreateView applies them, and the public fields are state shared by the nested tasks, the
 * listeners and the lifecycle methods.
 */
package jp.co.gartalin.refills.calendar;

import app.ui.CalendarHelper;
import app.ui.EventPhotoControl;
import app.ui.RecurrenceRule;

import listener.ActionClickListener;
import listener.EditClickListener;
import listener.FooterClickListener;

import dialog.ConfirmDialog;

import app.calendar.CalendarInfo;

import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.CalendarEventController;
import jp.co.gartalin.refills.EventContent;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.ThemeLoader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import jp.co.gartalin.refills.RefillsApplication;
import jp.co.gartalin.refills.view.FooterView;
import jp.co.gartalin.refills.view.HeaderView;

/**
 * イベント詳細画面フラグメントクラス。
 * 
 */
public class EventDetailFragment extends Fragment
        implements ConfirmDialog.ConfirmDialogListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * イベントID
     */
    public long eventId = -1;

    /**
     * 繰り返しID
     */
    public String repeatId = null;

    /**
     * イベント開始時間
     */
    public long beginTime = -1;

    /**
     * イベント終了時間
     */
    public long endTime = -1;

    /**
     * 終日イベント
     */
    public boolean allDay = false;

    /**
     * 繰り返し決定判定
     */
    public boolean repeating = false;

    /**
     * 参加者照合キー
     */
    public String repeatKey = null;

    /**
     * 参加ステータス初期値
     */
    public int originalReminder = 0;

    /**
     * 参加ステータス
     */
    public int reminder = 0;

    /**
     * パーミッション
     */
    public int permission = 0;

    /**
     * 設定
     */
    public AppSettings settings = null;

    /**
     * タイトルフォントデザイン。
     */
    public FontDesign titleFont = null;

    /**
     * ラベルフォントデザイン。
     */
    public FontDesign labelFont = null;

    /**
     * 値フォントデザイン。
     */
    public FontDesign valueFont = null;

    /**
     * ベースビュー。
     */
    public RelativeLayout rootLayout = null;

    /**
     * ヘッダービュー。
     */
    public HeaderView header = null;

    /**
     * ヘッダータイトル。
     */
    public TextView headerTitle = null;

    /**
     * ヘッダーボタン（左）。
     */
    public Button headerLeftButton = null;

    /**
     * ヘッダーボタン（右）。
     */
    public Button headerRightButton = null;

    /**
     * フッタービュー。
     */
    public FooterView footer = null;

    /**
     * フッターボタン（左）。
     */
    public Button footerLeftButton = null;

    /**
     * フッターボタン（中央）。
     */
    public Button footerCenterButton = null;

    /**
     * フッターボタン（右）。
     */
    public Button footerRightButton = null;

    /**
     * コンテンツスクロール。
     */
    public ScrollView scrollView = null;

    /**
     * コンテンツレイアウト。
     */
    public LinearLayout contentLayout = null;

    /**
     * タイトルテキストビュー。
     */
    public TextView titleView = null;

    /**
     * 場所テキストビュー。
     */
    public TextView subtitleView = null;

    /**
     * アクションボタン。
     */
    public Button actionButton = null;

    /**
     * 日付テーブル。
     */
    public TableLayout dateTable = null;

    /**
     * 日付ラベルテキストビュー。
     */
    public TextView dateLabel = null;

    /**
     * 開始日テキストビュー。
     */
    public TextView startDateView = null;

    /**
     * 開始時刻テキストビュー。
     */
    public TextView startTimeView = null;

    /**
     * 開始ラベルテキストビュー。
     */
    public TextView startLabel = null;

    /**
     * 終了日テキストビュー。
     */
    public TextView endDateView = null;

    /**
     * 終了時刻テキストビュー。
     */
    public TextView endTimeView = null;

    /**
     * 繰り返しアイコン。
     */
    public ImageView repeatIcon = null;

    /**
     * 詳細テーブル。
     */
    public TableLayout detailTable = null;

    /**
     * 繰り返しラベルテキストビュー。
     */
    public TextView placeLabel = null;

    /**
     * 繰り返しテキストビュー。
     */
    public TextView placeView = null;

    /**
     * カレンダーラベルテキストビュー。
     */
    public TextView peopleLabel = null;

    /**
     * カレンダー名テキストビュー。
     */
    public TextView peopleView = null;

    /**
     * 通知・参加者数ラベルテキストビュー。
     */
    public TextView linkLabel = null;

    /**
     * 通知・参加者数テキストビュー。
     */
    public TextView linkView = null;

    /**
     * 詳細テーブル１行目。
     */
    public TableRow firstDetailRow = null;

    /**
     * 詳細テーブルアイコン。
     */
    public ImageView firstDetailIcon = null;

    /**
     * 詳細テーブル２行目。
     */
    public TableRow secondDetailRow = null;

    /**
     * 詳細テーブルラベル。
     */
    public TextView secondLabel = null;

    /**
     * 選択肢１テキストビュー。
     */
    public TextView optionOneView = null;

    /**
     * 選択肢４テキストビュー。
     */
    public TextView optionFourView = null;

    /**
     * 選択肢２テキストビュー。
     */
    public TextView optionTwoView = null;

    /**
     * 詳細値テキストビュー。
     */
    public TextView secondValue = null;

    /**
     * ノートアイコン。
     */
    public ImageView noteIcon = null;

    /**
     * ノートラベルテキストビュー。
     */
    public TextView noteLabel = null;

    /**
     * ノートテキストビュー。
     */
    public TextView noteView = null;

    /**
     * ノート２ページアイコン。
     */
    public ImageView noteIconSecond = null;

    /**
     * ノートレイアウト。
     */
    public LinearLayout noteLayout = null;

    /**
     * ノートタイトルテキストビュー。
     */
    public TextView noteTitleView = null;

    /**
     * ノートアクション。
     */
    public TextView noteAction = null;

    /**
     * サムネイルコンテナ。
     */
    public RelativeLayout photoContainer = null;

    /**
     * 詳細テーブル行。
     */
    public ArrayList detailRows = null;

    /**
     * サムネイルロードタスク。
     */
    public ThumbnailLoadTask thumbnailTask = null;

    /**
     * サムネイルコンテナ幅。
     */
    public int photoWidth = 0;

    /**
     * 画像変更オブザーバ。
     */
    public ContentObserver mediaObserver = null;

    /**
     * 画像変更フラグ。
     */
    public boolean mediaChanged = false;

    /**
     * UTC時間をローカル時間に変換
     */
    public static long toLocalTime(EventDetailFragment fragment, long utcTime) {
		// Reads the wall-clock fields of utcTime as seen in UTC and sets the same fields on a Time
		// in the default zone, so one clock reading is reinterpreted as local. For example, in a
		// zone at UTC+9, midnight UTC of a day becomes midnight local of that day, which is 9
		// hours earlier in epoch millis. normalize(true) ignores the isDst flag when computing
		// millis. The fragment parameter is not read.
		Time timeUtc = new Time("UTC");
		timeUtc.set(utcTime);
		Time timeLocal = new Time();
		timeLocal.set(timeUtc.second, timeUtc.minute, timeUtc.hour, timeUtc.monthDay, timeUtc.month, timeUtc.year);
		return timeLocal.normalize(true);
    }

    /**
     * フォントデザインクラス。
     * 
     */
    public static final class FontDesign {
        /**
         * フォントサイズ。
         */
        public float fontSize = 0;

        /**
         * フォントカラー。
         */
        public int fontColor = 0;

        /**
         * タイプフェイス。
         */
        public Typeface typeface = Typeface.DEFAULT;

        /**
         * スタイル。
         */
        public int fontStyle = Typeface.NORMAL;

        @Override
        public final String toString() {
            // Debug text listing all four font attributes, with typeface printed through its own
            // toString.
            return String.format("FontDesign [fontSize=%s, fontColor=%s, typeface=%s, style=%s]",
                    fontSize, fontColor, typeface, fontStyle);
        }
    }

    /**
     * 画像探索ロードタスク。
     * 
     */
    public final class ThumbnailLoadTask extends AsyncTask
            implements MediaStore.Images.ImageColumns {

        /**
         * 表示先フラグメント
         */
        public final EventDetailFragment detailFragment = EventDetailFragment.this;

        /**
         * イベントＩＤ
         */
        public final long eventId;

        /**
         * イベント開始日時
         */
        public final long beginTime;

        /**
         * イベント終了日時
         */
        public final long endTime;

        /**
         * 終日イベント
         */
        public final boolean allDay;

        /**
         * イベントカレンダーパーミッション
         */
        public final int permission;

        /**
         * イベントキー
         */
        public String eventKey;

        /**
         * コンストラクタ。
         * 
         * @param eventId イベントID
         * @param beginTime イベント開始日時
         * @param endTime イベント終了日時
         * @param allDay 終日イベントフラグ
         * @param permission イベントカレンダーパーミッション
         */
        public ThumbnailLoadTask(long eventId, long beginTime, long endTime, boolean allDay,
                int permission) {
            // Copies the event values at creation, so the task keeps using them even after a later
            // EventLoadTask resets the fragment's fields. eventKey starts null and is filled in
            // doInBackground from the controller.
            this.eventId = eventId;
            this.beginTime = beginTime;
            this.endTime = endTime;
            this.allDay = allDay;
            this.permission = permission;
            this.eventKey = null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onPreExecute() {

            // サムネイルコンテナクリア
            photoContainer.removeAllViews();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Object doInBackground(Object[] params) {
            // Polls every 10 ms until onGlobalLayout has stored a positive photoWidth, because the
            // column count is derived from it. Cancellation is checked on each pass, so a
            // cancelled task can end before any width arrives. Every exit path of doInBackground
            // returns false.
            while (true) {
                if (isCancelled()) {
                    return false;
                }

                // サムネイルコンテナ幅が取得されるまでループ
                if (0 < photoWidth) {
                    break;
                }
                // cancel(true) may interrupt this sleep; the exception is only printed, and the
                // following isCancelled check is what ends the loop.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // サムネイルサイズ取得
            int minSize = getResources().getDimensionPixelSize(R.dimen.detail_photo_size);
            // Padding is applied inside each cell, so the visible image is smaller than
            // thumbnailSize by twice this value.
            int padding = getResources().getDimensionPixelSize(R.dimen.detail_photo_padding);
            // The grid fits as many whole minSize cells as the width allows, then widens them to
            // fill it. For example, a width of 1000 and a minSize of 240 give 4 columns of 250 px.
            // A width below minSize still gives one column.
            int columns = Math.max(1, photoWidth / minSize);
            // Integer division leaves any remainder unused: a width of 1010 with a minSize of 240
            // gives 4 columns of 252 px, leaving 2 px at the right.
            int thumbnailSize = photoWidth / columns;

            // 写真公開制御の初期化
            Context appContext = getActivity().getApplicationContext();
            // Both objects use the application context. getSyncEid gives the key EventPhotoControl
            // matches photos against, and the same eventKey later decides whether noteAction is
            // shown in onProgressUpdate.
            final CalendarEventController controller = 
                    CalendarEventController.getInstance(appContext);
            final EventPhotoControl control = new EventPhotoControl(appContext);
            eventKey = controller.getSyncEid(eventId);

            // 終日イベントの場合、ローカル時間で検索
            long begin = beginTime;
            long end = endTime;
            if (allDay) {
                begin = toLocalTime(EventDetailFragment.this, begin);
                end = toLocalTime(EventDetailFragment.this, end);
            }

            // 写真ＵＲＩの取得
            String[] projection = new String[] {ImageColumns._ID, ImageColumns.TITLE,
                    ImageColumns.DATE_TAKEN, ImageColumns.ORIENTATION, ImageColumns.DATA};
            // The arguments must be added in the same order as the ? placeholders: begin, end, the
            // MIME type, then one per folder. Both time bounds are inclusive.
            StringBuffer selection = new StringBuffer();
            ArrayList selectionArgs = new ArrayList();
            selection.append(" ? <= datetaken AND datetaken <= ? ");
            selection.append(" AND mime_type = ? ");
            selectionArgs.add(String.valueOf(begin));
            selectionArgs.add(String.valueOf(end));
            selectionArgs.add("image/jpeg");
            List<String> targetFolders = settings.getImageTargetFolders();
            // A null or empty folder list leaves the search unrestricted by path. With folders A
            // and B the clause becomes AND ( _data LIKE ? OR _data LIKE ? ) with arguments A/% and
            // B/%, and because % also matches slashes, subfolders match too.
            if (targetFolders != null && 0 < targetFolders.size()) {
                selection.append(" AND ( ");
                for (int index = 0; index < targetFolders.size(); index++) {
                    String targetFolder = targetFolders.get(index);
                    if (0 < index) {
                        selection.append(" OR ");
                    }
                    selection.append(ImageColumns.DATA).append(" LIKE ? ");
                    selectionArgs.add(targetFolder + "/%");
                }
                selection.append(" ) ");
            }
            // Ascending capture time sets the order of cells, left to right then top to bottom,
            // and the order of imageIds handed to each click listener.
            String sortOrder = "datetaken ASC ";

            // 写真の検索
            final ArrayList<Thumbnail> hemList = new ArrayList<Thumbnail>();
            // A null cursor skips the search and leaves an empty grid with the note layout
            // unchanged.
            Cursor cursor =
                    getActivity().getContentResolver().query( 
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        selection.toString(), (String[]) selectionArgs.toArray(new String[] {}), 
                        sortOrder);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    // The cursor is closed before the early return so a cancelled task does not
                    // leave it open.
                    if (isCancelled()) {
                        cursor.close();
                        return false;
                    }
                    long imageId =
                            cursor.getLong(cursor.getColumnIndexOrThrow(ImageColumns._ID));
                    int orientation = cursor.getInt(cursor.getColumnIndexOrThrow(
                            ImageColumns.ORIENTATION));
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(
                            ImageColumns.DATA));
                    // Rows the photo control hides are skipped before any bitmap is read, so
                    // hemList holds only visible photos and the stored visible flag is always
                    // true.
                    boolean visible = control.isPhotoVisible(permission, eventKey, filePath);
                    if (!visible) {
                        continue;
                    }

                    Thumbnail hem = new Thumbnail();
                    hem.thumbnailId = imageId;
                    hem.orientation = orientation;
                    hem.filePath = filePath;
                    hem.visible = visible;
                    hemList.add(hem);
                }
                // An empty progress array tells onProgressUpdate to switch the note area. It fires
                // whenever the query returned rows, even if the visibility check dropped all of
                // them.
                if (0 < cursor.getCount()) { // 検索結果がある場合のみ
                    publishProgress(new ImageView[] {});
                }
                cursor.close();
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // imageIds holds every visible id in display order; each PhotoClickListener receives
            // the whole array plus the clicked index.
            long[] imageIds = new long[hemList.size()];
            for (int index = 0; index < hemList.size(); index++) {
                imageIds[index] = hemList.get(index).thumbnailId;
            }
            // The grid has size / columns + 1 rows, so there is always at least one row; with 8
            // photos in 4 columns it has 3 rows, the last staying all zero. Cells record view ids
            // so later cells can anchor to earlier ones.
            int[][] viewIds = new int[hemList.size() / columns + 1][columns];
            // The loop also stops as soon as the task is cancelled, leaving only the cells already
            // published.
            for (int index = 0; index < hemList.size() && !isCancelled(); index++) {
                Thumbnail img = hemList.get(index);
                // The micro thumbnail is read synchronously; if it comes back null, the cell is
                // still created with no bitmap and keeps its place in the grid.
                Bitmap thumbnail =
                        MediaStore.Images.Thumbnails.getThumbnail(
                            getActivity().getContentResolver(), img.thumbnailId, 
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);
                // ORIENTATION is the rotation in degrees recorded by MediaStore; the bitmap is
                // redrawn rotated with filtering so it displays upright. A zero orientation or a
                // null bitmap skips this.
                if (null != thumbnail && 0 != img.orientation) { // 向きの調整
                    Matrix matrix = new Matrix();
                    matrix.postRotate(img.orientation);
                    thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(),
                            thumbnail.getHeight(), matrix, true);
                }
                // Maps the list index to a grid cell: with 4 columns, index 5 lands in row 1,
                // column 1.
                int rows = index / columns;
                int column = index % columns;
                // The image id, cast to int (keeping its low 32 bits), becomes the view id, which
                // RelativeLayout rules use to anchor neighbouring cells.
                viewIds[rows][column] = (int) img.thumbnailId;
                ImageView photo = new ImageView(getActivity());
                photo.setId(viewIds[rows][column]);
                photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photo.setImageBitmap(thumbnail);
                photo.setPadding(padding, padding, padding, padding);

                // クリックレスポンス
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.BLACK);
                GradientDrawable gdNormal = new GradientDrawable();
                gdNormal.setColor(Color.TRANSPARENT);
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[] {android.R.attr.state_pressed}, gd);
                background.addState(new int[] {}, gdNormal);
                photo.setBackgroundDrawable(background);
                photo.setOnClickListener(new PhotoClickListener(this, imageIds, index));

                // サムネイル配置
                RelativeLayout.LayoutParams param =
                        new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize);
                if (0 == rows && 0 == column) {
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                    param.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                } else if (0 == rows) {
                    param.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                    param.addRule(RelativeLayout.RIGHT_OF, viewIds[rows][column - 1]);
                } else if (0 == column) {
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                    param.addRule(RelativeLayout.BELOW, viewIds[rows - 1][column]);
                } else {
                    param.addRule(RelativeLayout.RIGHT_OF, viewIds[rows][column - 1]);
                    param.addRule(RelativeLayout.BELOW, viewIds[rows - 1][column]);
                }
                photo.setLayoutParams(param);
                // Views are built here and handed over through publishProgress; only
                // onProgressUpdate attaches them to photoContainer on the UI thread.
                publishProgress(new ImageView[] {photo});
                // Pauses 10 ms between cells; an interrupt is printed and the loop continues
                // unless the task is cancelled.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onProgressUpdate(Object[] buttons) {
            Arrays.toString(buttons);
            // One ImageView in the array means add a cell; an empty array is the signal sent after
            // the photo query returned rows.
            if (buttons != null && 0 < buttons.length) {
                ImageView photo = (ImageView) buttons[0];
                photoContainer.addView(photo);
            } else {
                // On that signal the note block is hidden when it has no text, or shown with at
                // least 3 lines instead of the 5 set on load. The second note area is revealed,
                // and noteAction stays INVISIBLE, keeping its space, unless an event key was
                // found.
                if (TextUtils.isEmpty(noteView.getText().toString())) {
                    noteIcon.setVisibility(View.GONE);
                    noteLabel.setVisibility(View.GONE);
                    noteView.setVisibility(View.GONE);
                } else {
                    noteIcon.setVisibility(View.VISIBLE);
                    noteLabel.setVisibility(View.VISIBLE);
                    noteView.setVisibility(View.VISIBLE);
                    noteView.setMinLines(3);
                }
                noteIconSecond.setVisibility(View.VISIBLE);
                noteLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(eventKey)) {
                    noteAction.setVisibility(View.INVISIBLE);
                } else {
                    noteAction.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * サムネイルクラス。
     * 
     */
    public static final class Thumbnail {
        /**
         * サムネイルＩＤ
         */
        public long thumbnailId;

        /**
         * 向き
         */
        public int orientation;

        /**
         * ファイルパス
         */
        public String filePath;

        /**
         * 公開属性
         */
        public boolean visible;

        @Override
        public final String toString() {
            return "Thumbnail [mImageId=" + thumbnailId + ", mOrientation=" + orientation
                + ", mFilePath=" + filePath + ", mVisible=" + visible + "]";
        }
    }

    /**
     * イベントロードタスク。
     * 
     */
    public final class EventLoadTask extends AsyncTask {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onPreExecute() {

            // 定義初期化
            repeatId = null;
            // Clears the state of any previous event before loading. eventId and beginTime are
            // left alone because loadEvent has just set them and passed them in as task
            // parameters.
            endTime = -1;
            allDay = false;
            repeating = false;
            repeatKey = null;
            originalReminder = 0;
            reminder = 0;
            permission = 0;

            // 本文初期化
            titleView.setText("");
            subtitleView.setText("");
            startDateView.setText("");
            startTimeView.setText("");
            endDateView.setText("");
            endTimeView.setText("");
            placeView.setText("");
            peopleView.setText("");
            linkView.setText("");
            noteView.setText("");
            // The action button stays hidden until onPostExecute finds a location.
            actionButton.setVisibility(View.GONE);

            // 拡張レイアウト初期化
            firstDetailRow.setVisibility(View.GONE);
            // Hides the response rows and removes the attendee rows added by a previous load, so a
            // reload does not duplicate them; the list itself is kept and cleared.
            firstDetailIcon.setVisibility(View.GONE);
            secondDetailRow.setVisibility(View.GONE);
            if (null != detailRows) {
                for (Iterator iterator = detailRows.iterator(); iterator.hasNext();) {
                    TableRow row = (TableRow) iterator.next();
                    detailTable.removeView(row);
                }
                detailRows.clear();
            }

            // ノート初期化
            noteIcon.setVisibility(View.VISIBLE);
            noteLabel.setVisibility(View.VISIBLE);
            noteView.setVisibility(View.VISIBLE);
            noteView.setMinLines(5);
            noteIconSecond.setVisibility(View.GONE);
            noteLayout.setVisibility(View.GONE);
            noteAction.setVisibility(View.INVISIBLE);

            // 添付ファイル初期化
            if (null != thumbnailTask) {
                if (thumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
                    thumbnailTask.cancel(true);
                    thumbnailTask = null;
                }
            }
            photoWidth = 0;
            photoContainer.removeAllViews();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Object doInBackground(Object[] params) {

            // イベント取得
            Arrays.toString(params);
            // The parameters are the two Longs from loadEvent, in that order. findEventInstance
            // runs off the UI thread, and a null result means no matching instance.
            long eventId = ((Long) params[0]).longValue();
            long beginTime = ((Long) params[1]).longValue();
            return CalendarEventController.getInstance(
                    getActivity()).findEventInstance(eventId, beginTime);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onPostExecute(Object result) {
            // Runs on the UI thread. A null event or an id mismatch shows a dialog with id 0 and
            // returns with the views left cleared; onDialogChoice has no case for id 0, so that
            // dialog's buttons trigger nothing there.
            EventContent event = (EventContent) result;
            if (null == event) { // 空
                ConfirmDialog dlg = ConfirmDialog.newInstance(
                        EventDetailFragment.this,
                        0, getString(R.string.error_cannot_load_event),
                        getString(R.string.confirm_event_not_found),
                        getString(R.string.cancel), null, null, false);
                dlg.show(getActivity().getSupportFragmentManager(), "Event not found.");
                return;
            }

            // イベントＩＤの一致検証
            if (eventId != event.eventId) {
                ConfirmDialog dlg = ConfirmDialog.newInstance(
                        EventDetailFragment.this,
                        0, getString(R.string.error_event_id_mismatch),
                        getString(R.string.confirm_event_not_found_same_id),
                        getString(R.string.cancel), null, null, false);
                dlg.show(getActivity().getSupportFragmentManager(), "Different Event Id.");
                return;
            }

            // イベントＩＤ
            eventId = event.eventId;

            // 繰り返しＩＤ
            repeatId = event.syncId;

            // 件名
            if (!TextUtils.isEmpty(event.title)) {
                // An empty title leaves the view blank from the reset in onPreExecute.
                titleView.setText(event.title);
            }

            // 場所
            if (!TextUtils.isEmpty(event.location)) {
                // The location also reveals actionButton, which shares its ActionClickListener
                // with noteAction.
                subtitleView.setText(event.location);
                actionButton.setVisibility(View.VISIBLE);
            }

            // These fields feed the next ThumbnailLoadTask, deleteEvent, and the exception event
            // written in onPause.
            beginTime = event.start;
            endTime = event.end;
            allDay = event.allDay;
            // Medium date and time formats follow the device locale and 12/24-hour setting.
            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            long offset = 0;
            // All-day times are formatted in GMT and the end is shown one day earlier, since the
            // end is taken as the following midnight. An event from day N 00:00 GMT to day N+1
            // 00:00 GMT therefore shows day N for both start and end, with the time views hidden.
            if (event.allDay) {
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                startDateView.setVisibility(View.VISIBLE);
                startTimeView.setVisibility(View.GONE);
                endDateView.setVisibility(View.VISIBLE);
                endTimeView.setVisibility(View.GONE);
                offset = DateUtils.DAY_IN_MILLIS;
            } else {
                startDateView.setVisibility(View.VISIBLE);
                startTimeView.setVisibility(View.VISIBLE);
                endDateView.setVisibility(View.VISIBLE);
                endTimeView.setVisibility(View.VISIBLE);
            }

            // 開始日
            startDateView.setText(dateFormat.format(new Date(event.start)));

            // 開始時間
            startTimeView.setText(timeFormat.format(new Date(event.start)));

            // 終了日
            endDateView.setText(dateFormat.format(new Date(event.end - offset)));

            // 終了時間
            endTimeView.setText(timeFormat.format(new Date(event.end - offset)));
            // A timed event that starts and ends on the same displayed date hides the end date;
            // INVISIBLE keeps the column width so the end time stays in place.
            if (!event.allDay && startDateView.getText().equals(endDateView.getText())) {
                endDateView.setVisibility(View.INVISIBLE);
            }

            // 日付アイコン
            repeatIcon.setVisibility(View.VISIBLE);

            // 繰り返し
            repeating = false;
            // Starts as not repeating; a recurrence rule replaces the text and sets repeating,
            // which later selects the two-step delete dialog and the exception path in onPause.
            placeView.setText(R.string.not_repeating);
            if (null != event.recurrenceRule) {
                repeating = true;
                placeView.setText(RecurrenceRule.toDisplayString(
                        getActivity(), 
                        event.recurrenceRule.frequency, event.recurrenceRule.interval,
                        event.recurrenceRule.byDayNames, event.recurrenceRule.byDayOrdinals,
                        event.recurrenceRule.byMonthDays));
            }

            // カレンダー
            String calendarName = settings.getCalendarName(event.calendarId);
            peopleView.setText(calendarName);
            // The calendar's access level becomes permission. The delete buttons are enabled
            // only at or above CalendarInfo.ACCESS_LEVEL_OVERRIDE. The same value later feeds the photo
            // visibility check.
            permission = settings.getCalendarAccessLevel(event.calendarId);
            if (CalendarInfo.ACCESS_LEVEL_OVERRIDE <= permission) {
                headerRightButton.setEnabled(true);
                footerRightButton.setEnabled(true);
            } else {
                headerRightButton.setEnabled(false);
                footerRightButton.setEnabled(false);
            }

            // 通知・参加者数
            int reminders = 0;
            if (null != event.reminders) {
                reminders = event.reminders.size();
            }
            int attendeeCount = 0;
            if (null != event.attendees) {
                for (Iterator iterator = event.attendees.iterator(); iterator.hasNext();) {
                    EventContent.Attendee attendee = (EventContent.Attendee) iterator.next();
                    if (0 == attendee.relation
                            || 1 == attendee.relation
                            || 3 == attendee.relation
                            || 4 == attendee.relation) {
                        attendeeCount++;
                    }
                }
            }

                // Builds text such as the reminder label, 3 and the count suffix, then " / ", then
                // the attendee label, 2 and the persons suffix. A zero count on either side uses
                // the no_reminder or no_attendee string instead.
                String reminderString
                        = ((0 != reminders) ? 
                                (getResources().getString(R.string.reminder) + reminders 
                                                + getResources().getString(R.string.count))
                                    : getResources().getString(R.string.no_reminder)) + " / ";
                String attendeeStatus = 
                        (0 != attendeeCount) ? 
                            (new StringBuilder(reminderString)
                                .append(getResources().getString(R.string.attendee_status))
                                .append(attendeeCount).append(getResources().getString(R.string.persons))
                                .toString())
                                    : (new StringBuilder(reminderString)
                                   .append(getResources().getString(R.string.no_attendee)).toString());
            linkView.setText(attendeeStatus);

            // 参加者照合キー
            repeatKey = event.ownerAccount;

            // 参加ステータス初期値
            originalReminder = event.selfAttendeeStatus;

            // 参加ステータス
            reminder = originalReminder;
            // Created on the first load and kept afterwards; onPreExecute empties it before each
            // reload, and addDetailRows needs it to be non-null.
            if (null == detailRows) {
                detailRows = new ArrayList<TableRow>();
            }

            // 詳細
            ArrayList<String> organizers = new ArrayList<String>();
            ArrayList<String> statusOne = new ArrayList<String>();
            ArrayList<String> statusFour = new ArrayList<String>();
            ArrayList<String> statusTwo = new ArrayList<String>();
            ArrayList<String> statusOthers = new ArrayList<String>();
            // organized starts true and each relation-2 attendee overwrites it, so the last
            // organizer in the list decides. With no organizer entry it stays true and the
            // response row remains hidden.
            boolean organized = true;
            if (null != event.attendees) {
                for (Iterator iterator = event.attendees.iterator(); iterator.hasNext();) {
                    EventContent.Attendee attendee = (EventContent.Attendee) iterator.next();
                    if (2 == attendee.relation) {
                        organizers.add(attendee.name);
                        if (TextUtils.equals(repeatKey, attendee.email)) {
                            organized = true;
                        } else {
                            organized = false;
                        }
                        continue;
                    }
                    // Every non-organizer attendee is grouped by status 1, 4, 2 or any other
                    // value; the groups later become labelled rows in that order.
                    switch (attendee.status) {
                        case 1:
                            statusOne.add(attendee.name);
                            break;
                        case 4:
                            statusFour.add(attendee.name);
                            break;
                        case 2:
                            statusTwo.add(attendee.name);
                            break;
                        default:
                            statusOthers.add(attendee.name);
                            break;
                    }
                }
            }
            // When the user is not the organizer, the response row appears with choices bound to
            // the stored self status.
            if (!organized) { // 主催者以外
                firstDetailRow.setVisibility(View.VISIBLE);
                firstDetailIcon.setVisibility(View.VISIBLE);
                secondDetailRow.setVisibility(View.VISIBLE);
                setReminderChoice(event.eventId, repeatKey, event.selfAttendeeStatus);
            }
            // Organizer rows are added only when the event has more than one attendee. Only the
            // first row gets the label text and top margin; later rows keep an empty label view so
            // the values line up, and the value cell spans 4 columns.
            if (null != event.attendees && 1 < event.attendees.size()) { // 他の参加者
                    int marginTop =
                            getResources().getDimensionPixelSize(R.dimen.detail_margin_vertical);
                    int marginStart =
                            getResources().getDimensionPixelSize(R.dimen.detail_margin_start);
                    for (int index = 0; index < organizers.size(); index++) {
                        firstDetailRow.setVisibility(View.VISIBLE);
                        firstDetailIcon.setVisibility(View.VISIBLE);

                        // 左側ラベル
                        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
                        TextView labelView = new TextView(getActivity());
                        if (0 == index) {
                            applyFont(labelFont, labelView);
                            labelView.setText(R.string.detail_title_organizers);
                            rowParams.setMargins(0, marginTop, 0, 0);
                        }
                        TableRow.LayoutParams cellParams = new TableRow.LayoutParams();

                        // 右側値
                        TextView valueView = new TextView(getActivity());
                        applyFont(valueFont, valueView);
                        valueView.setText(organizers.get(index));
                        valueView.setSingleLine();
                        valueView.setPadding(marginStart, 0, 0, 0);
                        TableRow.LayoutParams cellParams2 = new TableRow.LayoutParams();
                        cellParams2.span = 4;

                        // 参加者
                        TableRow row = new TableRow(getActivity());
                        detailTable.addView(row, rowParams);
                        row.addView(labelView, cellParams);
                        row.addView(valueView, cellParams2);
                        detailRows.add(row);
                    }
             }
              // Status groups are added whatever the attendee count; an empty group adds no rows.
              addDetailRows(R.string.detail_title_status_one, statusOne);
              addDetailRows(R.string.detail_title_status_four, statusFour);
              addDetailRows(R.string.detail_title_status_two, statusTwo);
              addDetailRows(R.string.detail_title_no_status, statusOthers);

            // ノート
            noteIcon.setVisibility(View.VISIBLE);
            noteLabel.setVisibility(View.VISIBLE);
            noteView.setVisibility(View.VISIBLE);
            noteView.setMinLines(5);
            noteView.setAutoLinkMask(Linkify.ALL);
            if (!TextUtils.isEmpty(event.description)) {
                noteView.setText(event.description);
            }
            // The photo search starts with the values just loaded; it waits for a width, which
            // onPreExecute reset to 0.
            thumbnailTask =
                    new ThumbnailLoadTask(eventId, beginTime, endTime, allDay, permission);
            thumbnailTask.execute(new Void[] {});
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onActivityCreated(Bundle savedState) {
        // Nothing loads without arguments. A missing key reads as 0 through Bundle.getLong.
        super.onActivityCreated(savedState);
        if (null != getArguments()) {
            loadEvent(getArguments().getLong("fragment_args_event_id"),
                    getArguments().getLong("fragment_args_begin"));
        }
    }

    /**
     * イベントロード
     */
    public final void loadEvent(long eventId, long beginTime) {

        // タスク実行
        this.eventId = eventId;
        // Both fields are set before the task starts so onPostExecute's id check compares against
        // this request.
        this.beginTime = beginTime;
        new EventLoadTask().execute(
                new Long[] {Long.valueOf(this.eventId), Long.valueOf(this.beginTime)});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 is handled: the photo grid is rebuilt with the current event values.
        // The result code and intent are ignored, and the old task reference is replaced whatever
        // its state.
        switch (requestCode) {
            case 2:

                // サムネイル更新
                if (null != thumbnailTask) {
                    if (thumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
                        thumbnailTask.cancel(true);
                    }
                }
                thumbnailTask =
                        new ThumbnailLoadTask(eventId, beginTime, endTime, allDay, permission);
                thumbnailTask.execute(new Void[] {});
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings must be ready before the fonts below; onCreate runs before onCreateView, which
        // applies them.
        settings = AppSettings.getInstance(getActivity().getApplicationContext());

        // テーマロード
        ThemeLoader.DetailDesign design =
                ThemeLoader.getInstance(
                        getActivity().getApplicationContext()).detailDesign;

        // フォント設定
        titleFont = new FontDesign();
        // Each font starts from a resource size passed through getDetailTextSize and a default
        // color, and then takes each theme attribute only when it is positive, non-zero or
        // non-null.
        titleFont.fontSize =
                settings.getDetailTextSize(getResources().getInteger(R.integer.detail_title_text_size));
        titleFont.fontColor = Color.BLACK;
        if (null != design && null != design.detailTitleFont) {
            ThemeLoader.LabelDesign cellStyle = design.detailTitleFont;
            if (0f < cellStyle.fontSize) {
                titleFont.fontSize = settings.getDetailTextSize(cellStyle.fontSize);
            }
            if (0 != cellStyle.color) {
                titleFont.fontColor = cellStyle.color;
            }
            if (null != cellStyle.typeface) {
                titleFont.typeface = cellStyle.typeface;
            }
            if (0 != cellStyle.typeStyle) {
                titleFont.fontStyle = cellStyle.typeStyle;
            }
        }
        // This assignment replaces any theme typeface set above, so only the theme's size, color
        // and style remain for the title.
        titleFont.typeface = settings.getSecondaryTypeface();
        labelFont = new FontDesign();
        labelFont.fontSize =
                settings.getDetailTextSize(getResources().getInteger(R.integer.detail_label_text_size));
        labelFont.fontColor = Color.BLACK;
        if (null != design && null != design.detailLabelFont) {
            ThemeLoader.LabelDesign cellStyle = design.detailLabelFont;
            if (0f < cellStyle.fontSize) {
                labelFont.fontSize = settings.getDetailTextSize(cellStyle.fontSize);
            }
            if (0 != cellStyle.color) {
                labelFont.fontColor = cellStyle.color;
            }
            if (null != cellStyle.typeface) {
                labelFont.typeface = cellStyle.typeface;
            }
            if (0 != cellStyle.typeStyle) {
                labelFont.fontStyle = cellStyle.typeStyle;
            }
        }
        // As with the title, the theme typeface is replaced here; labels always use the primary
        // typeface.
        labelFont.typeface = settings.getPrimaryTypeface();
        // Values use the same size resource as labels but default to grey88, and end with the
        // secondary typeface.
        valueFont = new FontDesign();
        valueFont.fontSize = settings.getDetailTextSize(
                getResources().getInteger(R.integer.detail_label_text_size));
        valueFont.fontColor = getResources().getColor(R.color.grey88);
        if (null != design && null != design.detailTextFont) {
            ThemeLoader.LabelDesign cellStyle = design.detailTextFont;
            if (0f < cellStyle.fontSize) {
                valueFont.fontSize = settings.getDetailTextSize(cellStyle.fontSize);
            }
            if (0 != cellStyle.color) {
                valueFont.fontColor = cellStyle.color;
            }
            if (null != cellStyle.typeface) {
                valueFont.typeface = cellStyle.typeface;
            }
            if (0 != cellStyle.typeStyle) {
                valueFont.fontStyle = cellStyle.typeStyle;
            }
        }
        valueFont.typeface = settings.getSecondaryTypeface();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
            Bundle savedInstanceState) {

        // レイアウト生成
        rootLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_event_detail,
                viewGroup, false);

        // ビュー設定
        header = (HeaderView) rootLayout.findViewById(R.id.header);
        headerTitle = (TextView) header.findViewById(R.id.header_title);
        headerLeftButton = (Button) header.findViewById(R.id.header_leftButton);
        headerRightButton = (Button) header.findViewById(R.id.header_rightButton);
        footer = (FooterView) rootLayout.findViewById(R.id.footer);
        footerLeftButton = (Button) footer.findViewById(R.id.footer_firstButton);
        footerCenterButton = (Button) footer.findViewById(R.id.footer_secondButton);
        footerRightButton = (Button) footer.findViewById(R.id.footer_fourthButton);
        scrollView = (ScrollView) rootLayout.findViewById(R.id.scroll_view);
        contentLayout = (LinearLayout) scrollView.findViewById(R.id.content_layout);
        titleView = (TextView) contentLayout.findViewById(R.id.title);
        subtitleView = (TextView) contentLayout.findViewById(R.id.subtitle);
        actionButton = (Button) contentLayout.findViewById(R.id.action_button);
        dateTable = (TableLayout) contentLayout.findViewById(R.id.date_table);
        dateLabel = (TextView) dateTable.findViewById(R.id.date_label);
        startDateView = (TextView) dateTable.findViewById(R.id.start_date);
        startTimeView = (TextView) dateTable.findViewById(R.id.start_time);
        startLabel = (TextView) dateTable.findViewById(R.id.start_label);
        endDateView = (TextView) dateTable.findViewById(R.id.end_date);
        endTimeView = (TextView) dateTable.findViewById(R.id.end_time);
        repeatIcon = (ImageView) contentLayout.findViewById(R.id.repeat_icon);
        detailTable = (TableLayout) contentLayout.findViewById(R.id.detail_table);
        placeLabel = (TextView) detailTable.findViewById(R.id.place_label);
        placeView = (TextView) detailTable.findViewById(R.id.place_value);
        peopleLabel = (TextView) detailTable.findViewById(R.id.people_label);
        peopleView = (TextView) detailTable.findViewById(R.id.people_value);
        linkLabel = (TextView) detailTable.findViewById(R.id.link_label);
        linkView = (TextView) detailTable.findViewById(R.id.link_value);
        // Response row views: secondValue and the three option views are rebound by
        // setReminderChoice whenever the status changes.
        firstDetailRow = (TableRow) detailTable.findViewById(R.id.first_detail);
        firstDetailIcon = (ImageView) detailTable.findViewById(R.id.first_detail_icon);
        secondDetailRow = (TableRow) detailTable.findViewById(R.id.second_detail);
        secondLabel = (TextView) secondDetailRow.findViewById(R.id.second_detail_label);
        optionOneView = (TextView) secondDetailRow.findViewById(R.id.second_detail_value_one);
        optionFourView = (TextView) secondDetailRow.findViewById(R.id.second_detail_value_four);
        optionTwoView = (TextView) secondDetailRow.findViewById(R.id.second_detail_value_two);
        secondValue = (TextView) secondDetailRow.findViewById(R.id.second_detail_value);
        noteIcon = (ImageView) contentLayout.findViewById(R.id.note_icon);
        noteLabel = (TextView) contentLayout.findViewById(R.id.note_label);
        noteView = (TextView) contentLayout.findViewById(R.id.note);
        noteIconSecond = (ImageView) contentLayout.findViewById(R.id.note_icon_second);
        noteLayout = (LinearLayout) scrollView.findViewById(R.id.note_layout);
        noteTitleView = (TextView) noteLayout.findViewById(R.id.note_title);
        noteAction = (TextView) noteLayout.findViewById(R.id.action);
        photoContainer = (RelativeLayout) contentLayout.findViewById(R.id.photo_container);

        // テーマロード
        ThemeLoader.DetailDesign design = ThemeLoader.getInstance(
                getActivity().getApplicationContext()).detailDesign;

        // ヘッダー表示設定
        headerTitle.setText(R.string.event_detail);
        headerLeftButton.setText(R.string.edit);
        headerRightButton.setText(R.string.delete);
        headerTitle.setVisibility(View.VISIBLE);
        headerLeftButton.setVisibility(View.VISIBLE);
        headerRightButton.setVisibility(View.VISIBLE);
        // A single EditClickListener serves both header buttons; onPostExecute enables or disables
        // the right one according to the calendar's access level.
        EditClickListener editListener = new EditClickListener(this);
        headerLeftButton.setOnClickListener(editListener);
        headerRightButton.setOnClickListener(editListener);

        // フッター表示設定
        footerLeftButton.setText(R.string.create_event);
        footerCenterButton.setText(R.string.calendar_select);
        footerRightButton.setText(R.string.logout);
        footerLeftButton.setVisibility(View.VISIBLE);
        footerCenterButton.setVisibility(View.VISIBLE);
        footerRightButton.setVisibility(View.VISIBLE);
        // All three footer buttons share one listener.
        FooterClickListener listener = new FooterClickListener(this);
        footerLeftButton.setOnClickListener(listener);
        footerCenterButton.setOnClickListener(listener);
        footerRightButton.setOnClickListener(listener);

        // フォント設定
        applyFont(titleFont, titleView);
        applyFont(labelFont, dateLabel);
        applyFont(labelFont, startLabel);
        applyFont(labelFont, placeLabel);
        applyFont(labelFont, peopleLabel);
        applyFont(labelFont, linkLabel);
        applyFont(labelFont, secondLabel);
        applyFont(labelFont, noteLabel);
        applyFont(labelFont, noteTitleView);
        applyFont(valueFont, subtitleView);
        applyFont(valueFont, startDateView);
        applyFont(valueFont, startTimeView);
        applyFont(valueFont, endDateView);
        applyFont(valueFont, endTimeView);
        applyFont(valueFont, placeView);
        applyFont(valueFont, peopleView);
        applyFont(valueFont, linkView);
        applyFont(valueFont, optionOneView);
        applyFont(valueFont, optionFourView);
        applyFont(valueFont, optionTwoView);
        applyFont(valueFont, secondValue);
        applyFont(valueFont, noteView);

        // カラーデザイン設定
        // 背景色設定
        if (null != design && 0 != design.screenColor) {
            rootLayout.setBackgroundColor(design.screenColor);
        }
        if (null != design && 0 != design.detailBackgroundColor) {
            // The content area gets a rounded fill in the theme's detail color.
            GradientDrawable colorDrawable = new GradientDrawable();
            colorDrawable.setColor(design.detailBackgroundColor);
            colorDrawable.setCornerRadius(getResources().getDimension(R.dimen.detail_radius));
            contentLayout.setBackgroundDrawable(colorDrawable);
        }
        ActionClickListener actionListener = new ActionClickListener(this);
        actionButton.setOnClickListener(actionListener);
        noteAction.setOnClickListener(actionListener);

        // グローバルレイアウトリスナ
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // 画像オブザーバ
        mediaChanged = false;
        // The observer only raises a flag; onResume rebuilds the photo grid when it is set.
        // onPause clears the flag, so only changes seen between pause and resume trigger a
        // rebuild.
        mediaObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                mediaChanged = true;
            }
        };
        // notifyForDescendants is true, so changes to single image URIs under the external
        // collection also raise the flag.
        getActivity().getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                mediaObserver);

        return rootLayout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDestroyView() {
		// Undoes what onCreateView set up: the layout listener, the media observer, a running
		// thumbnail task and the drawables under rootLayout.
		super.onDestroyView();
		// グローバルレイアウトリスナ
		rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		// 画像オブザーバ
		getActivity().getContentResolver().unregisterContentObserver(
				mediaObserver);
		// サムネイルロードタスク終了
		if (null != thumbnailTask) {
			if (thumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
				thumbnailTask.cancel(true);
			}
		}

		// Drawables are released after the task is cancelled, so a task that is no longer running
		// adds no new cells.
		RefillsApplication.unbindDrawables(rootLayout);

    }

    /**
     * 拡張タームを追加。
     * 
     * @param labelResource ラベルリソースＩＤ
     * @param array 項目名
     */
    public final void addDetailRows(int labelResource, ArrayList array) {

        // 拡張項目
        int marginTop =
                getResources().getDimensionPixelSize(R.dimen.detail_margin_vertical);
        // Adds one row per name. Only the first row gets a label, formatted with the group size as
        // its argument, for example three names give one labelled row and two rows with blank
        // labels. Each row goes into detailTable and detailRows so the next load can remove it.
        int marginStart =
                getResources().getDimensionPixelSize(R.dimen.detail_margin_start);
        for (int index = 0; index < array.size(); index++) {
            firstDetailRow.setVisibility(View.VISIBLE);
            firstDetailIcon.setVisibility(View.VISIBLE);

            // 左側ラベル
            TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
            TextView labelView = new TextView(getActivity());
            if (0 == index) {
                applyFont(labelFont, labelView);
                labelView.setSingleLine();
                labelView.setText(getString(labelResource, array.size()));
                rowParams.setMargins(0, marginTop, 0, 0);
            }
            TableRow.LayoutParams cellParams = new TableRow.LayoutParams();

            // 右側値
            TextView valueView = new TextView(getActivity());
            applyFont(valueFont, valueView);
            valueView.setText((CharSequence) array.get(index));
            valueView.setSingleLine();
            valueView.setPadding(marginStart, 0, 0, 0);
            TableRow.LayoutParams cellParams2 = new TableRow.LayoutParams();
            cellParams2.span = 4;

            // 参加者
            TableRow row = new TableRow(getActivity());
            detailTable.addView(row, rowParams);
            row.addView(labelView, cellParams);
            row.addView(valueView, cellParams2);
            detailRows.add(row);
         }
      }

    /**
     * フォントを設定。
     * 
     * @param design フォントデザイン
     * @param view テキストビュー
     */
    public static void applyFont(FontDesign design, TextView view) {
        // Zero or null attributes leave the view's own values in place. setTextSize with one
        // argument uses scaled pixels, and the style is applied together with the typeface.
        if (0f < design.fontSize) {
            view.setTextSize(design.fontSize);
        }
        if (0 != design.fontColor) {
            view.setTextColor(design.fontColor);
        }
        if (null != design.typeface) {
            view.setTypeface(design.typeface, design.fontStyle);
        }
    }

    /**
     * イベント削除。
     * 
     * @param type 削除種別
     */
    public final void deleteEvent(int type) {
        // type comes from the dialog callbacks: 0 deletes the whole event, while 1, 3 and 2 call
        // deleteEventOccurrence with different last arguments, and 2 also passes endTime. Any
        // other type leaves result false and shows the failure dialog.
        boolean result = false;
        CalendarEventController controller = CalendarEventController.getInstance(
                getActivity().getApplicationContext());

        switch (type) { // 削除種別
            case 0:
                result = controller.deleteEvent(eventId);
                break;
            case 1:
                result = controller.deleteEventOccurrence(
                        eventId, beginTime, 0, 
                        2);
                break;
            case 3:
                result = controller.deleteEventOccurrence(eventId, beginTime, 0,
                        1);
                break;
            case 2:
                result = controller.deleteEventOccurrence(eventId, beginTime, endTime,
                        0);
                break;
            default:
        }
        // On success, the photo control rows for the event are deleted, an upload sync may be
        // requested, other views are told events changed, and the activity finishes.
        if (result) {
            String syncEid = controller.getSyncEid(eventId);

            // Activityの場合はそのアプリケーションコンテキストを使用
            Context context = getActivity().getApplicationContext();
            if (context instanceof Activity) {
                context = ((Activity) context).getApplicationContext();
            }

            // The helper opens the photo control database by name at version 1; it is used only
            // when there is a sync key to delete.
            EventPhotoControl.PhotoControlDbHelper helper =
                    new EventPhotoControl.PhotoControlDbHelper(context,
                "event_photo_control_database.db", null, 1);

            // 写真公開制御の削除
            if (!TextUtils.isEmpty(syncEid)) {
                ArrayList idList = new ArrayList();
                idList.add(syncEid);
                // Deletes every control row whose event_id equals the sync key, then closes the
                // database.
                SQLiteDatabase database = helper.getWritableDatabase();
                database.delete("event_photos_control_table",
                        "event_id = ? ", 
                                (String[]) idList.toArray(new String[] {}));
                database.close();
            }

            // サーバ同期
            if (!settings.isSkipUploadSync()) {
                // An upload sync is requested only when isSkipUploadSync returns false. The change
                // notice and finish happen either way.
                CalendarHelper.requestCalendarSyncWithUpload();
            }

            RefillsApplication.notifyEventsChanged(getActivity().getApplicationContext());
            getActivity().finish();
        } else {
            // The failure dialog uses id 3, and confirming it reaches onDialogChoice case 3, which
            // also notifies and finishes the activity.
            ConfirmDialog dlg = ConfirmDialog.newInstance(
                    this,
                    3, null,
                    getString(R.string.confirm_delete_event_fail),
                    getString(R.string.cancel), null, null, false);
            dlg.show(getActivity().getSupportFragmentManager(), "failed_delete_event");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDialogChoice(int which) {
        // which is the id given to ConfirmDialog.newInstance. Id 1 deletes a single event
        // directly, or opens the repeating-event dialog with id 2; id 2 deletes with type 1; id 3
        // closes the screen after the failure dialog.
        switch (which) {
            case 1:
                if(repeating) {
                    // The extra warning line appears only when the event has a sync id. This
                    // dialog's other two buttons reach onDialogAltChoice and onDialogOtherChoice,
                    // which map id 2 to delete types 2 and 3.
                    ConfirmDialog dlg = ConfirmDialog.newInstance(
                            this,
                            2,
                            null, getString(R.string.confirm_select_delete_repeating_event),
                                (!TextUtils.isEmpty(repeatId) 
                                        ? getString(R.string.warn_delete_repeating_event2) : null),
                            getString(R.string.delete_one), getString(R.string.delete_repeat), true);
                    dlg.show(getActivity().getSupportFragmentManager(), "delete_repeat_event");
                } else {
                    deleteEvent(0); 
                }
                break;
            case 2:
                deleteEvent(1);
                break;
            case 3:
                RefillsApplication.notifyEventsChanged(getActivity().getApplicationContext());
                getActivity().finish();
                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDialogAltChoice(int which) {
        // Only dialog id 2 is handled here.
        switch (which) {
            case 2:
                deleteEvent(2);
                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDialogOtherChoice(int which) {
        // Only dialog id 2 is handled here.
        switch (which) {
            case 2:
                deleteEvent(3);
                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onGlobalLayout() {
        // Runs on each layout pass; the stored width is read once by a thumbnail task after its
        // wait loop, so later resizes affect only new tasks. The height is read and discarded.
        int weight = photoContainer.getWidth();
        photoContainer.getHeight();
        photoWidth = weight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPause() {
        // A response chosen on screen is written here. A repeating event gets an exception event
        // for this instance's times, while any other event updates the attendee matched by
        // repeatKey. Copying reminder into originalReminder afterwards stops a second pause from
        // writing it again.
        super.onPause();
        mediaChanged = false;
        if (originalReminder != reminder) { // 参加ステータス
            CalendarEventController controller = CalendarEventController.getInstance(
                    getActivity().getApplicationContext());
            if (repeating) { // 繰り返し予定
                controller.createExceptionEvent(eventId, beginTime, endTime, reminder);
            } else {
                controller.updateAttendeeStatus(eventId, repeatKey, reminder);
            }

            // サーバ同期
            if (!settings.isSkipUploadSync()) {
                CalendarHelper.requestCalendarSyncWithUpload();
            }

            RefillsApplication.notifyEventsChanged(getActivity());
            originalReminder = reminder;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResume() {
        // Rebuilds the photo grid only when the observer saw a media change since the last pause.
        super.onResume();
        if (mediaChanged) {
            if (null != thumbnailTask) {
                if (thumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
                    thumbnailTask.cancel(true);
                }
            }
            thumbnailTask =
                    new ThumbnailLoadTask(eventId, beginTime, endTime, allDay, permission);
            thumbnailTask.execute(new Void[] {});
            mediaChanged = false;
        }
    }

    /**
     * 参加回答選択肢を設定。
     * 
     * @param eventId イベントID
     * @param eventKey 参加者照合キー
     * @param reminder 参加ステータス
     */
    public final void setReminderChoice(long eventId, String eventKey, int reminder) {
        // The current status is shown in the label font as plain text with no listener, and the
        // other choices become underlined and clickable. Only 1, 2 and 4 are recognised; any other
        // value, such as 0, leaves all three clickable. Each click only changes reminder and
        // redraws, and nothing is saved until onPause.
        switch (reminder) {
            case 1:
                applyFont(labelFont, optionOneView);
                optionOneView.setText(R.string.response_one);
                optionOneView.setOnClickListener(null);
                bindOptionFour(eventId, eventKey);
                bindOptionTwo(eventId, eventKey);
                break;
            case 2:
                bindOptionOne(eventId, eventKey);
                bindOptionFour(eventId, eventKey);
                applyFont(labelFont, optionTwoView);
                optionTwoView.setText(R.string.response_two);
                optionTwoView.setOnClickListener(null);
                break;
            case 4:
                bindOptionOne(eventId, eventKey);
                applyFont(labelFont, optionFourView);
                optionFourView.setText(R.string.response_four);
                optionFourView.setOnClickListener(null);
                bindOptionTwo(eventId, eventKey);
                break;
            default:
                bindOptionOne(eventId, eventKey);
                bindOptionFour(eventId, eventKey);
                bindOptionTwo(eventId, eventKey);
                break;
        }
    }

    /**
     * 選択肢１のバインド。
     * 
     * @param eventId イベントID
     * @param eventKey 参加者照合キー
     */
    public final void bindOptionOne(final long eventId, final String eventKey) {
        // The underline spans the whole text; getSpanFlags on a span not yet attached returns 0,
        // so no special span flags are used.
        applyFont(valueFont, optionOneView);
        String optionOneString = getString(R.string.response_one);
        Spannable.Factory factory = Spannable.Factory.getInstance();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        Spannable spannable = factory.newSpannable(optionOneString);
        spannable.setSpan(underlineSpan, 0, optionOneString.length(), spannable.getSpanFlags(underlineSpan));
        optionOneView.setText(spannable, TextView.BufferType.SPANNABLE);
        optionOneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the choice in the shared field and redraws all three options, which
                // turns this one into the plain selected text.
                reminder = 1;
                setReminderChoice(eventId, eventKey, reminder);
            }
        });
    }

    /**
     * 選択肢２のバインド。
     * 
     * @param eventId イベントID
     * @param eventKey 参加者照合キー
     */
    public final void bindOptionTwo(final long eventId, final String eventKey) {
        // Same pattern as bindOptionOne, for status 2.
        applyFont(valueFont, optionTwoView);
        String optionTwoString = getString(R.string.response_two);
        Spannable.Factory factory = Spannable.Factory.getInstance();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        Spannable spannable = factory.newSpannable(optionTwoString);
        spannable.setSpan(underlineSpan, 0, optionTwoString.length(), spannable.getSpanFlags(underlineSpan));
        optionTwoView.setText(spannable, TextView.BufferType.SPANNABLE);
        optionTwoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminder = 2;
                setReminderChoice(eventId, eventKey, reminder);
            }
        });
    }

    /**
     * 選択肢４のバインド。
     * 
     * @param eventId イベントID
     * @param eventKey 参加者照合キー
     */
    public final void bindOptionFour(final long eventId, final String eventKey) {
        // Same pattern as bindOptionOne, for status 4.
        applyFont(valueFont, optionFourView);
        String optionFourString = getString(R.string.response_four);
        Spannable.Factory factory = Spannable.Factory.getInstance();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        Spannable spannable = factory.newSpannable(optionFourString);
        spannable.setSpan(underlineSpan, 0, optionFourString.length(), spannable.getSpanFlags(underlineSpan));
        optionFourView.setText(spannable, TextView.BufferType.SPANNABLE);
        optionFourView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminder = 4;
                setReminderChoice(eventId, eventKey, reminder);
            }
        });
    }

}
