/*
 * Lets the user walk the folder tree from the external storage root, tick folders, and on OK hand
 * the ticked absolute paths to AppSettings.addImageTargetFolders before the screen closes.
 * listFolders rebuilds the whole list on each move. selectionMap, keyed by absolute path, carries
 * tick states across moves, so a revisited folder shows its earlier ticks. The back button and the
 * hardware back key climb one level at a time until topDir, the parent of the storage root, where
 * they close the screen. onCreate must assign pathView and selectionMap before its first
 * listFolders call, because listFolders uses both.
 */
package jp.co.gartalin.refills;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/** フォルダを選択するUIを提供します。 */
public class AddTargetFoldersActivity extends ListActivity {
    /**
     * フォルダをリスト表示します。
     * @param folder リスト表示するフォルダ
     */
    public final void listFolders(File folder) {
        // currentDir is set first because the back button compares it with topDir and climbs to
        // its parent.
        currentDir = folder;
        pathView.setText(currentDir.getAbsolutePath());
        
        ArrayList<FolderEntry> tmpFolderList = new ArrayList<FolderEntry>();

        // listFiles returns null when the path is not a readable directory; the loop is then
        // skipped and an empty list is shown.
        File[] elements = currentDir.listFiles();
        if (elements != null) {
            for (File element : elements) {
            	String name = element.getName();
                // Names starting with "." are dropped before the directory test, so hidden folders
                // never appear.
                if (name.startsWith(".")) {
                    // "."で始まる隠しフォルダは処理しない
                } else if (! element.isDirectory()) {
                    // ファイルは処理しない
                } else {
                    FolderEntry folderEntry = new FolderEntry();
                    folderEntry.mFolderName = name;
                    folderEntry.mAbsoluteFolderName = element.getAbsolutePath();
                    // The tick state comes from selectionMap, so a folder that was ticked, left
                    // and listed again stays ticked; a path never touched defaults to unticked.
                    if (selectionMap.containsKey(folderEntry.mAbsoluteFolderName)) {
                        folderEntry.mSelected = selectionMap.get(folderEntry.mAbsoluteFolderName);
                    } else {
                        folderEntry.mSelected = false;
                    }
                    tmpFolderList.add(folderEntry);
                }
            }
        }

        // Names are compared lowercased, so "Music" sorts between "alpha" and "zeta" whatever the
        // case of each name.
        Collections.sort(tmpFolderList, new FolderNameComparator());
        // A fresh adapter replaces the old one and the row objects are rebuilt each time, so only
        // selectionMap keeps state between listings.
        setListAdapter(new FolderAdapter(this, tmpFolderList));
    }

