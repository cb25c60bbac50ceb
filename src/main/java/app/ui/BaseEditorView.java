/*
 * Base class for the editor's views. It keeps the owning EditorActivity and, at construction,
 * loads the app settings and reads the primary and secondary typefaces from them.
 */
package app.ui;

import android.graphics.Typeface;
import android.widget.FrameLayout;

import jp.co.gartalin.refills.EditorActivity;
import jp.co.gartalin.refills.AppSettings;

/**
 * 編集ビュー基底クラス
 */
public abstract class BaseEditorView extends FrameLayout
{

    public final EditorActivity editor;
    public int viewIndex;
    public long startTime;
    public long endTime;
    public long dueTime;
    public AppSettings settings = null;
    public Typeface primaryTypeface = null;
    public Typeface secondaryTypeface = null;

    /**
     * viewIndex and the three time fields start at -1. settings has to be loaded before the
     * typefaces, because both typefaces are read from it.
     */
    public BaseEditorView(EditorActivity editor)
    {
        super(editor);

        this.editor = editor;
        this.viewIndex = -1;
        this.startTime = -1;
        this.endTime = -1;
        this.dueTime = -1;
        this.settings = AppSettings.getInstance(editor);
        this.primaryTypeface = this.settings.getPrimaryTypeface();
        this.secondaryTypeface = this.settings.getSecondaryTypeface();
    }
}
