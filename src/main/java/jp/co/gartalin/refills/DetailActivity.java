/*
 * Shows one calendar event instance and lets the user answer, share, edit or delete it. onResume
 * loads the instance for eventId at the model's time from CalendarEventController, fills the
 * views, rebuilds the attendee rows, and copies start, end, all-day, status and owner into fields
 * that sharing, onPause and photo loading read later. A status picked through the reply links is
 * written back only in onPause. When focus arrives with a changed photoLayout width,
 * PhotoLoaderThread finds photos taken during the event off the UI thread, and ThumbnailRowUpdater
 * lays them out. Deleting asks for confirmation, asks for a scope on recurring events, then clears
 * photo-control rows.
 */
package jp.co.gartalin.refills;

import app.calendar.CalendarEvent;
import app.calendar.CalendarInfo;
import app.calendar.CalendarQueries;
import app.calendar.ColorInfo;

import logging.Logger;

import app.ui.CalendarHelper;
import app.ui.DismissAndFinishClickListener;
import app.ui.EventPhotoControl;
import app.ui.RecurrenceRule;
import app.ui.RefTime;
import app.ui.TypefaceActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

/**
 * Implementing MediaStore.Images.ImageColumns adds nothing to implement, because that interface
 * only declares column-name constants, which become usable here without a prefix.
 */
public class DetailActivity extends TypefaceActivity implements MediaStore.Images.ImageColumns {

    public TextView  titleView;
    public TextView  locationView;
    public TextView  startDateView;
    public TextView  startTimeView;
    public TextView  endDateView;
    public TextView  endTimeView;
    public TextView  repeatView;
    public TextView  calendarView;
    public TextView  attendeeSummaryView;
    public TextView  descriptionView;
    public TextView  htmlMarkView;

    public Button    mapButton;
    public Button    editButton;
    public Button    deleteButton;
    public Button    shareButton;

    public LinearLayout   photoLayout = null;
    /**
     * previousWidth holds the photoLayout width seen at the last focus gain, and currentWidth
     * holds the width now. onWindowFocusChanged reloads photos only when the two differ, so
     * onResume and onActivityResult set both to 0 to force a reload on the next focus gain. A
     * layout whose width is still 0 at that point would not reload.
     */
    public int            previousWidth = 0;
    public int            currentWidth  = 0;

    /**
     * Built in onResume in the display timezone. The edit button and the delete choices read its
     * millis, so they rely on onResume having run.
     */
    public RefTime        startTime;

    /**
     * For an all-day event onResume moves it back one day, so it names the last day instead of the
     * exclusive end day.
     */
    public RefTime        endTime;

    /**
     * startMillis, endMillis and allDay are the raw event values copied in onResume. Sharing, the
     * photo loader, the exception write in onPause and the single-occurrence delete all read these
     * copies.
     */
    public long           startMillis = 0;
    public long           endMillis   = 0;
    public boolean        allDay    = false;

    /**
     * PhotoLoaderThread.run relies on this column order: it reads the id at index 0, the
     * orientation at index 3 and the file path at index 4.
     */
    public static final String[] PHOTO_PROJECTION = new String[] {
		MediaStore.MediaColumns._ID,
		MediaStore.MediaColumns.TITLE,
		MediaStore.Images.ImageColumns.DATE_TAKEN,
		MediaStore.Images.ImageColumns.ORIENTATION,
		MediaStore.MediaColumns.DATA
	};

    /**
     * When false, the next onResume skips reloading the event. onResume sets it back to true at
     * its end, so each skip covers one resume only. onActivityResult clears it after returning
     * from the photo screens.
     */
    public boolean        refreshOnResume = true;
    /**
     * originalStatus is the self attendee status loaded in onResume, and selectedStatus is the one
     * picked through the reply links. onPause writes only when the two differ.
     */
    public int            originalStatus  = 0;
    public int            selectedStatus  = 0;
    /**
     * Owner account of the loaded event. Its attendee row is the one updated in onPause, and it is
     * compared with the organizer to decide whether the reply links appear.
     */
    public String         ownerAccount = null;
    public Button         photosButton;
    public Button         selectPhotosButton = null;
    /**
     * TableRows that onResume adds for the organizer and attendee lists. They are kept so the next
     * reload can remove exactly these rows from the table before adding new ones.
     */
    public ArrayList      detailRows = null;
    public ScrollView     scrollView = null;
    public ImageView      iconView  = null;
    public TextView       iconLabelView  = null;
    /**
     * Set after returning from a photo screen. While it is true, each posted thumbnail scrolls the
     * page to the photo icon. PhotoLoaderThread clears it after posting the thumbnails, and
     * onResume clears it on a full reload.
     */
    public boolean        returnedFromPhoto = false;

    /**
     * Sizes from settings. onCreate applies them, and onResume reuses them for the attendee rows
     * it builds.
     */
    public float          bodyTextSize      = 0;
    public float          titleTextSize     = 0;

    /**
     * Read in onResume from the event's extended properties. They pick the delete caption and the
     * editor that the header button launches, hide most fields, and hide the edit button.
     */
    public boolean        isTypeOne         = false;
    public boolean        isTypeTwo         = false;
    public ImageView      photoIcon = null;
    public TextView       photoLabelView = null;

    /**
     * The read loop in onResume takes NAME at index 2 and VALUE at index 3.
     */
    public static final String[] EXTENDED_PROPERTY_PROJECTION = {
        CalendarContract.ExtendedProperties._ID,
        CalendarContract.ExtendedProperties.EVENT_ID,
        CalendarContract.ExtendedProperties.NAME,
        CalendarContract.ExtendedProperties.VALUE,
    };

    /**
     * 削除ボタン押下時の確認ダイアログを表示する
     */
    public final void showDeleteDialog() {
        // The delete runs only from the OK button. Cancel has no listener and just closes the
        // dialog.
        final DeleteDialogClickListener listener = new DeleteDialogClickListener();

        // ダイアログのタイトルの取得
        int titleId = R.string.issue_delete_caption;
        // Type one is checked first, so when both flags are set the type one caption wins.
        if (isTypeOne) {
            titleId = R.string.issue_delete_caption1;
        } else if (isTypeTwo) {
            titleId = R.string.issue_delete_caption2;
        }
        
        // 削除のしますかのダイアログ
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setMessage(R.string.issue_delete_text);
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNeutralButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Set up the status link for the event attendees.
     * The link of the current status is shown disabled.
     * @param eventId
     * @param accountName
     * @param status
     */
    public final void setupStatusLinks(final long eventId, final String accountName, final int status) {
        // The case for the current status shows its label plainly, in the disabled color and with
        // no click listener, and rebuilds the other two links as active. Each link's click calls
        // this method again with its own status, so after a tap only the tapped link is disabled.
        // Any other status, such as none or invited, leaves all three links active.
        switch (status) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED: {
                final String linkLabel = getResources().getString(R.string.response_yes);
                final TextView acceptView = findViewById(R.id.acceptLabel);
                acceptView.setText(linkLabel);
                acceptView.setTextColor(getResources().getColor(R.color.event_link_disabled));
                // With the listener removed, tapping the current answer does nothing.
                acceptView.setOnClickListener(null);
                setupTentativeLink(eventId, accountName);
                setupDeclineLink(eventId, accountName);
                break;
            }

            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED: {
                setupAcceptLink(eventId, accountName);
                setupTentativeLink(eventId, accountName);
                final String linkLabel = getResources().getString(R.string.response_no);
                final TextView declineView = findViewById(R.id.declineLabel);
                declineView.setText(linkLabel);
                declineView.setTextColor(getResources().getColor(R.color.event_link_disabled));
                declineView.setOnClickListener(null);
                break;
            }

            case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE: {
                setupAcceptLink(eventId, accountName);
                final String linkLabel = getResources().getString(R.string.response_maybe);
                final TextView tentativeView = findViewById(R.id.tentativeLabel);
                tentativeView.setText(linkLabel);
                tentativeView.setTextColor(getResources().getColor(R.color.event_link_disabled));
                tentativeView.setOnClickListener(null);
                setupDeclineLink(eventId, accountName);
                break;
            }

            default:
                setupAcceptLink(eventId, accountName);
                setupTentativeLink(eventId, accountName);
                setupDeclineLink(eventId, accountName);
                break;
        }
    }

