/*
 * Lists sub folders as rows with a name and a check box, and reports clicks and check changes to
 * the host activity through OnFolderSelectedListener. newInstance packs the parent path, folder
 * paths and display names into the arguments. onActivityCreated reads them back, builds one
 * SubFolder per path with its selected state taken from the callback, sorts the list if asked, and
 * installs a SubFolderAdapter. The host must implement the listener, which onAttach checks;
 * mCallback is null after onDetach.
 */
package jp.co.gartalin.refills.lifelog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import jp.co.gartalin.refills.R;

public class SubFolderListFragment extends ListFragment {


    public static SubFolderListFragment newInstance(String pParentFolderPath
            , String[] pSubFolderPaths, String[] pSubFolderDisplayNames) {

        Arrays.toString(pSubFolderPaths);
        Arrays.toString(pSubFolderDisplayNames);
        SubFolderListFragment fragment = new SubFolderListFragment();

        Bundle arguments = new Bundle();
        arguments.putString(FRAGMENT_ARGS_KEY_PARENT_FOLDER_PATH, pParentFolderPath);
        arguments.putStringArray(FRAGMENT_ARGS_KEY_SUB_FOLDER_PATHS, pSubFolderPaths);
        // A missing names array, or one of a different length, is replaced by an array of nulls as
        // long as the paths. For example, 3 paths and 2 names give three nulls, and every row
        // falls back to its folder's file name.
        if (null == pSubFolderDisplayNames) {
            arguments.putStringArray(FRAGMENT_ARGS_KEY_SUB_FOLDER_DISPLAY_NAMES, new String[pSubFolderPaths.length]);
        } else if (pSubFolderPaths.length != pSubFolderDisplayNames.length) {

            arguments.putStringArray(FRAGMENT_ARGS_KEY_SUB_FOLDER_DISPLAY_NAMES, new String[pSubFolderPaths.length]);
        } else {
            arguments.putStringArray(FRAGMENT_ARGS_KEY_SUB_FOLDER_DISPLAY_NAMES, pSubFolderDisplayNames);
        }
        // Instances made here are never sorted; the list keeps the order of the paths passed in.
        arguments.putBoolean(FRAGMENT_ARGS_KEY_SORT, false);
        fragment.setArguments(arguments);

        return fragment;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {



        SubFolder subFolder = (SubFolder) l.getItemAtPosition(position);


        // The holder is the tag that SubFolderAdapter.getView sets on every row view.
        ViewHolder vh = (ViewHolder) v.getTag();


        // It's already selected. Do nothing.
        if (vh.cbSelected.isChecked()) {

            return;
        }

        // Only a row whose box is unchecked reports a folder click, with that row's full path.
        mCallback.onFolderClicked(subFolder.absolutePath);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        String parentFolderPath = null;
        String[] subFolderPaths = null;
        String[] subFolderDisplayNames = null;
        boolean sort = false;


        // Get fragment arguments
        Bundle arguments = getArguments();
        if (null != arguments) {
            parentFolderPath = arguments.getString(SubFolderListFragment.FRAGMENT_ARGS_KEY_PARENT_FOLDER_PATH);
            subFolderPaths = arguments.getStringArray(SubFolderListFragment.FRAGMENT_ARGS_KEY_SUB_FOLDER_PATHS);
            subFolderDisplayNames = arguments.getStringArray(SubFolderListFragment.FRAGMENT_ARGS_KEY_SUB_FOLDER_DISPLAY_NAMES);
            sort = arguments.getBoolean(SubFolderListFragment.FRAGMENT_ARGS_KEY_SORT, false);

        }


        Arrays.toString(subFolderPaths);
        Arrays.toString(subFolderDisplayNames);


        // The parent path is handed to the host before the rows are built.
        mCallback.setParentPath(parentFolderPath);


        // Create ArrayList
        int size = subFolderPaths.length;
        final ArrayList<SubFolder> subFolders = new ArrayList<SubFolder>(size);



        for (int i = 0; i < size; i++) {



            String s = subFolderPaths[i];
            String displayName = subFolderDisplayNames[i];

            File subFolder = new File(s);

            SubFolder subFolderItem = new SubFolder();

            subFolderItem.absolutePath = s;

            // A null or empty display name falls back to the last path segment; for example
            // "/sdcard/DCIM/Camera" shows as "Camera".
            if (true == TextUtils.isEmpty(displayName)) {

                subFolderItem.displayName = subFolder.getName();
            } else {

                subFolderItem.displayName = displayName;
            }

            // The starting check state comes from the host, so the rows match the host's current
            // selection.
            subFolderItem.selected = mCallback.isSelected(s);

            subFolders.add(subFolderItem);
        }


        if (sort) {
            // Names are compared after lowercasing, so "apple" sorts before "Banana".
            Collections.sort(subFolders,
                    new SubFolderNameComparator()
            );
        }


        // One listener is shared by every row's check box. It reads the folder path from the box's
        // tag and writes the new state into the model list, so recycled rows show the right state,
        // then tells the host.
        checkClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v instanceof CheckBox) {

                    CheckBox cb = (CheckBox) v;

                    String absolutePath = (String) cb.getTag();
                    boolean selected = cb.isChecked();

                    // Every entry with an equal path is updated, so duplicate paths stay in step.
                    for (SubFolder item : subFolders) {
                        if (TextUtils.equals(item.absolutePath, absolutePath)) {
                            item.selected = selected;
                        }
                    }

                    mCallback.onSelectionChanged(absolutePath,selected);
                }
            }
        };



        SubFolderAdapter adapter = new SubFolderAdapter(
                getActivity(),
                subFolders
        );


        setListAdapter(adapter);


        // Text shown when the list is empty
        String emptyText = getString(R.string.subfolderlistfragment_emptyMsg);
        // A custom content view without the standard empty view is rejected, and the empty view
        // is attached only on the first call.
        setEmptyText(emptyText);


    }


    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);


        try {
            // A host activity that doesn't implement the listener fails here with a clearer
            // message than a later cast error would give.
            mCallback = (OnFolderSelectedListener) pActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(pActivity.toString() + " must implement OnFolderSelectedListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

        mCallback =null;
    }


    private static final String FRAGMENT_ARGS_KEY_PARENT_FOLDER_PATH       = "fragment_args_parent_folder_path";
    private static final String FRAGMENT_ARGS_KEY_SUB_FOLDER_PATHS         = "fragment_args_sub_folder_paths";
    private static final String FRAGMENT_ARGS_KEY_SUB_FOLDER_DISPLAY_NAMES = "fragment_args_sub_folder_display_names";
    private static final String FRAGMENT_ARGS_KEY_SORT                     = "fragment_args_sort";


    public OnFolderSelectedListener mCallback;


    public View.OnClickListener checkClickListener;


    public static final class ViewHolder {

        public TextView tvFolderName;
        public CheckBox cbSelected;


        @Override
        public String toString() {

            return String.format(
                    "ViewHolder [tvFolderName=%s, cbSelected=%s]",
                    tvFolderName, cbSelected
            );
        }
    }


    public static final class SubFolder {

        public String absolutePath = null;
        public String displayName  = null;
        public boolean selected    = false;


        @Override
        public String toString() {

            return "SubFolder ["
                    + "absolutePath=" + absolutePath
                    + ", displayName=" + displayName
                    + ", selected=" + selected
                    + "]";
        }
    }


    public static final class SubFolderNameComparator implements Comparator {


        @Override
        public int compare(Object pObj1, Object pObj2) {


            SubFolder subFolder1 = (SubFolder) pObj1;
            SubFolder subFolder2 = (SubFolder) pObj2;



            // Lowercasing both names makes the order ignore case.
            String name1 = subFolder1.displayName.toLowerCase();
            String name2 = subFolder2.displayName.toLowerCase();


            return name1.compareTo(name2);
        }
    }


    public final class SubFolderAdapter extends ArrayAdapter<SubFolder> {

        public SubFolderAdapter(FragmentActivity pContext, ArrayList<SubFolder> folders) {
            super(pContext, 0, folders);
        }


        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {


            View itemView = null;
            ViewHolder itemHolder = null;


            // A new row is inflated and given a holder only when no view is offered for reuse; a
            // reused row brings its holder as its tag.
            if (null == pConvertView) {

                itemView   = View.inflate(getContext(), R.layout.listitem_single_choice, null);
                itemHolder = new ViewHolder();

                itemHolder.tvFolderName = (TextView)  itemView.findViewById(R.id.textview_folder_name);
                itemHolder.cbSelected   = (CheckBox)  itemView.findViewById(R.id.checkbox_selected);
                // The shared listener is attached once, when the row is created, and stays with it
                // through reuse.
                itemHolder.cbSelected.setOnClickListener(checkClickListener);

                itemView.setTag(itemHolder);
            } else {

                itemView   = (View) pConvertView;
                itemHolder = (ViewHolder) itemView.getTag();
            }


            SubFolder subFolder = (SubFolder) getItem(pPosition);
            if (null != subFolder) {

                itemHolder.tvFolderName.setText(subFolder.displayName);
                // The check state and the path tag are reset for each position, because a reused
                // row still carries the last folder it showed.
                itemHolder.cbSelected.setChecked(subFolder.selected);
                itemHolder.cbSelected.setTag(subFolder.absolutePath);
            }


            return itemView;
        }
    }


    public interface OnFolderSelectedListener {

        /**
         * Called with the full path of a clicked row whose box is unchecked.
         */
        void onFolderClicked(String subFolderAbsolutePath);
        boolean isSelected(String subFolderAbsolutePath);
        void onSelectionChanged(String subFolderAbsolutePath, boolean selected);
        void setParentPath(String pParentPath);
    }
}
