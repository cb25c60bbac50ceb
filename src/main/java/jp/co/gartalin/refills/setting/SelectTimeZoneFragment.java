/*
 * Lets the user choose which time zone the Calendar provider uses, by reading and writing the time
 * zone rows of its CalendarCache table. A loader reads the stored type and home zone. It builds a
 * list with an automatic row, a current or home zone row, and every available Java time zone ID
 * that matches the search text. onViewCreated and each search submission restart that single
 * loader, and its callbacks put the result into the RecyclerView adapter. Tapping a row runs an
 * AsyncTask that writes the choice to CalendarCache in one batch, refreshes AppSettings, notifies
 * the host and asks the loader to reload. The view fields exist only between onCreateView and
 * onDestroyView, and loader callbacks dereference them, so onDestroyView destroys the loader
 * before clearing them.
 */
package jp.co.gartalin.refills.setting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.TimeZone;

import app.support.ResultHoldingLoader;
import app.ui.TaskExecutor;
import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SelectTimeZoneFragment extends Fragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Column order matters: TimeZoneLoader reads the key from column 0 and the value from column 1
     * by position.
     */
    public static final String[] PROJECTION = new String[]{
            CalendarCache.KEY, CalendarCache.VALUE,
    };

    /**
     * Selection argument for the KEY=? update that targets the time zone type row.
     */
    public static final String[] TIMEZONE_TYPE_ARGS = new String[]{
            CalendarCache.KEY_TIMEZONE_TYPE,
    };

    /**
     * Selection argument for the KEY=? update that targets the row holding the home time zone ID.
     */
    public static final String[] TIMEZONE_INSTANCES_ARGS = new String[]{
            CalendarCache.KEY_TIMEZONE_INSTANCES,
    };

    /**
     * Set only when the host activity implements the interface; otherwise it stays null, and
     * onPostExecute checks for that before calling it.
     */
    public TimeZoneChangeListener listener;
    public Toolbar         toolbar;
    public SearchView      searchView;
    public RecyclerView    recyclerView;
    public TextView        emptyText;
    public ProgressBar     progressBar;
    public TimeZoneAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TimeZoneChangeListener) {
            this.listener = (TimeZoneChangeListener) context;
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the toolbar navigation icon; in any host other than SelectTimeZoneActivity,
        // tapping back does nothing.
        Activity activity = this.getActivity();
        if (activity instanceof SelectTimeZoneActivity) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_select_timezone, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        RelativeLayout contentLayout = view.findViewById(R.id.content_layout_rl);
        RecyclerView recyclerView = contentLayout.findViewById(R.id.recyclerview);
        TextView emptyView = contentLayout.findViewById(R.id.empty_tv);
        ProgressBar progress_bar = contentLayout.findViewById(R.id.progress_bar);

        toolbar.setTitle(R.string.pref_calendar_timezone_title);
        toolbar.inflateMenu(R.menu.options_menu);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // Routes the back arrow to this fragment's onClick.
        toolbar.setNavigationOnClickListener(this);

        Menu menu = toolbar.getMenu();
        MenuItem item = menu.findItem(R.id.toolbar_search_item);
        // The search view comes from the menu's action view, so the menu must be inflated first;
        // onViewCreated reads its query.
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(this);

        FragmentActivity context = getActivity();
        LinearLayoutManager lm = new LinearLayoutManager(context);
        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        // A new adapter has null items and reports zero rows until the first load finishes.
        TimeZoneAdapter adapter = new TimeZoneAdapter();

        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);

        // メンバ変数へ格納
        this.toolbar = toolbar;
        this.searchView = searchView;
        this.recyclerView = recyclerView;
        this.emptyText = emptyView;
        this.progressBar = progress_bar;
        this.adapter = adapter;

        return view;
    }

    @Override
    public void onDestroyView() {

        // ロード中の処理をキャンセル
        this.getLoaderManager().destroyLoader(LOADER_ID_TIME_ZONE);

        // リストをクリア、アダプタの接続を解除
        this.adapter.items = null;
        this.adapter.notifyDataSetChanged();
        this.recyclerView.setAdapter(null);
        this.adapter = null;

        // リスナ解除
        this.toolbar.setOnMenuItemClickListener(null);
        this.searchView.setOnQueryTextListener(null);

        // メンバ変数をクリア
        this.toolbar = null;
        this.searchView = null;
        this.recyclerView = null;
        this.emptyText = null;
        this.progressBar = null;

        super.onDestroyView();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns false, so no menu item is consumed here; the search item works through its own
        // action view.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // 現在のフィルター条件を取得
        String filter = searchView.getQuery().toString();

        // タイムゾーンリストを読み込む
        LoaderManager lm = getLoaderManager();

        Bundle args = new Bundle();
        args.putString(LOADER_ARGS_KEY_TIME_ZONE_FILTER, filter);

        // restartLoader, not initLoader, discards any previous loader with this ID, so each view
        // creation reloads from CalendarCache.
        lm.restartLoader(LOADER_ID_TIME_ZONE, args, new TimeZoneLoaderCallbacks());
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // NOP
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        LoaderManager lm = getLoaderManager();

        Bundle args = new Bundle();
        args.putString(LOADER_ARGS_KEY_TIME_ZONE_FILTER, query);

        // A restart is needed because TimeZoneLoader keeps its filter in a final field; each
        // submit builds a new loader.
        lm.restartLoader(LOADER_ID_TIME_ZONE, args, new TimeZoneLoaderCallbacks());

        // true tells the SearchView the submission was handled.
        return true;
    }

    /**
     * Called on the host after a write changed at least one CalendarCache row.
     */
    public interface TimeZoneChangeListener {

        void onTimeZoneChanged();
    }

    /*         */
    /*  List   */
    /*         */

    public static final class TimeZoneListItem {

        /**
         * timeZoneId and description are null on the automatic row; description is null on every
         * plain ID row.
         */
        public final String displayName;
        public final String timeZoneId;
        public final String description;
        public final boolean selected;

        public TimeZoneListItem(String displayName, String timeZoneId, String description, boolean selected) {
            this.displayName = displayName;
            this.timeZoneId = timeZoneId;
            this.description = description;
            this.selected = selected;
        }

        @Override
        public String toString() {
            return "TimeZoneListItem{" +
                    "displayName='" + displayName + '\'' +
                    ", timeZoneId='" + timeZoneId + '\'' +
                    ", description='" + description + '\'' +
                    ", isSelected=" + selected +
                    '}';
        }
    }

    /**
     * Its items list is replaced wholesale by onLoadFinished and set to null by onDestroyView.
     */
    public final class TimeZoneAdapter extends RecyclerView.Adapter {

        public ArrayList<TimeZoneListItem> items = null;

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the RecyclerView can lay out before loading or
            // after teardown.
            return (items == null) ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            TimeZoneViewHolder vh = (TimeZoneViewHolder) holder;
            // Row 0 is the automatic choice, row 1 is the current or home zone, and the rest are
            // the filtered IDs.
            TimeZoneListItem item = items.get(position);

            String displayName = item.displayName;
            String timeZoneId = item.timeZoneId;
            String description = item.description;

            // The holder keeps the bound ID for its click handler; rebinding a recycled holder
            // overwrites these values.
            vh.displayName = displayName;
            vh.timeZoneId = item.timeZoneId;
            vh.description = item.description;

            vh.tvTitle.setText(displayName);
            vh.tvSubtitle.setText(timeZoneId);
            vh.tvDescription.setText(description);
            // Checked state comes from the loaded item, so a tap's checkbox change lasts only
            // until the row is rebound or the list reloads.
            vh.checkBox.setChecked(item.selected);

            // テキスト空の場合は非表示
            vh.tvSubtitle.setVisibility(TextUtils.isEmpty(timeZoneId) ? View.GONE : View.VISIBLE);
            vh.tvDescription.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // view と view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_twoline_checkbox, parent, false);
            TimeZoneViewHolder vh = new TimeZoneViewHolder(view);

            return vh;
        }
    }

    /**
     * Each holder is also the click listener for its whole row.
     */
    public final class TimeZoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView tvTitle;
        public final TextView tvSubtitle;
        public final TextView tvDescription;
        public final CheckBox checkBox;

        public String displayName;
        public String timeZoneId;
        public String description;

        public TimeZoneViewHolder(View view) {
            super(view);
            LinearLayoutCompat listText = view.findViewById(R.id.list_text);

            this.tvTitle = listText.findViewById(R.id.title_tv);
            this.tvSubtitle = listText.findViewById(R.id.subtitle_tv);
            this.tvDescription = listText.findViewById(R.id.description_tv);
            this.checkBox = view.findViewById(R.id.checkbox);

            // The whole row is clickable, not just the checkbox.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            RecyclerView rv = recyclerView;
            TimeZoneViewHolder vh;
            CheckBox cb;

            // Only attached child views are visited; rows off screen get their state again from
            // the reload that onPostExecute requests.
            int count = rv.getChildCount();
            for (int i = 0; i < count; ++i) {
                View child = rv.getChildAt(i);
                vh = (TimeZoneViewHolder) rv.getChildViewHolder(child);
                cb = vh.checkBox;
                // Compares by reference, so only this holder's checkbox ends up checked.
                cb.setChecked(checkBox == cb);
            }

            FragmentActivity a = SelectTimeZoneFragment.this.getActivity();
            // Only the automatic row has a null or empty ID; tapping any other row selects home
            // mode with that row's ID.
            boolean autoTz = TextUtils.isEmpty(timeZoneId);

            UpdateTimeZoneTask task = new UpdateTimeZoneTask(a, autoTz, timeZoneId);
            TaskExecutor.executeTask(task);
        }

        @Override
        public String toString() {
            return "TimeZoneViewHolder{" +
                    "tvTitle=" + tvTitle +
                    ", tvSubtitle=" + tvSubtitle +
                    ", tvDescription=" + tvDescription +
                    ", checkBox=" + checkBox +
                    ", displayName='" + displayName + '\'' +
                    ", timeZoneId='" + timeZoneId + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    /*                        */
    /*  AsyncTask and Loader  */
    /*                        */

    public final class UpdateTimeZoneTask extends AsyncTask {

        /**
         * The application context is kept, so the running task does not hold the activity.
         */
        public final Context context;
        public final boolean autoTimeZone;
        public final String  timeZoneId;

        public UpdateTimeZoneTask(FragmentActivity activity, boolean autoTimeZone, String timeZoneId) {
            this.context = activity.getApplicationContext();
            this.autoTimeZone = autoTimeZone;
            this.timeZoneId = timeZoneId;
        }

        @Override
        public Object doInBackground(Object[] args) {

            Context context = this.context;

            // Sized for the largest case, home mode, which has two updates.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>(2);
            ContentProviderOperation.Builder builder;
            String[] selectionArgs;

            // Automatic mode sets only the type row and leaves the stored home zone ID unchanged.
            if (autoTimeZone) {
                // 端末から直接時刻を取得 TZ=[端末TZ]
                selectionArgs = TIMEZONE_TYPE_ARGS;

                builder = ContentProviderOperation.newUpdate(CalendarCache.URI);
                builder.withValue(CalendarCache.VALUE, CalendarCache.TIMEZONE_TYPE_AUTO);
                builder.withSelection(CalendarCache.KEY + "=?", selectionArgs);
                ops.add(builder.build());

            } else {
                // 指定のタイムゾーンで時刻を表示します → TZ と TIMEZONE_INSTANCE にセット
                selectionArgs = TIMEZONE_TYPE_ARGS;

                builder = ContentProviderOperation.newUpdate(CalendarCache.URI);
                builder.withValue(CalendarCache.VALUE, CalendarCache.TIMEZONE_TYPE_HOME);
                builder.withSelection(CalendarCache.KEY + "=?", selectionArgs);
                ops.add(builder.build());

                String value      = timeZoneId;
                String[] selectionArgs2 = TIMEZONE_INSTANCES_ARGS;

                builder = ContentProviderOperation.newUpdate(CalendarCache.URI);
                builder.withValue(CalendarCache.VALUE, value);
                builder.withSelection(CalendarCache.KEY + "=?", selectionArgs2);
                ops.add(builder.build());
            }

            // Sums rows updated across operations. For example, home mode updating both existing
            // rows gives 2; if neither key row exists, the result is 0.
            int count = 0;
            try {
                String destination = CalendarContract.AUTHORITY;
                ContentResolver cr = context.getContentResolver();
                // SecurityException is thrown here when the app lacks write access to the calendar
                // provider.
                ContentProviderResult[] results = cr.applyBatch(destination, ops);

                for (ContentProviderResult result : results) {
                    count += result.count;
                }

                // タイムゾーン設定を更新
                AppSettings settings = AppSettings.getInstance(context);
                settings.refreshTimeZoneSettings(context);
            } catch (SecurityException e) {
                e.printStackTrace();
                // -1 marks a permission failure; onPostExecute treats it like no change.
                return -1; // 権限なし時
            } catch (RemoteException | OperationApplicationException e) {
                // On these failures count is still 0, because it is only summed after applyBatch
                // returns.
                e.printStackTrace();
            }

            return count;
        }

        @Override
        public void onPostExecute(Object result) {

            Context context = this.context;
            // Safe to unbox: doInBackground returns an Integer on every path.
            int updated = (int) result;
            SelectTimeZoneFragment fragment = SelectTimeZoneFragment.this;

            // The application notification and the host callback run only when at least one row
            // actually changed.
            if (updated > 0) {
                RefillsApplication.notifyTimeZoneChanged(context);
                if ((int) result > 0) {
                    if (fragment.listener != null) {
                        fragment.listener.onTimeZoneChanged();
                    }
                }
            }

            // The fragment may have been detached while the task ran; its LoaderManager must not
            // be used then.
            if (!fragment.isAdded()) {
                return;
            }
            LoaderManager lm = fragment.getLoaderManager();
            Loader loader = lm.getLoader(LOADER_ID_TIME_ZONE);

            if (loader != null) {
                // Tells a started loader to reload, so the checkmarks reflect what was just
                // stored, including after a failed write.
                loader.onContentChanged();
            }
        }
    }

    private static final String LOADER_ARGS_KEY_TIME_ZONE_FILTER = "LOADER_ARGS_KEY_TIME_ZONE_FILTER";

    private static final int LOADER_ID_TIME_ZONE = 0;

    /**
     * Static, so a background load holds only the activity context, not the fragment.
     */
    public static final class TimeZoneLoader extends ResultHoldingLoader<ArrayList<TimeZoneListItem>> {

        /**
         * Null or empty means every available ID is listed.
         */
        public final String filter;

        public TimeZoneLoader(FragmentActivity activity, String filter) {
            super(activity);
            this.filter = filter;
        }

        @Override
        public ArrayList<TimeZoneListItem> loadInBackground() {

            ArrayList<TimeZoneListItem> items = new ArrayList<>();

            Context context = getContext();
            Resources res = context.getResources();
            ContentResolver cr = context.getContentResolver();
            Cursor cursor;

            boolean autoTz;
            String homeTz = null;

            String timeZoneInstance = CalendarCache.KEY_TIMEZONE_INSTANCES;
            String timeZoneType = CalendarCache.KEY_TIMEZONE_TYPE;

            TimeZone defaultTz = TimeZone.getDefault();

            // 自動, または端末のタイムゾーンを読み込む
            cursor = cr.query(CalendarCache.URI, PROJECTION, null, null, null);
            if (cursor != null) {
                String key, value;

                autoTz = false;
                // Reset before the loop so the scan starts from the first row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    key = cursor.getString(0);
                    value = cursor.getString(1);

                    // Automatic mode wins: the scan stops, and any home ID read earlier is
                    // discarded. The type is compared with the literal "auto".
                    if (TextUtils.equals(key, timeZoneType) && TextUtils.equals(value, "auto")) {
                        autoTz = true;
                        homeTz = null;
                        break;
                    } else if (TextUtils.equals(key, timeZoneInstance)) {
                        homeTz = value;
                    }
                }
                cursor.close();

            } else {
                // NOP
                autoTz = false;
            }

            // [0] Automatic
            String displayName = res.getString(R.string.pref_timezone_auto_label);
            // Checked only in automatic mode; its null ID is what makes a tap choose automatic.
            items.add(new TimeZoneListItem(displayName, null, null, autoTz));

            // In automatic mode, row 1 shows the device default zone unchecked; tapping it
            // switches to home mode with that ID.
            if (autoTz) {
                // [1] 表示中のタイムゾーン
                String id = defaultTz.getID();
                displayName = defaultTz.getDisplayName();
                String description = res.getString(R.string.pref_timezone_current_label);

                items.add(new TimeZoneListItem(displayName, id, description, false));

            } else {
                // [1] ホームタイムゾーン設定
                TimeZone homeTz0 = (homeTz == null) ? defaultTz : TimeZone.getTimeZone(homeTz);
                String id = homeTz0.getID();
                displayName = homeTz0.getDisplayName();
                String description = res.getString(R.string.pref_timezone_home_label);

                items.add(new TimeZoneListItem(displayName, id, description, true));
            }

            // [2]~ ID list
            String[] ids = TimeZone.getAvailableIDs();

            for (String id : ids) {
                displayName = TimeZone.getTimeZone(id).getDisplayName();
                TimeZoneListItem item = new TimeZoneListItem(displayName, id, null, false);

                // フィルタ条件
                if (TextUtils.isEmpty(filter) || displayName.contains(filter) || id.contains(filter)) {
                    items.add(item);
                }

                // 読み込みが打ち切られた場合
                if (isAbandoned()) {
                    break;
                }
            }

            return items;
        }

        @Override
        public void releaseResult(ArrayList<TimeZoneListItem> result) {
            // NOP
        }
    }

    public final class TimeZoneLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public Loader<ArrayList<TimeZoneListItem>> onCreateLoader(int id, Bundle args) {

            SelectTimeZoneFragment fragment = SelectTimeZoneFragment.this;
            // Without an activity no loader is created, and none of the view fields below are
            // touched.
            FragmentActivity activity = fragment.getActivity();
            // 実行中Activityがなければ何もしない
            if (activity == null)
                return null;

            // RecyclerViewを一時的に非表示
            fragment.recyclerView.setVisibility(View.INVISIBLE);
            fragment.emptyText.setVisibility(View.INVISIBLE);
            fragment.progressBar.setVisibility(View.VISIBLE);

            // フィルタ条件
            String filter = null;
            // Missing args leave the filter null, which lists every ID.
            if (args != null) {
                filter = args.getString(LOADER_ARGS_KEY_TIME_ZONE_FILTER);
            }

            // タイムゾーン一覧読み込み実行
            return new TimeZoneLoader(activity, filter);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {

            @SuppressWarnings("unchecked")
            ArrayList<TimeZoneListItem> items = (ArrayList<TimeZoneListItem>) data;
            SelectTimeZoneFragment fragment = SelectTimeZoneFragment.this;
            Activity a = fragment.getActivity();

            // ローダーの完了時はすでにActivityは終了している場合
            // その場合はアダプタのデータ更新やViewの可視状態を設定してはいけない
            if (a == null)
                return;

            // The list always contains at least the two leading rows, so the empty text stays
            // hidden.
            fragment.adapter.items = items;
            fragment.adapter.notifyDataSetChanged();

            fragment.recyclerView.setVisibility(View.VISIBLE);
            fragment.emptyText.setVisibility(View.INVISIBLE);
            fragment.progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // NOP
        }
    }
}
