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

/**
 * Picks a font file under external storage. On a pick it returns RESULT_OK with "font_file_path"
 * and also commits the path to preferences.
 */
public class FontSettingActivity
  extends ListActivity
{
  public int fontSettingType;
  public LinearLayout upButton = null;
  public ImageView pressIndicator = null;
  public TextView pathText = null;
  public File storageRoot = null;
  public File currentDirectory = null;
  
  /**
   * Rebuilds the list for one directory. Directories come first, then font files, each group
   * sorted by name.
   */
  public final void showDirectory(File paramFile)
  {
    currentDirectory = paramFile;
    pathText.setText(paramFile.getAbsolutePath());
    ArrayList localArrayList = new ArrayList();
    ArrayList localArrayList1 = new ArrayList();
    ArrayList localArrayList2 = new ArrayList();
    // listFiles returns null for an unreadable directory, which gives an empty list.
    File[] arrayOfFile = currentDirectory.listFiles();
    if (arrayOfFile != null)
    {
      for (File localFile : arrayOfFile)
      {
        // Names starting with a dot are skipped, and files that are neither font files nor
        // directories are dropped.
        if (!localFile.getName().startsWith("."))
        {
          if (CalendarHelper.isFontFile(localFile.getPath()))
          {
            FileItem localFileItem = new FileItem();
            localFileItem.name = localFile.getName();
            localFileItem.path = localFile.getAbsolutePath();
            // The flag is true for font files and false for directories. FileAdapter shows the row
            // icon only when it is false, so directories get the icon.
            localFileItem.isDirectory = true;
            localArrayList2.add(localFileItem);
          }
          else if (localFile.isDirectory())
          {
            FileItem localFileItem2 = new FileItem();
            localFileItem2.name = localFile.getName();
            localFileItem2.path = localFile.getAbsolutePath();
            localFileItem2.isDirectory = false;
            localArrayList1.add(localFileItem2);
          }
        }
      }
    }
    // Collections.sort is stable, so names equal ignoring case keep listFiles order.
    Collections.sort(localArrayList1, new NameComparator());
    Collections.sort(localArrayList2, new NameComparator());
    localArrayList.addAll(localArrayList1);
    localArrayList.addAll(localArrayList2);
    FileAdapter localFileAdapter = new FileAdapter(this, 0, localArrayList);
    localFileAdapter.mInflater = ((LayoutInflater)getSystemService("layout_inflater"));
    setListAdapter(localFileAdapter);
  }
  
  /**
   * Back acts like the up button: it climbs one directory, or cancels at the storage root.
   */
  @Override
  public final void onBackPressed()
  {
    upButton.performClick();
  }
  
  @Override
  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // 10 selects the primary font, and any other value the secondary one. The type picks both the
    // title and the preference key.
    fontSettingType = getIntent().getIntExtra("font_setting_type", 10);
    setTitle(fontSettingType == 10 ? getString(R.string.font_setting_primary_title) : getString(R.string.font_setting_secondary_title));
    setContentView(R.layout.font_setting);
    // Window insets pad the decor view only on API 34 and above.
    if (Build.VERSION.SDK_INT >= 34)
    {
      View decorView = getWindow().getDecorView();
      InsetsPaddingListener localInsetsPaddingListener = new InsetsPaddingListener();
      ViewCompat.setOnApplyWindowInsetsListener(decorView, localInsetsPaddingListener);
    }
    pressIndicator = ((ImageView)findViewById(R.id.font_setting_up_pressed));
    upButton = ((LinearLayout)findViewById(R.id.font_setting_up));
    upButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        // The root check compares absolute path strings; an exact match or a directory with no parent ends the activity.
        if (storageRoot.getAbsolutePath().equals(currentDirectory.getAbsolutePath()) || currentDirectory.getParentFile() == null)
        {
          setResult(RESULT_CANCELED, new Intent());
          finish();
        }
        else
        {
          showDirectory(currentDirectory.getParentFile());
        }
      }
    });
    upButton.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public final boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent)
      {
        // Returning false lets the click listener still fire.
        int action = paramAnonymousMotionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
          pressIndicator.setVisibility(View.VISIBLE);
        } else if (action == MotionEvent.ACTION_UP) {
          pressIndicator.setVisibility(View.INVISIBLE);
        }
        return false;
      }
    });
    pathText = ((TextView)findViewById(R.id.font_setting_path));
    ((Button)findViewById(R.id.font_setting_clear)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        // Clearing stores an empty path and returns OK with an empty "font_file_path". commit()
        // writes synchronously before finish().
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FontSettingActivity.this).edit();
        if (fontSettingType == 10) {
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
      public final void onClick(View paramAnonymousView)
      {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
      }
    });
    storageRoot = Environment.getExternalStorageDirectory();
    AppSettings settings = AppSettings.getInstance(this);
    String fontPath;
    if (fontSettingType == 10) {
      fontPath = settings.getPrimaryFontPath();
    } else {
      fontPath = settings.getSecondaryFontPath();
    }
    // An empty stored path starts at the storage root; otherwise the listing opens at the folder
    // holding the current font.
    if (fontPath.equals("")) {
      currentDirectory = storageRoot;
    } else {
      currentDirectory = new File(fontPath).getParentFile();
    }
    showDirectory(currentDirectory);
  }
  
  @Override
  public final void onListItemClick(ListView paramListView, View paramView, int paramInt, long paramLong)
  {
    FileItem item = (FileItem)paramListView.getItemAtPosition(paramInt);
    File file = new File(item.path);
    // Font files end the pick and directories are opened. Anything else is ignored.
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
   * Reuses convertView when given. Rows inflate without a parent.
   */
  public final class FileAdapter
    extends ArrayAdapter<FileItem>
  {
    public LayoutInflater mInflater;
    
    public FileAdapter(Context paramContext, int paramInt, List paramList)
    {
      super(paramContext, paramInt, paramList);
    }
    
    @Override
    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      if (paramView == null) {
        paramView = mInflater.inflate(R.layout.font_setting_item, null);
      }
      FileItem localFileItem = (FileItem)getItem(paramInt);
      if (localFileItem != null)
      {
        ((TextView)paramView.findViewById(R.id.font_setting_item_name)).setText(localFileItem.name);
        if (localFileItem.isDirectory) {
          paramView.findViewById(R.id.font_setting_item_icon).setVisibility(View.INVISIBLE);
        } else {
          paramView.findViewById(R.id.font_setting_item_icon).setVisibility(View.VISIBLE);
        }
      }
      return paramView;
    }
  }
  
  public final class FileItem
  {
    public String name = null;
    public String path = null;
    public boolean isDirectory = false;
  }
  
  /**
   * Compares lower-cased names under the default locale.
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
