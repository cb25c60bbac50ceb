/*
 * Lets the user browse storage folders and pick a font file for one of two slots: primary when the
 * type is 10, fallback otherwise. onCreate starts in the folder of the slot's current font, or at
 * the external storage root when none is set. showDirectory lists that folder's subfolders and
 * then its font files. Tapping a folder enters it, and the up button or Back climbs toward the
 * root. Picking a font, or Clear, writes the path (or an empty string) to the slot's preference
 * key and returns it as "font_file_path" with RESULT_OK; Cancel returns RESULT_CANCELED.
 * currentDirectory is the state shared by the listing, the up button and list clicks.
 */
package jp.co.gartalin.refills;

import app.ui.CalendarHelper;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FontSettingActivity
  extends ListActivity
{
  /**
   * Read from the intent extra "font_setting_type". The value 10 selects the primary slot and any
   * other value selects the fallback slot.
   */
  public int fontSettingType;
  public LinearLayout upButton = null;
  public ImageView pressIndicator = null;
  public TextView pathText = null;
  public File storageRoot = null;
  /**
   * Set by showDirectory, and read by the up button to decide whether to climb or finish.
   */
  public File currentDirectory = null;
  
  /**
   * Hidden entries (names starting with a dot) are skipped. The font check runs before the
   * directory check, so an entry that is both is listed as a font. Directories come first and font
   * files after, each group sorted by lower-cased name.
   */
  public final void showDirectory(File directory)
  {
    currentDirectory = directory;
    pathText.setText(directory.getAbsolutePath());
    ArrayList items = new ArrayList();
    ArrayList directories = new ArrayList();
    ArrayList fontFiles = new ArrayList();
    // listFiles returns null when the folder can't be read. The list then shows empty, but the
    // path text and currentDirectory still move to it.
    File[] files = currentDirectory.listFiles();
    if (files != null)
    {
      for (File file : files)
      {
        if (!file.getName().startsWith("."))
        {
          if (CalendarHelper.isFontFile(file.getPath()))
          {
            FileItem fontItem = new FileItem();
            fontItem.name = file.getName();
            fontItem.path = file.getAbsolutePath();
            // FileAdapter shows the row icon only for directories.
            fontItem.isFontFile = true;
            fontFiles.add(fontItem);
          }
          else if (file.isDirectory())
          {
            FileItem directoryItem = new FileItem();
            directoryItem.name = file.getName();
            directoryItem.path = file.getAbsolutePath();
            directoryItem.isFontFile = false;
            directories.add(directoryItem);
          }
        }
      }
    }
    Collections.sort(directories, new NameComparator());
    Collections.sort(fontFiles, new NameComparator());
    items.addAll(directories);
    items.addAll(fontFiles);
    // Resource 0 is passed because getView inflates its own row layout. mInflater must be set
    // before rows are drawn, since getView uses it without a check.
    FileAdapter adapter = new FileAdapter(this, 0, items);
    adapter.mInflater = ((LayoutInflater)getSystemService("layout_inflater"));
    setListAdapter(adapter);
  }
  
  @Override
  public final void onBackPressed()
  {
    // Back is routed through the up button, so it climbs one folder per press and only leaves the
    // activity at the root.
    upButton.performClick();
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A missing extra defaults to 10, the primary slot.
    fontSettingType = getIntent().getIntExtra("font_setting_type", 10);
    setTitle(fontSettingType == 10 ? getString(R.string.font_setting_primary_title) : getString(R.string.font_setting_secondary_title));
    setContentView(R.layout.font_setting);
    if (Build.VERSION.SDK_INT >= 34)
    {
      View decorView = getWindow().getDecorView();
      // On API 34 and above, the decor view is padded by the window insets so the content stays
      // clear of the system bars.
      ViewCompat.setOnApplyWindowInsetsListener(decorView, new InsetsPaddingListener());
    }
    pressIndicator = ((ImageView)findViewById(R.id.font_setting_up_pressed));
    upButton = ((LinearLayout)findViewById(R.id.font_setting_up));
    upButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        // The root check compares absolute path strings; an exact match or a directory with no parent ends the activity.
        if (storageRoot.getAbsolutePath().equals(currentDirectory.getAbsolutePath()) || currentDirectory.getParentFile() == null)
        {
          setResult(RESULT_CANCELED, new Intent());
          finish();
        }
        else
        {
          // Going up redraws the parent folder's listing and updates currentDirectory.
          showDirectory(currentDirectory.getParentFile());
        }
      }
    });
    upButton.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public final boolean onTouch(View view, MotionEvent event)
      {
        // Returning false lets the click listener still fire.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
          pressIndicator.setVisibility(View.VISIBLE);
        } else if (action == MotionEvent.ACTION_UP) {
          pressIndicator.setVisibility(View.INVISIBLE);
        }
        return false;
      }
    });
    // pathText must be found before the showDirectory call at the end of onCreate, which writes
    // the path into it.
    pathText = ((TextView)findViewById(R.id.font_setting_path));
    ((Button)findViewById(R.id.font_setting_clear)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FontSettingActivity.this).edit();
        if (fontSettingType == 10) {
          // Clearing stores an empty string under the slot's key rather than removing it. commit
          // writes synchronously, before the activity finishes.
          editor.putString(getString(R.string.key_preference_calendar_list_base_font_primary), "");
        } else {
          editor.putString(getString(R.string.key_preference_calendar_list_base_font_fallback), "");
        }
        editor.commit();
        Intent intent = new Intent();
        intent.putExtra("font_file_path", "");
        setResult(RESULT_OK, intent);
        finish();
      }
    });
    ((Button)findViewById(R.id.font_setting_cancel)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
      }
    });
    // storageRoot is set before the starting folder is chosen, because both the empty-path case
    // and the up button depend on it.
    storageRoot = Environment.getExternalStorageDirectory();
    AppSettings settings = AppSettings.getInstance(this);
    String fontPath;
    if (fontSettingType == 10) {
      fontPath = settings.getPrimaryFontPath();
    } else {
      fontPath = settings.getSecondaryFontPath();
    }
    if (fontPath.equals("")) {
      currentDirectory = storageRoot;
    } else {
      // The picker opens in the folder that holds the currently set font.
      currentDirectory = new File(fontPath).getParentFile();
    }
    showDirectory(currentDirectory);
  }
  
  @Override
  public final void onListItemClick(ListView listView, View view, int position, long id)
  {
    FileItem item = (FileItem)listView.getItemAtPosition(position);
    File file = new File(item.path);
    // Fonts are checked first, in the same order as showDirectory, so a row shown as a font is
    // selected rather than entered.
    if (CalendarHelper.isFontFile(item.path))
    {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      if (fontSettingType == 10) {
        editor.putString(getString(R.string.key_preference_calendar_list_base_font_primary), item.path);
      } else {
        editor.putString(getString(R.string.key_preference_calendar_list_base_font_fallback), item.path);
      }
      editor.commit();
      Intent intent = new Intent();
      intent.putExtra("font_file_path", item.path);
      setResult(RESULT_OK, intent);
      finish();
    }
    else if (file.isDirectory())
    {
      showDirectory(file);
    }
  }
  
  @Override
  public final void onStart()
  {
    super.onStart();
    ((RefillsApplication)getApplication()).notifyActivityStarted(this);
  }
  
  /**
   * Rows are recycled through convertView. The icon is made INVISIBLE rather than GONE for fonts,
   * so font names keep the same indent as folder names.
   */
  public final class FileAdapter
    extends ArrayAdapter<FileItem>
  {
    public LayoutInflater mInflater;
    
    public FileAdapter(Context context, int resource, List items)
    {
      super(context, resource, items);
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.font_setting_item, null);
      }
      FileItem item = getItem(position);
      if (item != null)
      {
        ((TextView)convertView.findViewById(R.id.font_setting_item_name)).setText(item.name);
        if (item.isFontFile) {
          convertView.findViewById(R.id.font_setting_item_icon).setVisibility(View.INVISIBLE);
        } else {
          convertView.findViewById(R.id.font_setting_item_icon).setVisibility(View.VISIBLE);
        }
      }
      return convertView;
    }
  }
  
  /**
   * One row: its display name, its absolute path, and whether showDirectory classed it as a font.
   */
  public final class FileItem
  {
    public String name = null;
    public String path = null;
    public boolean isFontFile = false;
  }
  
  /**
   * Sorts by lower-cased name. For example, "apple" comes before "Banana", whereas a plain
   * compareTo would put "Banana" first because capitals sort before lower-case letters.
   */
  public final class NameComparator
    implements Comparator
  {
    public NameComparator() {}
    
    @Override
    public final int compare(Object paramObject1, Object paramObject2)
    {
      FileItem first = (FileItem)paramObject1;
      FileItem second = (FileItem)paramObject2;
      return first.name.toLowerCase().compareTo(second.name.toLowerCase());
    }
  }
}