    @Override
    public final void onBackPressed() {
        // Routes the hardware back key through the back button's handler, so it climbs folders
        // instead of closing at once.
        backButton.performClick();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = AppSettings.getInstance(getApplicationContext());

        setTitle(R.string.addFolder);
        setContentView(R.layout.folder_list_screen);

        backButton = (ImageButton)findViewById(R.id.folder_list_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Paths are compared as absolute-path strings; only at topDir does back close the
                // screen.
                if (topDir.getAbsolutePath().equals(currentDir.getAbsolutePath())) {
                    // 最上位のフォルダでは画面を閉じる
                    finish();
                } else {
                    listFolders(currentDir.getParentFile());
                }
            }
        });

        pathView = (TextView)findViewById(R.id.folder_list_text_current);

        Button okButton = (Button)findViewById(R.id.folder_list_button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                ArrayList<String> targetFolderList = new ArrayList<String>();

                // The map also holds folders that were ticked and then unticked, with value false,
                // so only true entries are kept; the order follows HashMap iteration.
                for (String checkedFolder : selectionMap.keySet()) {
                    if ((Boolean) selectionMap.get(checkedFolder)) {
                        targetFolderList.add(checkedFolder);
                    }
                }

                // Only OK writes to AppSettings; cancel and closing through back leave the
                // settings unchanged.
                store.addImageTargetFolders(targetFolderList);
                finish();
            }
        });

        Button cancelButton = (Button)findViewById(R.id.folder_list_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                finish();
            }
        });

        // Created before the listFolders call below, which reads it.
        selectionMap = new HashMap<String, Boolean>(); // フォルダごとの選択状態

        storageRoot = Environment.getExternalStorageDirectory();
        // topDir is one level above the storage root, so the user can climb once above it before
        // back closes the screen.
        topDir = storageRoot.getParentFile();
        listFolders(storageRoot);

    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        FolderEntry folderEntry = (FolderEntry) l.getItemAtPosition(position);
        // A ticked row is not opened; tapping an unticked row descends into that folder.
        if (folderEntry.mSelected) {
            // nop
        } else {
            listFolders(new File(folderEntry.mAbsoluteFolderName));
        }
    }

    public AppSettings store = null;
    public ImageButton backButton = null;

    public TextView pathView = null;

    public File topDir = null;
    public File storageRoot = null;
    public File currentDir = null;

    public HashMap<String, Boolean> selectionMap = null;

    /**
     * One row of the list; mSelected mirrors the selectionMap value for mAbsoluteFolderName.
     */
    public static final class FolderEntry {
        public String mFolderName = null;
        public boolean mSelected = false;
        public String mAbsoluteFolderName = null;

        @Override
        public final String toString() {
            return "SubFolder ["
                    + "mFolderName=" + mFolderName
                    + ", mSelected=" + mSelected
                    + ", mAbsoluteFolderName=" + mAbsoluteFolderName
                    + "]";
        }
    }

    public final class FolderAdapter extends ArrayAdapter<FolderEntry> {
        public FolderAdapter(AddTargetFoldersActivity context, ArrayList<FolderEntry> folderList) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses a
            // default one.
            super(context, 0, folderList);
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View layoutView = convertView;

            // Rows are recycled: a new layout gets a ViewHolder stored as its tag, and a reused
            // one reads it back, so findViewById runs only once per layout.
            if (null == layoutView) {
                layoutView = View.inflate(getContext(), R.layout.folder_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) layoutView.findViewById(R.id.folder_list_item_name);
                viewHolder.checkBox = (CheckBox) layoutView.findViewById(R.id.folder_list_item_checkbox);
                layoutView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) layoutView.getTag();
            }

            final FolderEntry entry = getItem(position);
            if (null != entry) {
                viewHolder.nameView.setText(entry.mFolderName);
                viewHolder.checkBox.setChecked(entry.mSelected);
                // The listener is replaced on every bind, so a recycled checkbox writes to the
                // entry now at this position and not to the one it showed before.
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // By the time onClick runs the checkbox has already toggled, so isChecked
                        // is the new state; it goes to both the row and selectionMap, so
                        // re-binding and the OK button agree.
                        boolean checked = viewHolder.checkBox.isChecked();
                        entry.mSelected = checked;
                        selectionMap.put(entry.mAbsoluteFolderName, checked);
                    }
                });
            }

            return layoutView;
        }
    }

    public static final class ViewHolder {
        public TextView nameView;
        public CheckBox checkBox;

        @Override
        public final String toString() {
            return "ViewHolder ["
                    + "mTvFolderName=" + nameView
                    + ", mCbSelected=" + checkBox
                    + "]";
        }
    }

    /**
     * Expects FolderEntry objects with non-null names, which listFolders always supplies.
     */
    public static final class FolderNameComparator implements Comparator<Object> {
        public final int compare(Object object1, Object object2) {
            FolderEntry entry1 = (FolderEntry) object1;
            FolderEntry entry2 = (FolderEntry) object2;
            String folderName1 = entry1.mFolderName.toLowerCase();
            String folderName2 = entry2.mFolderName.toLowerCase();
            return folderName1.compareTo(folderName2);
        }

    };

}