    /**
     * Set up the link for "Accept"
     * @param eventId
     * @param accountName
     */
    public final void setupAcceptLink(final long eventId, final String accountName) {
        // Builds the clickable Accept link. The underline covers the whole label. getSpanFlags
        // returns 0 for a span that is not attached yet, so the span is set with flags 0.
        final String linkLabel = getResources().getString(R.string.response_yes);
        final TextView acceptView = findViewById(R.id.acceptLabel);

        // Enable "Accept" link
        final Spannable spannableYes = Spannable.Factory.getInstance().newSpannable(linkLabel);
        final UnderlineSpan underlineYes = new UnderlineSpan();
        final int lengthYes = spannableYes.length();
        spannableYes.setSpan(
            underlineYes,
            0,
            lengthYes,
            spannableYes.getSpanFlags(underlineYes)
        );
        acceptView.setText(spannableYes, TextView.BufferType.SPANNABLE);
        acceptView.setTextColor(getResources().getColor(R.color.event_link));

        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Kept only in memory here. onPause compares it with originalStatus and writes the
                // attendee status if they differ.
                selectedStatus = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
                setupStatusLinks(eventId, accountName, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
            }
        });
    }

    /**
     * Set up the link for "Decline"
     * @param eventId
     * @param accountName
     */
    public final void setupDeclineLink(final long eventId, final String accountName) {
        // Same as setupAcceptLink but for Decline: the underline spans the whole label, and the
        // tap records ATTENDEE_STATUS_DECLINED before the links are redrawn.
        final String linkLabel = getResources().getString(R.string.response_no);
        final TextView declineView = findViewById(R.id.declineLabel);

        // Enable the "Decline" link
        final Spannable spannableNo = Spannable.Factory.getInstance().newSpannable(linkLabel);
        final UnderlineSpan underlineNo = new UnderlineSpan();
        final int lengthNo = spannableNo.length();
        spannableNo.setSpan(
            underlineNo,
            0,
            lengthNo,
            spannableNo.getSpanFlags(underlineNo)
        );
        declineView.setText(spannableNo, TextView.BufferType.SPANNABLE);
        declineView.setTextColor(getResources().getColor(R.color.event_link));

        declineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Picking Decline redraws the links with Decline disabled and Accept and Tentative
                // active.
                selectedStatus = CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
                setupStatusLinks(eventId, accountName, CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
            }
        });
    }

    /**
     * Set up the link for "Tentative"
     * @param eventId
     * @param accountName
     */
    public final void setupTentativeLink(final long eventId, final String accountName) {
        // Same pattern for Tentative; its tap records ATTENDEE_STATUS_TENTATIVE.
        final String linkLabel = getResources().getString(R.string.response_maybe);
        final TextView tentativeView = findViewById(R.id.tentativeLabel);

        // Enable "Tentative" link
        final Spannable spannableMaybe = Spannable.Factory.getInstance().newSpannable(linkLabel);
        final UnderlineSpan underlineMaybe = new UnderlineSpan();
        final int lengthMaybe = spannableMaybe.length();
        spannableMaybe.setSpan(
            underlineMaybe,
            0,
            lengthMaybe,
            spannableMaybe.getSpanFlags(underlineMaybe)
        );
        tentativeView.setText(spannableMaybe, TextView.BufferType.SPANNABLE);
        tentativeView.setTextColor(getResources().getColor(R.color.event_link));

        tentativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Redraws with Tentative disabled; the write still waits for onPause.
                selectedStatus = CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
                setupStatusLinks(eventId, accountName, CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE);
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_screen);
        // The padding listener is attached only from API level 34 on; earlier versions leave the
        // decor view as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    	      View root = this.getWindow().getDecorView();
            // システムバーの領域をパディングとして適用する
            ViewCompat.setOnApplyWindowInsetsListener(root, new InsetsPaddingListener());
        }

        // A time of 0 or less from the intent leaves the model's time unchanged. onResume later
        // uses the model time to pick the event instance.
        long millis = CalendarHelper.getEventTime(this.getIntent());
        if (millis > 0) {
        	model.setMillis(millis);
        }
        // A missing "id" extra leaves eventId at -1. The action is read from the "action"
        // extra, and -1 means absent.
        eventId     = getIntent().getLongExtra("id", -1L);
        action      = getIntent().getIntExtra("action", -1);

        // ラベルの設定
        labelView = findViewById(R.id.labelView);
        labelView.setText(R.string.view_event_label);

        // 戻るボタンの設定
        okButton = findViewById(R.id.okButton);
        okButton.setText(R.string.view_event_back_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // finish() is overridden in this class, so going back may also relaunch the last
                // screen when the intent carries that flag.
                finish();
            }
        });

        // キャンセルボタンの設定
        cancelButton = findViewById(R.id.cancelButton);
        // This header button opens the editor without finishing this screen. onResume enables it
        // only for an access level of 400 or more.
        cancelButton.setText(R.string.view_event_edit_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
            	// Type one opens the event view and type two opens the event by id. Other events
            	// open the editor at the model's time, not at startTime.
            	if (isTypeOne) {
                    // タイプ1
                    EditorActivity.launchEventView(DetailActivity.this, eventId);
                } else if (isTypeTwo) {
                    // タイプ2
                    EditorActivity.launchEventById(DetailActivity.this, eventId);
                } else {
                	EditorActivity.launchEditEventAt(DetailActivity.this, eventId, model.toMillis());
                }
            }
        });

        titleView       = findViewById(R.id.titleView);
        locationView    = findViewById(R.id.locationView);
        startDateView   = findViewById(R.id.startDateView);
        startTimeView   = findViewById(R.id.startTimeView);
        endDateView     = findViewById(R.id.endDateView);
        endTimeView     = findViewById(R.id.endTimeView);
        repeatView      = findViewById(R.id.repeatView);
        calendarView    = findViewById(R.id.calendarView);
        attendeeSummaryView  = findViewById(R.id.attendeeSummaryView);
        iconView        = findViewById(R.id.iconView);
        iconLabelView   = findViewById(R.id.iconLabelView);
        htmlMarkView    = findViewById(R.id.htmlMarkView);
        descriptionView = findViewById(R.id.descriptionView);
        mapButton        = findViewById(R.id.mapButton);
        photoLayout      = findViewById(R.id.photoLayout);

        // 編集ボタンの設定
        editButton = findViewById(R.id.buttonAreaButton1);
        // Unlike the header edit button, this one launches the editor at startTime, which onResume
        // sets, and then finishes this screen. onResume hides it for type one and type two.
        editButton.setText(R.string.edit);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                EditorActivity.launchEditEvent(DetailActivity.this, eventId, startTime.toMillis());
                finish();
            }
        });

        // 削除ボタンの設定
        deleteButton = findViewById(R.id.buttonAreaButton4);
        deleteButton.setText(R.string.delete_label);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Only shows the confirmation; DeleteDialogClickListener does the deleting.
                showDeleteDialog();
            }
        });

        // 共有ボタンの設定
        shareButton = findViewById(R.id.buttonAreaButton2);
        shareButton.setText(R.string.share_button_text);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Shares a plain-text summary through a chooser. share_message_format receives, in
                // order, the title, location, start, end and description as they appear in the
                // views.
                final Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.setType( "text/*" );
                i.putExtra(Intent.EXTRA_SUBJECT, titleView.getText() );

                String startDate;
                String endDate;
                final RefTime refTime = new RefTime();
                // All-day times are read in UTC, and their end is exclusive, so one millisecond is
                // taken off the end. Example: a one-day event from 00:00 UTC on the 5th to 00:00
                // UTC on the 6th formats its end as 23:59:59.999 on the 5th, so both dates read
                // the 5th.
                if ( allDay ) {
                    refTime.setTimezone("UTC");
                    refTime.setMillis( startMillis );
                    startDate = refTime.formatDate();
                    refTime.setMillis( endMillis - 1 );
                    endDate = refTime.formatDate();
                } else {
                    // Timed events format both values with their time of day, using the raw millis
                    // copied in onResume.
                    refTime.setMillis( startMillis );
                    startDate = refTime.formatDateTime();
                    refTime.setMillis( endMillis );
                    endDate = refTime.formatDateTime();
                }

                i.putExtra(Intent.EXTRA_TEXT,
                		   String.format( getResources().getString( R.string.share_message_format ),
                		                  titleView.getText(),
                		                  locationView.getText(),
                		                  startDate,
                		                  endDate,
                		                  descriptionView.getText() ) );

                // If no app can take the share, the exception is only printed and the screen stays
                // open.
                try {
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.share_button_text)));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // 写真ボタンの設定
        photosButton = findViewById(R.id.buttonAreaButton3);
        photosButton.setText(R.string.photos_label);
        // Stays hidden until PhotoCountTask returns a positive count. The task holds only weak
        // references, so it skips a destroyed activity or button.
        photosButton.setVisibility(View.GONE);
        PhotoCountTask task = new PhotoCountTask();
        task.activityRef = new WeakReference<Activity>(this);
        task.buttonRef   = new WeakReference<Button>(photosButton);
        // The task uses the event id read from the intent above, so eventId must be set before
        // this point.
        task.eventId     = eventId;
        task.execute();

        // マップボタンの設定
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String address = locationView.getText().toString();

                // アドレスが指定されたときにマップに飛ぶ
                Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(mapIntent);
            }
        });

        // 特定のラベルのフォントを変更
        titleTextSize = settings.getDetailTextSize(getResources().getInteger(R.integer.tab_size_captain));
        bodyTextSize = settings.getDetailTextSize(getResources().getInteger(R.integer.date_body_font_size));

        titleView.setTextSize( titleTextSize );
        locationView.setTextSize( bodyTextSize );
        startDateView.setTextSize( bodyTextSize );
        startTimeView.setTextSize( bodyTextSize );
        endDateView.setTextSize( bodyTextSize );
        endTimeView.setTextSize( bodyTextSize );
        repeatView.setTextSize( bodyTextSize );
        calendarView.setTextSize( bodyTextSize );
        attendeeSummaryView.setTextSize( bodyTextSize );
        descriptionView.setTextSize( bodyTextSize );

        ((TextView)findViewById(R.id.labelStartDate)).setTextSize( bodyTextSize );
        ((TextView)findViewById(R.id.labelEndDate)).setTextSize( bodyTextSize );
        ((TextView)findViewById(R.id.labelRepeat)).setTextSize( bodyTextSize );
        ((TextView)findViewById(R.id.labelCalendar)).setTextSize( bodyTextSize );
        ((TextView)findViewById(R.id.labelAttendee)).setTextSize( bodyTextSize );
        ((TextView)findViewById(R.id.labelLocation)).setTextSize( bodyTextSize );
        ((TextView)findViewById(R.id.iconLabelView)).setTextSize( bodyTextSize );
        ((TextView)findViewById(R.id.tentativeLabel)).setTextSize( bodyTextSize );
        ((TextView)findViewById(R.id.declineLabel)).setTextSize( bodyTextSize );
        ((TextView)findViewById(R.id.acceptLabel)).setTextSize( bodyTextSize );

        // Event values use boldFont and their captions use regularFont; the three reply links are
        // bold as well.
        titleView.setTypeface(boldFont);
        locationView.setTypeface(boldFont);
        startDateView.setTypeface(boldFont);
        startTimeView.setTypeface(boldFont);
        endDateView.setTypeface(boldFont);
        endTimeView.setTypeface(boldFont);
        repeatView.setTypeface(boldFont);
        calendarView.setTypeface(boldFont);
        attendeeSummaryView.setTypeface(boldFont);
        descriptionView.setTypeface(boldFont);

        ((TextView)findViewById(R.id.labelStartDate)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.labelEndDate)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.labelRepeat)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.labelCalendar)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.labelAttendee)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.labelLocation)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.iconLabelView)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.tentativeLabel)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.declineLabel)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.acceptLabel)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.labelPhotos)).setTypeface(regularFont);
        labelView.setTypeface(regularFont);
        okButton.setTypeface(regularFont);
        cancelButton.setTypeface(regularFont);
        editButton.setTypeface(regularFont);
        shareButton.setTypeface(regularFont);
        photosButton.setTypeface(regularFont);
        deleteButton.setTypeface(regularFont);

        // With this mask, text that onResume later sets on the description has its web, email, map
        // and phone links made clickable.
        descriptionView.setAutoLinkMask( Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS );

        // Start state for the first onResume: refreshOnResume being true makes that onResume load
        // the event.
        refreshOnResume = true;
        previousWidth = 0;
        currentWidth = 0;
        startMillis = 0;
        endMillis = 0;
        allDay = false;
        ownerAccount = null;
        originalStatus = 0;
        selectedStatus = 0;

    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {

        // Photos are rebuilt only when focus arrives and photoLayout's width differs from the last
        // recorded one. onResume and onActivityResult force this by zeroing previousWidth. The
        // section is first reset to the layout without photos, and ThumbnailRowUpdater sets the
        // final layout once the load ends.
        if ( hasFocus ) {
            currentWidth = photoLayout.getWidth();

            if (currentWidth != previousWidth) {

                // These views are looked up here, not in onCreate. PhotoLoaderThread and
                // ThumbnailRowUpdater use these fields, so they must be set before the loader
                // starts.
                selectPhotosButton = findViewById(R.id.selectPhotosButton);
                selectPhotosButton.setVisibility( View.GONE );

                scrollView = findViewById(R.id.scrollView);
                photoIcon = findViewById(R.id.photoIcon);
                photoLabelView = findViewById(R.id.labelPhotos);

                // The description starts at 5 lines here and drops to 3 only when a photo load is
                // started.
                descriptionView.setMinLines( 5 );
                iconView.setVisibility(View.VISIBLE);
                iconLabelView.setVisibility(View.VISIBLE);
                descriptionView.setVisibility(View.VISIBLE);

                photoIcon.setVisibility(View.GONE);
                photoLabelView.setVisibility(View.GONE );

                // 設定が有効なときだけ写真を表示する
                final boolean isShowPhotos = settings.isShowPhotos();
                if ( isShowPhotos ) {

                    // Removes the rows left by the previous load, so a second load does not stack
                    // a new grid under the old one.
                    photoLayout.removeAllViews();

                    int source = settings.getDetailPhotoSource();
                    // Only the setting values 0 and 1 load photos; any other value leaves the
                    // section hidden.
                    if ( source == 0 || source == 1 ) {

                        descriptionView.setMinLines( 3 );
                        photoIcon.setVisibility(View.VISIBLE);
                        photoLabelView.setVisibility(View.VISIBLE);

                        // INVISIBLE keeps the button's space while the load runs. The thread
                        // started next copies eventId, the times from onResume, accessLevel and
                        // currentWidth, so later changes to those fields do not reach it.
                        selectPhotosButton.setVisibility( View.INVISIBLE );

                        (new PhotoLoaderThread(eventId, startMillis, endMillis, allDay, accessLevel)).start();
                    }
                }
            }

            // Recorded even when nothing was reloaded, so a later focus gain with the same width
            // is skipped.
            previousWidth = currentWidth;
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {

        // Takes the new event from the intent without reloading it here. The onResume that follows
        // does the reload when refreshOnResume is true.
        super.onNewIntent(intent);

        long millis = CalendarHelper.getEventTime(intent);
        if (millis > 0) {
        	model.setMillis(millis);
        }

        eventId     = intent.getLongExtra("id", -1L);
        action      = intent.getIntExtra("action", -1);

        // Replacing the stored intent makes finish() read this intent's extras, including the flag
        // for returning to the last screen.
        setIntent(intent);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of the search key is acted on: it passes the model's time to
        // CalendarHelper.openEvent. The event goes to the default handling in every case.
        if(event.getAction() == KeyEvent.ACTION_UP){

            if ( event.getKeyCode() == KeyEvent.KEYCODE_SEARCH ) {

                long timeMillis = model.toMillis();

                CalendarHelper.openEvent( DetailActivity.this, RefillsApplication.activityClassNames[6], timeMillis );
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is used by ThumbnailClickListener, and 2 by the select-photos button.
        // This runs before onResume, so clearing refreshOnResume keeps the event from reloading,
        // while zeroing the widths makes the next focus gain reload the photos. An OK result from
        // the viewer without the edit flag changes neither.
        switch(requestCode) {
            case 1: {
                if ( resultCode == RESULT_OK ) {
                    refreshOnResume = false;
                    // data is read only for an OK result. The edit flag asks for the photos to
                    // reload and for the page to scroll back to them.
                    if ( data.getBooleanExtra( "INTENT_EXTRA_KEY_EDIT_PHOTO", false ) ) {
                        returnedFromPhoto = true;
                        previousWidth = 0;
                        currentWidth = 0;
                    }
                } else {
                    // キャンセルされた場合
                    refreshOnResume = true;
                    // A cancelled viewer reloads both the event and the photos.
                    previousWidth = 0;
                    currentWidth = 0;
                }
                break;
            }
            // Returning from photo selection always asks for a photo reload, whatever the result
            // code, but never for an event reload.
            case 2: {
                refreshOnResume = false;

                returnedFromPhoto = true;
                previousWidth = 0;
                currentWidth = 0;
                break;
            }
            // Any other request code reloads both the event and the photos.
            default:
                refreshOnResume = true;
                previousWidth = 0;
                currentWidth = 0;
                break;
        }
    }

    @Override
    public final void onStart() {

        super.onStart();

        RefillsApplication application = (RefillsApplication)getApplication();
        application.notifyActivityStarted(this);
    }

    @Override
    public final void onPause() {

        super.onPause();

        // A status is written only when the user picked a different one. For a recurring event
        // (dirty) an exception is created for this instance; otherwise the attendee row of
        // ownerAccount is updated. After the write originalStatus takes the selected status, so
        // the same change is not written again; it is reset from the event on the next reloading onResume.
        if (originalStatus != selectedStatus) {
            CalendarEventController controller = CalendarEventController.getInstance( getApplicationContext() );

            boolean sync = false;
            if (dirty) {
                // The exception write uses the raw start and end copied in onResume, not
                // startTime.
                sync = controller.createExceptionEvent( eventId, startMillis, endMillis, selectedStatus );
            } else {
                sync = controller.updateAttendeeStatus( eventId, ownerAccount, selectedStatus );
            }
            originalStatus = selectedStatus;

            // Upload sync is requested only when the write returned true and
            // settings.isSkipUploadSync() is false.
            if ( sync && !settings.isSkipUploadSync() ) {
                CalendarHelper.requestCalendarSyncWithUpload();
            }
        }
    }

    @Override
    public final void onResume() {

        super.onResume();

        // The whole reload is skipped once after onActivityResult clears the flag. The views then
        // keep what the last reload showed.
        if (refreshOnResume) {

            CalendarEventController controller = CalendarEventController.getInstance( this );
            // The instance is chosen by eventId and the model's time, both taken from the intent
            // in onCreate or onNewIntent.
            EventContent event = controller.findEventInstance( eventId, model.toMillis() );

            // タイプを初期化
            isTypeOne = false;
            isTypeTwo = false;

            // タイプを読み取り
            if ( event.isModified ) {
                ContentResolver resolver = getContentResolver();
                // The query uses event.eventId, the loaded instance's id. That id can differ from
                // eventId, a case warned about below.
                Cursor cursor = resolver.query(
                    CalendarContract.ExtendedProperties.CONTENT_URI,
                    EXTENDED_PROPERTY_PROJECTION,
                    "event_id = ? ",
                    new String[] {
                        String.valueOf( event.eventId )
                    },
                    null );

                if ( cursor != null ) {
                    cursor.getCount();
                    cursor.moveToPosition(-1);

                    while (cursor.moveToNext()) {
                        cursor.getLong(0);
                        cursor.getLong(1);
                        String key = cursor.getString(2);
                        String value = cursor.getString(3);

                        if ( TextUtils.equals( "private:EventType@Refills", key ) ) {

                            if ( TextUtils.equals( "1", value ) ) {
                                isTypeOne = true;
                            } else if ( TextUtils.equals( "2", value ) ) {
                                isTypeTwo = true;
                            }
                        }
                    }

                    // The cursor is closed after the loop. A null cursor leaves both type flags
                    // false.
                    cursor.close();
                }
            }

            // 更新したイベントが指定したIDのイベントかのチェック
            if ( eventId != event.eventId ) {

                // When the controller returns an instance with another id, a warning that cannot
                // be cancelled closes this screen on OK. The rest of onResume still runs, so the
                // views fill in behind the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warning_label);
                builder.setMessage(R.string.event_update_mismatch_at_detail);
                builder.setPositiveButton(R.string.dialog_ok, new DismissAndFinishClickListener(this));
                builder.setCancelable(false);
                builder.show();
            }

            // タイトルの設定
            titleView.setText( event.title != null ? event.title : "");

            // An empty title shows a placeholder in a faded color. Masking with 0x7FFFFFFF clears
            // the top bit of the alpha byte, so an opaque 0xFF202020 becomes 0x7F202020, about
            // half opacity.
            if ( titleView.getText().toString().equals("") ) {
                titleView.setText(R.string.no_title_label);
                titleView.setTextColor(titleView.getTextColors().getDefaultColor() & 0x7FFFFFFF);
            }

            // 場所の設定
            locationView.setText(event.location != null ? event.location : "");

            // 開始・終了時間の設定
            final Context context = getApplicationContext();
            String timezoneName;
            if ( event.allDay ) {
                // If the event is all-day, then the timezone is UTC.
                timezoneName = "UTC";
            } else {
                // if the event is not all-day, then the timezone is specified in Refills.
                Context appContext = context.getApplicationContext();
                AppSettings settings = AppSettings.getInstance(appContext);
                timezoneName = settings.getTimeZoneName( appContext );
            }
            // Both times are set in the chosen timezone before their millis are read, so the date
            // strings below use the same zone as the formatter arguments.
            startTime = new RefTime();
            endTime = new RefTime();

            startTime.setTimezone( timezoneName);
            startTime.setMillis( event.start );
            endTime.setTimezone( timezoneName );
            endTime.setMillis( event.end );

            // if the event is all-day, decrement endTime to get the last day of the event.
            if (event.allDay) {
                endTime.subtractDays(1);
            }
            // These millis are taken after the all-day adjustment, so an all-day end date names
            // the event's last day.
            long startTimeMillis = startTime.toMillis();
            long endTimeMillis   = endTime.toMillis();

            // 開始時間の設定
            final String startDate = DateUtils.formatDateRange( context, new Formatter(),
                    startTimeMillis, startTimeMillis, DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL, timezoneName).toString();

            // The range starts and ends at the same instant, so the formatter prints a single time
            // rather than a range.
            final String startTimeForLabel = DateUtils.formatDateRange( context, new Formatter(),
            		startTimeMillis, startTimeMillis, DateUtils.FORMAT_SHOW_TIME, timezoneName  ).toString();

            // 終了時間の設定
            final String endDate = DateUtils.formatDateRange( context, new Formatter(), endTimeMillis, endTimeMillis,
		            DateUtils.FORMAT_SHOW_YEAR
		                    | DateUtils.FORMAT_SHOW_WEEKDAY
		                    | DateUtils.FORMAT_SHOW_DATE
		                    | DateUtils.FORMAT_ABBREV_ALL, timezoneName).toString();

            // Time-only text for the end. It is hidden later for all-day events.
            final String endTimeForLabel = DateUtils.formatDateRange( context, new Formatter(), endTimeMillis, endTimeMillis, 
            		DateUtils.FORMAT_SHOW_TIME, 
            		timezoneName).toString();

            // 開始・終了時間のボックスにセットする
            startDateView.setText( startDate );
            startTimeView.setText( startTimeForLabel );
            endDateView.setText( endDate );
            endTimeView.setText( endTimeForLabel );

            // 繰り返しの設定
            dirty = false;
            // dirty is cleared on every reload and set only when the event has a recurrence rule.
            // When it is set, onPause writes an exception instead of the attendee row, and delete
            // asks for a scope.
            repeatView.setText( R.string.does_not_repeat );
            final EventContent.RecurrenceRule rule = event.recurrenceRule;

            if (rule != null)
            {
                dirty = true;
                // Turns the rule's frequency, interval, weekday names, weekday ordinals and month
                // days into readable text.
                String repeatString = RecurrenceRule.toDisplayString(
                    this,
                    rule.frequency,
                    rule.interval,
                    rule.byDayNames,
                    rule.byDayOrdinals,
                    rule.byMonthDays
                );

                repeatView.setText( repeatString );
            }

            // カレンダー名の設定
            calendarView.setText(settings.getCalendarName(event.calendarId));

            // 権限に応じて編集・削除ボタンを切り替える
            accessLevel = settings.getCalendarAccessLevel(event.calendarId);
            // At 400 or above, the header edit button and delete are enabled; below that, both are
            // disabled. The same accessLevel is passed to the photo visibility check in
            // PhotoLoaderThread.
            if ( accessLevel >= 400 ) {
                cancelButton.setEnabled(true);
                deleteButton.setEnabled(true);
            } else {
                cancelButton.setEnabled(false);
                deleteButton.setEnabled(false);
            }

            // detailViewを初期化して、必要分だけ表示する
            descriptionView.setMinLines( 5 );
            // The description area is reset to its full form here. ThumbnailRowUpdater may shrink
            // or hide it once photos are found.
            iconView.setVisibility(View.VISIBLE);
            iconLabelView.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);

            // DESCRIPTIONにHTMLのタグが含まれているときにHTMLとして表示する
            String descriptionText = event.description;
            // Only non-empty text can be shown as HTML. matches() must cover the whole string, and
            // "." does not match a line break, so "<b>Hi</b>" is shown as HTML while "a\n<b>b</b>"
            // stays plain text. An empty or null description just clears the view.
            if (!TextUtils.isEmpty(descriptionText)) {
                // 改行が含まれている場合は、HTMLではないものとして扱う
                if ( descriptionText.matches(".*<.+?>.*") && !descriptionText.matches(".*\n.*") ) {
                    // The HTML mark is made visible only when the text is rendered through
                    // Html.fromHtml.
                    htmlMarkView.setVisibility(View.VISIBLE);
                    descriptionView.setText( Html.fromHtml(descriptionText) );
                } else {
                    htmlMarkView.setVisibility(View.INVISIBLE);
                    descriptionView.setText( descriptionText );
                }

            } else {
                htmlMarkView.setVisibility(View.INVISIBLE);
                descriptionView.setText( descriptionText );
            }

            // 通知の設定
            final int numReminders    = event.reminders != null ? event.reminders.size() : 0;

            // アテンディーのサマリーの設定
            int numMandatoryAttendees = 0;
            // Counts the attendees whose relation is none, attendee, performer or speaker.
            // Organizers and other relations are left out of the count.
            if (event.attendees != null) {

                for (EventContent.Attendee attendee : event.attendees) {

                    // 対象外の関係の参加者はスキップする
                    if (attendee.relation != CalendarContract.Attendees.RELATIONSHIP_NONE
                     && attendee.relation != CalendarContract.Attendees.RELATIONSHIP_ATTENDEE
                     && attendee.relation != CalendarContract.Attendees.RELATIONSHIP_PERFORMER
                     && attendee.relation != CalendarContract.Attendees.RELATIONSHIP_SPEAKER) {
                        continue;
                    }

                    // 件数をカウントアップ
                    numMandatoryAttendees++;
                }
            }

            // 各種サマリをまとめるリソースを取得
            final Resources res = getResources();

            // リマインダー情報を加える
            String notificationLabel = ((numReminders == 0) ?
                            res.getString(R.string.no_reminders_label) :
                            res.getString(R.string.reminders_label) + numReminders + res.getString(R.string.reminders_quantity)) + " / ";

            // アテンディー情報を加える
            final String attendeeDescription;
            // Builds one line from the reminder part and the attendee part. Example: 2 reminders
            // and 3 counted attendees give reminders_label + "2" + reminders_quantity + " / " +
            // num_attendees + "3" + attendees_quantity.
            if (numMandatoryAttendees == 0) {
                attendeeDescription = new StringBuilder(notificationLabel)
                        .append(res.getString(R.string.no_attendees_label)).toString();
            } else {
                attendeeDescription = new StringBuilder(notificationLabel)
                        .append(res.getString(R.string.num_attendees)).append(numMandatoryAttendees)
                        .append(res.getString(R.string.attendees_quantity)).toString();
            }

            attendeeSummaryView.setText( attendeeDescription );

            // 同期IDの退避
            this.text = event.syncId;

        	// All-day events hide both time fields with INVISIBLE, which keeps their space in the
        	// layout.
        	if (event.allDay) {

        		// 終日の場合は、時間欄を無表示
        		startTimeView.setVisibility(View.INVISIBLE);
        		endTimeView.setVisibility(View.INVISIBLE);
        	} else {

        		// 終日以外の場合の場合は、時間欄を表示
        		startTimeView.setVisibility(View.VISIBLE);
        		endTimeView.setVisibility(View.VISIBLE);

        		// For timed events, the end date is hidden when both times fall on the same day in
        		// the display timezone.
        		if ( startTime.isSameDay( endTime ) ) {

        			// 開始日と終了日が同じ場合は、終了日欄を無表示
            		endDateView.setVisibility(View.INVISIBLE);
        		} else {

        			// 開始日と終了日が異なる場合は、終了日欄を表示
            		endDateView.setVisibility(View.VISIBLE);
                }
        	}

        	// The map button appears only for a non-empty location, since its query is built from
        	// the location text.
        	if ( event.location != null && event.location.length() != 0 ) {
                mapButton.setVisibility(View.VISIBLE);
            } else {
                mapButton.setVisibility(View.GONE);
            }

	        // 写真の検索条件の退避
            startMillis = event.start;
            // These are raw values, not the display-adjusted startTime and endTime, so for all-day
            // events endMillis is still the exclusive end.
            endMillis = event.end;
            allDay = event.allDay;

            // ステータスの設定
            originalStatus = event.selfAttendeeStatus;
            // Because the two start out equal, onPause writes nothing until a reply link changes
            // the selection.
            selectedStatus = originalStatus;

            // オーナーアカウントの設定
            ownerAccount  = event.ownerAccount;

            // 参加者行の消去
            TableLayout table = findViewById(R.id.detailTable);
            // On later reloads only the rows this screen added are removed, so the layout's own
            // rows stay in place.
            if (detailRows == null) {
                detailRows = new ArrayList<TableRow>();
            } else {
                for (TableRow row : (ArrayList<TableRow>) detailRows) {
                    table.removeView(row);
                }
                detailRows.clear();
            }

            // 参加者の設定
            ArrayList<String> organizerList = new ArrayList<String>();
            // Each list keeps only display names, in the order the attendees come from the event.
            ArrayList<String> acceptList = new ArrayList<String>();
            ArrayList<String> tentativeList = new ArrayList<String>();
            ArrayList<String> decliners = new ArrayList<String>();
            ArrayList<String> nonParticipantList = new ArrayList<String>();

            // Starts as a guest. An empty organizer or owner, or an organizer equal to the owner,
            // counts as the user's own event. An organizer row in the attendee list overrides this
            // by comparing its email with ownerAccount, and the last such row wins. Example:
            // organizer A and owner B make the user a guest unless an organizer row's email is B.
            boolean isGuest = true;

            if ( TextUtils.isEmpty( event.organizer )
              || TextUtils.isEmpty( event.ownerAccount )
              || event.organizer.equals( event.ownerAccount ) ) {

                // 自分が主催者
                isGuest = false;
            }

            if (event.attendees != null) {

                for (EventContent.Attendee attendee : event.attendees) {

                    // 主催者は別リストに加える
                    if ( attendee.relation == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER ) {
                        organizerList.add( attendee.name );

                        // 主催者が自分かどうか確認
                        isGuest = !TextUtils.equals( ownerAccount, attendee.email );
                        continue;
                    }

                    // Non-organizer attendees are sorted by status. Any status other than
                    // accepted, declined or tentative goes to the non-participant list.
                    switch (attendee.status) {
                        case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                            acceptList.add( attendee.name );
                            break;

                        case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                            decliners.add( attendee.name );
                            break;

                        case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                            tentativeList.add( attendee.name );
                            break;

                        default:
                            nonParticipantList.add(attendee.name);
                            break;
                    }
                }
            }

            // Both rows start hidden. For a guest, both are shown and the reply links are set up.
            // The attendee blocks below also show nonParticipant whenever they run.
            TableRow nonParticipant = findViewById(R.id.nonParticipant);
            nonParticipant.setVisibility(View.GONE);
            TableRow inviteRow      = findViewById(R.id.inviteRow);
            inviteRow.setVisibility(View.GONE);

            if ( isGuest ) {
                nonParticipant.setVisibility(View.VISIBLE);
                inviteRow.setVisibility(View.VISIBLE);

                // The reply links start from the event's own status, the same value that
                // originalStatus holds.
                setupStatusLinks( event.eventId, ownerAccount, event.selfAttendeeStatus );
            }

            int topMargin = getResources().getDimensionPixelSize(R.dimen.detail_first_text_margin);
            int leftPadding = getResources().getDimensionPixelSize(R.dimen.detail_first_text_padding);

            // 自分以外に参加者がいるとき
            if (event.attendees != null && 1 < event.attendees.size()) {

                nonParticipant.setVisibility(View.VISIBLE);
                // Organizer rows are added only when the event has more than one attendee. In each
                // list, the first row carries the caption and a top margin. Later rows have an
                // empty label, so the name stays in the value column, which spans 4 columns.
                for (int i = 0; i < organizerList.size(); i++) {

                    TableLayout.LayoutParams params = new TableLayout.LayoutParams();
                    TextView label = new TextView(this);
                    if ( i == 0 ) {
                        // 先頭のラベル項目だけ
                        label.setText(R.string.organizer);
                        label.setTextSize(bodyTextSize);
                        label.setTextColor(Color.BLACK);
                        label.setTypeface(regularFont);
                        params.setMargins(0, topMargin, 0, 0);
                    }

                    // 参加者リストを表示
                    TextView value = new TextView(this);
                    value.setText(organizerList.get(i));
                    value.setTextSize(bodyTextSize);
                    value.setTextColor(getResources().getColor(R.color.event_link));
                    value.setTypeface(boldFont);
                    value.setSingleLine();
                    value.setPadding(leftPadding, 0, 0, 0);

                    TableRow.LayoutParams paramsValue = new TableRow.LayoutParams();
                    paramsValue.span = 4;

                    TableRow row = new TableRow(this);
                    table.addView(row, params);
                    row.addView(label);
                    row.addView(value, paramsValue);

                    // Recorded so that the next reload can remove this row.
                    detailRows.add(row);
                }
            }

            for (int i = 0; i < acceptList.size(); i++) {

                nonParticipant.setVisibility(View.VISIBLE);
                TableLayout.LayoutParams params = new TableLayout.LayoutParams();
                TextView label = new TextView(this);
                // Only the first row of each list gets a caption. With 3 accepted names,
                // String.format puts 3 into the accepted caption.
                if ( i == 0 ) {
                    // 先頭のラベル項目だけ
                    label.setText( String.format( getResources().getString( R.string.accepted ), acceptList.size() ) );
                    label.setTextSize(bodyTextSize);
                    label.setTextColor(Color.BLACK);
                    label.setTypeface(regularFont);
                    params.setMargins(0, topMargin, 0, 0);
                }

                // 参加者リストを表示
                TextView value = new TextView(this);
                value.setText(acceptList.get(i));
                value.setTextSize(bodyTextSize);
                value.setTextColor(getResources().getColor(R.color.event_link));
                value.setTypeface(boldFont);
                value.setSingleLine();
                value.setPadding(leftPadding, 0, 0, 0);

                TableRow.LayoutParams paramsValue = new TableRow.LayoutParams();
                paramsValue.span = 4;

                TableRow row = new TableRow(this);
                table.addView(row, params);
                row.addView(label);
                row.addView(value, paramsValue);

                detailRows.add(row);
            }

            for (int i = 0; i < tentativeList.size(); i++) {

                nonParticipant.setVisibility(View.VISIBLE);

                TableLayout.LayoutParams params = new TableLayout.LayoutParams();
                TextView label = new TextView(this);
                // Same layout as the accepted list, with the tentative count in the caption.
                if ( i == 0 ) {
                    // 先頭のラベル項目だけ
                    label.setText( String.format( getResources().getString( R.string.tentatived ), tentativeList.size() ) );
                    label.setTextSize(bodyTextSize);
                    label.setTextColor(Color.BLACK);
                    label.setTypeface(regularFont);
                    params.setMargins(0, topMargin, 0, 0);
                }

                // 参加者リストを表示
                TextView value = new TextView(this);
                value.setText(tentativeList.get(i));
                value.setTextSize(bodyTextSize);
                value.setTextColor(getResources().getColor(R.color.event_link));
                value.setTypeface(boldFont);
                value.setSingleLine();
                value.setPadding(leftPadding, 0, 0, 0);

                TableRow.LayoutParams paramsValue = new TableRow.LayoutParams();
                paramsValue.span = 4;

                TableRow row = new TableRow(this);
                table.addView(row, params);
                row.addView(label);
                row.addView(value, paramsValue);

                detailRows.add(row);
            }

            for (int i = 0; i < decliners.size(); i++) {

                nonParticipant.setVisibility(View.VISIBLE);

                TableLayout.LayoutParams params = new TableLayout.LayoutParams();
                TextView label = new TextView(this);
                // Same layout again for declined attendees.
                if ( i == 0 ) {
                    // 先頭のラベル項目だけ
                    label.setText( String.format( getResources().getString( R.string.declined ), decliners.size() ) );
                    label.setTextSize(bodyTextSize);
                    label.setTextColor(Color.BLACK);
                    label.setTypeface(regularFont);
                    params.setMargins(0, topMargin, 0, 0);
                }

                // 参加者リストを表示
                TextView value = new TextView(this);
                value.setText(decliners.get(i));
                value.setTextSize(bodyTextSize);
                value.setTextColor(getResources().getColor(R.color.event_link));
                value.setTypeface(boldFont);
                value.setSingleLine();
                value.setPadding(leftPadding, 0, 0, 0);

                TableRow.LayoutParams paramsValue = new TableRow.LayoutParams();
                paramsValue.span = 4;

                TableRow row = new TableRow(this);
                table.addView(row, params);
                row.addView(label);
                row.addView(value, paramsValue);

                detailRows.add(row);
            }

            for (int i = 0; i < nonParticipantList.size(); i++) {

                nonParticipant.setVisibility(View.VISIBLE);
                TableLayout.LayoutParams params = new TableLayout.LayoutParams();
                TextView label = new TextView(this);
                // Attendees in any other status are listed last, with their own count.
                if ( i == 0 ) {
                    // 先頭のラベル項目だけ
                    label.setText( String.format( getResources().getString( R.string.non_participant ), nonParticipantList.size() ) );
                    label.setTextSize(bodyTextSize);
                    label.setTextColor(Color.BLACK);
                    params.setMargins(0, topMargin, 0, 0);
                }

                // 参加者リストを表示
                TextView value = new TextView(this);
                value.setText(nonParticipantList.get(i));
                value.setTextSize(bodyTextSize);
                value.setTextColor(getResources().getColor(R.color.event_link));
                value.setTypeface(boldFont);
                value.setSingleLine();
                value.setPadding(leftPadding, 0, 0, 0);

                TableRow.LayoutParams paramsValue = new TableRow.LayoutParams();
                paramsValue.span = 4;

                TableRow row = new TableRow(this);
                table.addView(row, params);
                row.addView(label);
                row.addView(value, paramsValue);

                detailRows.add(row);
            }

            // Zero widths make the next focus gain reload the photos for the event just shown.
            // returnedFromPhoto is cleared so that a fresh load does not scroll.
            returnedFromPhoto = false;
            previousWidth = 0;
            currentWidth = 0;

            // Type one keeps only the start, shown as one date-and-time string in the display
            // timezone. Type two keeps only the start date, formatted in UTC. Both blank the start
            // caption and hide the time field.
            if ( isTypeOne ) {
                // タイプ1のとき
                labelView.setText(R.string.view_event_label1);
                locationView.setVisibility(View.GONE);
                endDateView.setVisibility(View.GONE);
                endTimeView.setVisibility(View.GONE);
                repeatView.setVisibility(View.GONE);
                calendarView.setVisibility(View.GONE);
                attendeeSummaryView.setVisibility(View.GONE);
                descriptionView.setVisibility(View.GONE);
                findViewById(R.id.labelEndDate).setVisibility(View.GONE);
                findViewById(R.id.labelRepeat).setVisibility(View.GONE);
                findViewById(R.id.labelCalendar).setVisibility(View.GONE);
                findViewById(R.id.labelAttendee).setVisibility(View.GONE);
                findViewById(R.id.labelLocation).setVisibility(View.GONE);
                findViewById(R.id.attachmentLabel).setVisibility(View.GONE);
                findViewById(R.id.iconView).setVisibility(View.GONE);
                findViewById(R.id.tentativeLabel).setVisibility(View.GONE);
                findViewById(R.id.declineLabel).setVisibility(View.GONE);
                findViewById(R.id.acceptLabel).setVisibility(View.GONE);
                findViewById(R.id.iconLabelView).setVisibility(View.GONE);

                // 開始日時だけを表示する
                String eventDate = DateUtils.formatDateRange( context, new Formatter(), event.start, event.start,
                    DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_ABBREV_ALL, timezoneName).toString();

                // The caption is emptied rather than hidden, so its space stays in the layout.
                final TextView startTimeLabel = findViewById(R.id.labelStartDate);
                startTimeLabel.setText("");
                startDateView.setText(eventDate);
                // The time field is hidden because the start time is already part of eventDate.
                startTimeView.setVisibility(View.GONE);
            } else if ( isTypeTwo ) {
                // タイプ2のとき
                labelView.setText(R.string.view_event_label2);
                locationView.setVisibility(View.GONE);
                endDateView.setVisibility(View.GONE);
                endTimeView.setVisibility(View.GONE);
                repeatView.setVisibility(View.GONE);
                calendarView.setVisibility(View.GONE);
                attendeeSummaryView.setVisibility(View.GONE);
                descriptionView.setVisibility(View.GONE);
                findViewById(R.id.labelEndDate).setVisibility(View.GONE);
                findViewById(R.id.labelRepeat).setVisibility(View.GONE);
                findViewById(R.id.labelCalendar).setVisibility(View.GONE);
                findViewById(R.id.labelAttendee).setVisibility(View.GONE);
                findViewById(R.id.labelLocation).setVisibility(View.GONE);
                findViewById(R.id.attachmentLabel).setVisibility(View.GONE);
                findViewById(R.id.iconView).setVisibility(View.GONE);
                findViewById(R.id.tentativeLabel).setVisibility(View.GONE);
                findViewById(R.id.declineLabel).setVisibility(View.GONE);
                findViewById(R.id.acceptLabel).setVisibility(View.GONE);
                findViewById(R.id.iconLabelView).setVisibility(View.GONE);

                // 開始日だけをUTCで表示する
                String eventDate = DateUtils.formatDateRange( context, new Formatter(), event.start, event.start,
                    DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL, "UTC").toString();

                final TextView startTimeLabel = findViewById(R.id.labelStartDate);
                startTimeLabel.setText("");
                startDateView.setText(eventDate);
                startTimeView.setVisibility(View.GONE);
            }

            // タイプ１、２のときは編集ボタンを表示しない
            if (editButton != null) {
                editButton.setVisibility( (!isTypeOne && !isTypeTwo) ? View.VISIBLE : View.GONE );
            }

        }

        refreshOnResume = true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void finish() {
        // After finishing, a true INTENT_EXTRA_KEY_FINISH_TO_LAST_SCREEN extra reuses this same
        // intent, retargeted at the saved last-screen class, with the event time under
        // intent_key_display_time; its other extras travel with it. REORDER_TO_FRONT brings an
        // existing instance of that screen forward instead of stacking a new one. This runs on
        // every finish, including after a delete.
        super.finish();

        final Intent intent = getIntent();

        if ( intent.getBooleanExtra("INTENT_EXTRA_KEY_FINISH_TO_LAST_SCREEN", false) ) {
            AppSettings settings = AppSettings.getInstance( getApplicationContext() );

            String className = settings.getLastScreenClassName();
            long millis = CalendarHelper.getEventTime(intent);

            intent.setClassName( this, className );
            intent.putExtra( "intent_key_display_time", millis );
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    public final class DeleteDialogClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public final void onClick(final DialogInterface dialog, final int which)
        {
            // The confirm dialog is dismissed before the work starts, so a scope dialog can follow
            // it.
            dialog.dismiss();

            final DetailActivity context = DetailActivity.this;
            final CalendarEventController controller = CalendarEventController.getInstance(context);

            boolean sync = false;
            // Recurring events only open the scope dialog. sync stays false on this path, so this
            // screen stays open, and DeleteChoiceClickListener later deletes and finishes.
            if (context.dirty) {

                // 繰り返しイベントの処理
                final DeleteChoiceClickListener listener = context.new DeleteChoiceClickListener();

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.delete_title);
                final List<String> deleteOptions = new ArrayList<String>();

                final String syncId = context.text;
                // The single-occurrence option is offered only when the sync id is non-empty, and
                // DeleteChoiceClickListener shifts the tapped index by one to match. Example: with
                // no sync id, tapping the first item gives which 0 and choice 1, "this and
                // following".
                if (syncId != null && syncId.length() != 0) {

                    deleteOptions.add(context.getString(R.string.delete_this_event_title));
                }

                deleteOptions.add(context.getString(R.string.delete_this_and_following_events_title));
                deleteOptions.add(context.getString(R.string.delete_all_events_title));
                builder.setItems(deleteOptions.toArray(new String[deleteOptions.size()]), listener);
                builder.show();
            } else {

                // 通常のイベントの処理
                sync = controller.deleteEvent( context.eventId );

                // 管理データを削除する
                String syncEid = controller.getSyncEid( context.eventId );

                Context dbContext = context.getApplicationContext();
                // Photo-control rows are keyed by the event's sync eid, so nothing is removed when
                // it is empty. The database is closed right after the delete.
                SQLiteOpenHelper helper = new EventPhotoControl.PhotoControlDbHelper( dbContext, "event_photo_control_database.db", null, 1 );
                if ( !TextUtils.isEmpty( syncEid ) ) {
                    ArrayList<String> args = new ArrayList<String>();
                    args.add( syncEid );
                    SQLiteDatabase db = helper.getWritableDatabase();
                    db.delete( "event_photos_control_table", "event_id = ? ", args.toArray( new String[0] ) );
                    db.close();
                }

                // For a single event, upload sync is requested whatever deleteEvent returned,
                // unless the settings skip upload sync.
                if (!context.settings.isSkipUploadSync()) {
                    CalendarHelper.requestCalendarSyncWithUpload();
                }
            }

            // Only a true result from the controller closes this screen.
            if (sync) {
                context.finish();
            }

            // Widgets are refreshed after every choice, including a recurring event whose delete
            // still waits on the scope dialog.
            RefillsApplication.refreshWidgets(context.getApplicationContext());
        }
    }

    /**
     * which is the tapped position in the list built by DeleteDialogClickListener: this event,
     * this and following, all events, where the first is left out when the event has no sync id.
     * This event passes the instance start and end with mode 0; the other two pass only the start
     * with end 0L, and the controller's mode 2 (this and following) or 1 (all events).
     */
    public final class DeleteChoiceClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public final void onClick(final DialogInterface dialog, final int which)
        {
            dialog.dismiss();

            boolean sync = false;
            final DetailActivity context = DetailActivity.this;
            final CalendarEventController controller = CalendarEventController.getInstance(context);

            // Without a sync id the list starts at "this and following".
            final int choice = TextUtils.isEmpty(context.text) ? which + 1 : which;
            if (choice == 0) {
            	sync = controller.deleteEventOccurrence(context.eventId, context.startTime.toMillis(), context.endMillis, 0);
            }
            else if (choice == 1) {
            	sync = controller.deleteEventOccurrence(context.eventId, context.startTime.toMillis(), 0L, 2);
            }
            else if (choice == 2) {
            	sync = controller.deleteEventOccurrence(context.eventId, context.startTime.toMillis(), 0L, 1);
            }

            // 管理データを削除する
            String syncEid = controller.getSyncEid( context.eventId );

            // context is this DetailActivity, so the check always holds and the helper gets the
            // application context.
            Context dbContext = context;
            if ( dbContext instanceof Activity ) {
                dbContext = context.getApplicationContext();
            }
            SQLiteOpenHelper helper = new EventPhotoControl.PhotoControlDbHelper( dbContext, "event_photo_control_database.db", null, 1 );
            // As in the single-event path, rows are removed only for a non-empty sync eid.
            if ( !TextUtils.isEmpty( syncEid ) ) {
                ArrayList<String> args = new ArrayList<String>();
                args.add( syncEid );
                SQLiteDatabase db = helper.getWritableDatabase();
                db.delete( "event_photos_control_table", "event_id = ? ", args.toArray( new String[0] ) );
                db.close();
            }

            // Sync is requested whatever the delete returned, unless settings.isSkipUploadSync()
            // is true.
            if (!context.settings.isSkipUploadSync()) {
                CalendarHelper.requestCalendarSyncWithUpload();
            }

            if (sync) {
                context.finish();
            }

            RefillsApplication.refreshWidgets(context.getApplicationContext());
        }
    }

    /**
     * Loads photos in the background. Every input is copied at construction, layoutWidth included,
     * because its field initializer reads currentWidth then. A later onResume therefore does not
     * affect a running load.
     */
    public final class PhotoLoaderThread extends Thread {

        public final long    eventId;
        public final long    startMillis;
        public final long    endMillis;
        public final boolean allDay;
        public final int     accessLevel;
        private final int    layoutWidth = DetailActivity.this.currentWidth;

        public PhotoLoaderThread( long eventId, long startMillis, long endMillis, boolean allDay, int accessLevel ) {
            this.eventId = eventId;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.allDay = allDay;
            this.accessLevel = accessLevel;
        }

        /**
         * UTCで表した日時を同じ年月日時分秒のローカル時刻に置き換える
         */
        public long toAllDayMillis(long fromTime) {

            // The fields are read in UTC and then set on a Time in the default timezone, whose
            // millis are the result. Example: 00:00 UTC on the 5th becomes 00:00 local on the 5th,
            // which in a UTC+9 zone is nine hours earlier in epoch millis.
            final Time normalizedTime = new Time();
            normalizedTime.timezone = "UTC";
            normalizedTime.normalize(true);
            normalizedTime.set(fromTime);
            normalizedTime.normalize(true);

            final int nYear   = normalizedTime.year;
            final int nMonth  = normalizedTime.month;
            final int nDay    = normalizedTime.monthDay;
            final int nHour   = normalizedTime.hour;
            final int nMinute = normalizedTime.minute;
            final int nSecond = normalizedTime.second;

            // 開始日
            final Time fromTimeTime = new Time();
            // The date is set and normalized first, and the time fields are then laid onto the
            // normalized date.
            fromTimeTime.set(nDay, nMonth, nYear);
            fromTimeTime.normalize(true);
            fromTimeTime.set(nSecond, nMinute, nHour, fromTimeTime.monthDay, fromTimeTime.month, fromTimeTime.year);
            fromTimeTime.normalize(true);

            // toMillis(true) ignores the stored DST flag and works DST out from the rebuilt
            // fields.
            return fromTimeTime.toMillis(true);
        }

        @Override
        public final void run() {

            final DetailActivity activity = DetailActivity.this;

            // The column count is how many thumbnails, with both borders, fit the captured width,
            // and it is at least 1. Each image then fills its share minus the borders. Example:
            // width 720, thumbnail 100 and border 5 give 720 / 110 = 6 columns and 720 / 6 - 10 =
            // 110 pixels per image.
            final int THUMBNAIL_WIDTH = activity.getResources().getDimensionPixelSize(R.dimen.photo_thumbnail_width);
            activity.getResources().getDimensionPixelSize(R.dimen.photo_thumbnail_height);
            final int THUMBNAIL_BORDER = activity.getResources().getDimensionPixelSize(R.dimen.photo_thumbnail_padding);
            int COLUMNS = Math.max(1, layoutWidth / (THUMBNAIL_WIDTH + THUMBNAIL_BORDER*2));
            int photoWidth  = layoutWidth/COLUMNS - THUMBNAIL_BORDER*2;

            // IDから同期IDを取得
            final Context appContext = activity.getApplicationContext();
            CalendarEventController controller = CalendarEventController.getInstance( appContext );
            EventPhotoControl photoControl = new EventPhotoControl( appContext );
            // The sync eid feeds the visibility check for each photo and, in ThumbnailRowUpdater,
            // the choice of whether to show the select button.
            String syncEid = controller.getSyncEid( eventId );

            long fromTime = startMillis;
            long endTime = endMillis;

            // 終日イベントはUTCの日時をローカル時刻に置き換える
            if ( allDay ) {
                fromTime = toAllDayMillis( fromTime );
                endTime = toAllDayMillis( endTime );
            }

            // 写真リストの検索条件を連結する
            StringBuilder selectionBuilder = new StringBuilder( "datetaken BETWEEN ? AND ? " );
            // Both mime placeholders are always filled: image/jpeg first, then image/png, or the
            // string "null" when PNG photos are off.
            selectionBuilder.append( " AND mime_type IN ( ?, ? ) " );

            ArrayList<String> argList = new ArrayList<>();
            final boolean includePng = activity.settings.isIncludePngPhotos();
            // The arguments must follow the placeholder order: start, end, the two mime types,
            // then one pattern per folder.
            argList.add(String.valueOf(fromTime));
            argList.add(String.valueOf(endTime));
            argList.add( "image/jpeg" );
            argList.add( ( includePng ) ? "image/png" : "null" );

            List<String> folderList = activity.settings.getImageTargetFolders();

            // 写真のフォルダが指定されていたら、その条件を加える
            if ( folderList != null && folderList.size() > 0 ) {

                // The folders become one OR group of LIKE tests. Example: folders "/a" and "/b"
                // add " AND ( _data LIKE ?  OR _data LIKE ?  ) " with the arguments "/a/%" and
                // "/b/%".
                selectionBuilder.append( " AND ( " );
                for ( int index = 0; index < folderList.size(); index++ ) {

                    String folder = folderList.get( index );
                    if ( index > 0 ) {
                        selectionBuilder.append( " OR " );
                    }

                    selectionBuilder.append( "_data LIKE ? " );
                    argList.add( folder + "/%" );
                }
                selectionBuilder.append( " ) " );
            }

            argList.toString();
            Arrays.toString( argList.toArray( new String[argList.size()] ) );

            ArrayList<PhotoData> dataList = new ArrayList<>();

            // Sorted by date taken, ascending, so thumbnails appear oldest first.
            Cursor cursor = activity.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					PHOTO_PROJECTION,
					selectionBuilder.toString(),
					argList.toArray( new String[0] ),
					MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC " );

            // The number of matched rows before hidden photos are filtered out.
            // ThumbnailRowUpdater uses it only to choose between the empty layout and the filled
            // one.
            int columnCount = (cursor == null) ? 0 : cursor.getCount();

            if ( cursor != null ) {

                // 期間内の写真を取得
                while ( cursor.moveToNext() && !activity.isFinishing()) {

                    // The indices follow PHOTO_PROJECTION. The loop also stops early once the
                    // activity is finishing.
                    long id = cursor.getLong(0);
                    int orientation = cursor.getInt(3);
                    String filePath = cursor.getString(4);
                    cursor.getPosition();

                    // 非表示に設定された写真は除く
                    boolean isVisible = photoControl.isPhotoVisible( accessLevel, syncEid, filePath );
                    if ( !isVisible ) {
                        continue;
                    }

                    PhotoData data = new PhotoData();
                    data.imageView = null;
                    data.imageId = id;
                    data.orientation = orientation;
                    data.filePath = filePath;
                    data.visible = isVisible;

                    dataList.add( data );
                }

                cursor.close();
            }

            // Row building runs on the UI thread through photoLayout.post. post returns false when
            // the runnable could not be queued; it is then retried once after 10 ms, and the
            // retry's result is not checked.
            ThumbnailRowUpdater rowUpdater = new ThumbnailRowUpdater(this, columnCount, syncEid, dataList, COLUMNS, photoWidth, THUMBNAIL_BORDER);
            boolean result = activity.photoLayout.post( rowUpdater );
            if ( !result ) {
                Logger.warn(PhotoLoaderThread.class.getName(), "failure added to the message queue retry");
                try {
                    Thread.sleep( 10 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activity.photoLayout.post( rowUpdater );
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 写真の一覧を表示する
            for (int index = 0; index < dataList.size() && !activity.isFinishing(); index++) {

                final PhotoData data = dataList.get( index );

                // Each micro thumbnail is loaded here, off the UI thread. A missing thumbnail is
                // skipped, and its cell stays empty.
                Bitmap img = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
                        data.imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);

                if (img == null) {
                    Logger.warn(PhotoLoaderThread.class.getName(), "Thumnail is null");
                    continue;
                }

                // The thumbnail is turned by the stored orientation in degrees, so 90 gives a
                // quarter turn clockwise. createBitmap with filtering on smooths the result.
                final Matrix matrix = new Matrix();
                matrix.postRotate(data.orientation);
                final Bitmap rotated = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);

                if (rotated == null) {
                    Logger.warn(PhotoLoaderThread.class.getName(), "bitmap is null");
                    continue;
                }

                Runnable runnable = new Runnable() {

                    @Override
                    public final void run() {
                        // Thumbnail runnables are posted to the same view after the row updater,
                        // so they run after it and imageView is normally set by then. The check
                        // covers rows that were skipped because the activity was finishing.
                        if ( data.imageView != null ) {
                            data.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            data.imageView.setImageBitmap(rotated);
                        }
                        DetailActivity detailActivity = DetailActivity.this;
                        // When coming back from a photo screen, each thumbnail scrolls the page to
                        // the photo section.
                        if ( detailActivity.returnedFromPhoto ) {
                            detailActivity.scrollView.smoothScrollTo(0, detailActivity.photoIcon.getTop());
                        }
                    }
                };
                // Each thumbnail is posted on its own, with the same single retry as the row
                // updater.
                result = activity.photoLayout.post( runnable );
                if ( !result ) {
                    Logger.warn(PhotoLoaderThread.class.getName(), "failure added to the message queue retry");
                    try {
                        Thread.sleep( 10 );
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    activity.photoLayout.post( runnable );
                }

                try {
                    Thread.sleep( 10 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Cleared from this thread once all thumbnails are posted.
            activity.returnedFromPhoto = false;

            // 写真選択ボタンの設定
            activity.selectPhotosButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public final void onClick(View view) {

                    // Opens photo selection with request code 2, which onActivityResult answers by
                    // reloading the photos but not the event. The id and start come from this
                    // loader's copies.
                    Intent intent = new Intent(DetailActivity.this, SelectPhotosActivity.class);
                    intent.putExtra( "intent_key_event_id", eventId );
                    intent.putExtra( "intent_key_event_start", startMillis );
                    DetailActivity.this.startActivityForResult( intent, 2 );
                }
            });
        }

        /**
         * Filled on the loader thread. ThumbnailRowUpdater later assigns imageView on the UI
         * thread, and the thumbnail runnables read it.
         */
        public final class PhotoData {
            public long imageId;
            public int orientation;
            public String filePath;
            public boolean visible;
            public ImageView imageView;

            @Override
            public final String toString() {
                return "PhotoData [mImageId=" + imageId + ", mFilePath=" + filePath + ", mOrientation=" + orientation + ", mVisible=" + visible + ", mCheckBox=null, mImageView="
                        + imageView + "]";
            }
        }

        /**
         * Lets ThumbnailRowUpdater and ThumbnailClickListener reach the outer activity.
         */
        final DetailActivity getActivity() {
            return DetailActivity.this;
        }
    }

    /**
     * Static, holding only weak references. It returns null when the activity is gone, and -1 when
     * the event or calendar is missing or access is below ACCESS_LEVEL_OVERRIDE. Otherwise it returns
     * the number of colors for the calendar's account.
     */
    public static final class PhotoCountTask extends AsyncTask<Void, Void, Integer>
    {
        /**
         * onCreate sets these right after construction. execute must come after that, since
         * onPreExecute and doInBackground dereference the references.
         */
        public WeakReference<Activity> activityRef;
        public WeakReference<Button>   buttonRef;
        public long                    eventId;

        public PhotoCountTask()
        {
            activityRef = null;
            buttonRef   = null;
            eventId     = -1;
        }

        @Override
        public final void onPreExecute()
        {
            // Runs on the UI thread before the background work and drops any earlier click
            // listener from the button.
            final Button button = buttonRef.get();
            if (button != null)
            {
                button.setOnClickListener(null);
            }
        }

        @Override
        public final Integer doInBackground(Void... arg0)
        {
            // Returns null, not -1, when the activity has been collected; onPostExecute treats
            // both as "no button".
            final Activity activity = activityRef.get();
            if (activity == null)
            {
                return null;
            }
            CalendarEvent event = CalendarQueries.queryEvent(activity, eventId);

            if (event == null)
            {
                return -1;
            }

            final CalendarInfo calendar = CalendarQueries.queryCalendar(activity, event.calendarId);
            if (calendar == null)
            {
                return -1;
            }

            // このカレンダーの権限が参照権限より下の場合
            if ( calendar.calendarAccessLevel < CalendarInfo.ACCESS_LEVEL_OVERRIDE ) {
                return -1;
            }

            List colors;

            // The event and its calendar are read a second time. If either is gone by now, the
            // count is 0 rather than -1.
            event = CalendarQueries.queryEvent(activity, eventId);
            if (event == null)
            {
                colors = new ArrayList();
            }
            else
            {
                final CalendarInfo account = CalendarQueries.queryCalendar(activity, event.calendarId);
                if (account == null)
                {
                    colors = new ArrayList();
                }
                else
                {
                    final int colorType = ColorInfo.COLOR_TYPE_EVENT;
                    // Counts the event-type colors defined for the calendar's account type and
                    // name.
                    colors = CalendarQueries.queryColors(activity, account.accountType, account.accountName, colorType);

                    colors.size();
                }
            }

            return colors.size();
        }

        @Override
        public final void onPostExecute(Integer count)
        {
            // null, -1 and 0 all leave the button hidden. A positive count shows it and attaches
            // EventColorClickListener with this task and the activity.
            if (count != null && count > 0)
            {
                final Activity activity = activityRef.get();
                if (activity != null)
                {
                    final Button button = buttonRef.get();
                    if (button != null)
                    {
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(new EventColorClickListener(this, activity));
                    }
                }
            }
        }
    }

}
