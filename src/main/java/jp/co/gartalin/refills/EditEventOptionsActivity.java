/*
 * Lets the user edit an event's reminders, attendees, guest permissions, transparency and
 * visibility. It starts from the values in the launching intent and hands them all back as a
 * RESULT_OK result through returnResult, which the back press calls. Each setting opens its own
 * screen via startActivityForResult with request codes 1 to 5. onActivityResult routes each reply
 * by that code, updates the shared fields and redraws the matching part of the screen. The
 * reminder and attendee lists are rebuilt from scratch after each change, and each row's listeners
 * capture that row's list index. onCreate must bind the views before any refresh or update method
 * runs, because they all write into those view fields.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.ui.Attendee;
import app.ui.EventOptionsClickListener;
import app.ui.NamedValue;
import app.ui.Reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditEventOptionsActivity extends Activity
{
 /**
  * Shared app settings; supplies the two typefaces and the starting values for a new reminder.
  */
 public AppSettings settings = null;
 public Typeface headerTypeface = null;
 public Typeface bodyTypeface = null;
 /**
  * Working copies read from the launching intent. They stay null when the caller sent none, and
  * onActivityResult creates them when the first item is added.
  */
 public ArrayList<Reminder> reminders = null;
 public ArrayList<Attendee> attendees = null;
 /**
  * Guest permission flags, sent to the guests screen and read back from it as a set of three.
  */
 public boolean guestsCanModify = false;
 public boolean guestsCanInviteOthers = false;
 public boolean guestsCanSeeGuests = false;
 /**
  * Plain ints passed through to their own screens. They are matched against resource arrays only
  * to choose a label.
  */
 public int visibility = 0;
 public int transparency = 0;
 public TextView titleView = null;
 public Button saveButton = null;
 public Button hiddenButton = null;
 public LinearLayout reminderContainer = null;
 public LinearLayout addReminderRow = null;
 public ImageButton addReminderButton = null;
 public LinearLayout attendeeContainer = null;
 public ImageButton addAttendeeButton = null;
 public Button guestsButton = null;
 public TextView guestsText = null;
 public Button transparencyButton = null;
 public TextView transparencyText = null;
 public Button privacyButton = null;
 public TextView visibilityText = null;
 /**
  * Columns of the picked contact, read by position: 0 is the contact id used to find its emails, 1
  * is the display name.
  */
 public static final String[] CONTACT_PROJECTION = {
   ContactsContract.CommonDataKinds.Phone._ID,
   ContactsContract.PhoneLookup.DISPLAY_NAME
 };
 /**
  * Columns of each email row, read by position: 0 is the row id, 1 is the address.
  */
 public static final String[] EMAIL_PROJECTION = {
   ContactsContract.CommonDataKinds.Email._ID,
   ContactsContract.CommonDataKinds.Email.DATA
 };
 /**
  * Opens the reminder screen for a new reminder. Index -1 tells onActivityResult to append rather
  * than replace, and method and minutes start from the AppSettings values.
  */
 public final class AddReminderListener implements View.OnClickListener
 {
  @Override
  public final void onClick(View view)
  {
   Activity activity = EditEventOptionsActivity.this;
   int method = settings.getDefaultViewIndex();
   int minutes = settings.getDurationSetting();
   Intent intent = new Intent(Intent.ACTION_VIEW);
   String className = EditEventOptionsReminderActivity.class.getName();
   intent.setClassName(activity, className);
   intent.putExtra("reminder_index", -1);
   intent.putExtra("reminder_method", method);
   intent.putExtra("reminder_minutes", minutes);
   // Request code 1 routes the reply to the reminder branch of onActivityResult.
   startActivityForResult(intent, 1);
  }
 }
 /**
  * Opens the reminder screen for an existing row. It carries the row's list index and current
  * values so the reply replaces that entry.
  */
 public final class EditReminderListener implements View.OnClickListener
 {
  public final int reminderIndex;
  public final int reminderMethod;
  public final int reminderMinutes;

  public EditReminderListener(int reminderIndex, int reminderMethod, int reminderMinutes)
  {
   this.reminderIndex = reminderIndex;
   this.reminderMethod = reminderMethod;
   this.reminderMinutes = reminderMinutes;
  }

  @Override
  public final void onClick(View view)
  {
   Activity activity = EditEventOptionsActivity.this;
   Intent intent = new Intent(Intent.ACTION_VIEW);
   String className = EditEventOptionsReminderActivity.class.getName();
   intent.setClassName(activity, className);
   intent.putExtra("reminder_index", reminderIndex);
   intent.putExtra("reminder_method", reminderMethod);
   intent.putExtra("reminder_minutes", reminderMinutes);
   startActivityForResult(intent, 1);
  }
 }
 /**
  * Switches one reminder row between its edit button (idleButton) and its remove button
  * (activeButton), keeping at most one row checked across the container.
  */
 public final class ReminderCheckedListener implements CompoundButton.OnCheckedChangeListener
 {
  public final CheckBox checkBox;
  public final Button activeButton;
  public final Button idleButton;

  public ReminderCheckedListener(CheckBox checkBox, Button activeButton, Button idleButton)
  {
   this.checkBox = checkBox;
   this.activeButton = activeButton;
   this.idleButton = idleButton;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean checked)
  {
   Activity activity = EditEventOptionsActivity.this;
   if(checked)
   {
    // Only one row may be checked at a time
    int rowCount = reminderContainer.getChildCount();
    // Unchecking another box fires that row's own listener, which runs the else branch. For
    // example, checking row 2 while row 0 is checked hides row 0's remove button and shows its
    // edit button again.
    for(int rowIndex = 0; rowIndex < rowCount; rowIndex++)
    {
     View rowView = reminderContainer.getChildAt(rowIndex);
     if(rowView instanceof LinearLayout)
     {
      LinearLayout rowLayout = (LinearLayout) rowView;
      int count = rowLayout.getChildCount();
      for(int index = 0; index < count; index++)
      {
       View existingView = rowLayout.getChildAt(index);
       if(existingView instanceof CheckBox)
       {
        CheckBox existingCheckBox = (CheckBox) existingView;
        if(existingCheckBox != checkBox && existingCheckBox.isChecked())
        {
         existingCheckBox.setChecked(false);
        }
       }
      }
     }
    }
    // The remove button appears and the edit button goes away; the unchecked branch below restores
    // the opposite state.
    activeButton.setVisibility(View.VISIBLE);
    checkBox.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.buttons_add));
    activeButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.buttons_slide_up));
    idleButton.setVisibility(View.GONE);
   }
   else
   {
    activeButton.setVisibility(View.GONE);
    idleButton.setVisibility(View.VISIBLE);
    checkBox.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.buttons_slide_down));
    activeButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.buttons_remove));
   }
  }
 }
 /**
  * The position was captured when the rows were built. The full rebuild after each removal gives
  * every remaining row a fresh index, so the next removal lines up with the shifted list.
  */
 public final class RemoveReminderListener implements View.OnClickListener
 {
  public final int position;

  public RemoveReminderListener(int position)
  {
   this.position = position;
  }

  @Override
  public final void onClick(View view)
  {
   reminders.remove(position);
   refreshReminders(reminders);
  }
 }
 /**
  * Asks the system contact picker for a contact; request code 2 sends the chosen contact's URI to
  * onActivityResult.
  */
 public final class AddAttendeeListener implements View.OnClickListener
 {
  @Override
  public final void onClick(View view)
  {
   Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
   startActivityForResult(intent, 2);
  }
 }
 /**
  * Same single-selection rule as ReminderCheckedListener, but the row has only its remove button
  * to show or hide.
  */
 public final class AttendeeCheckedListener implements CompoundButton.OnCheckedChangeListener
 {
  public final CheckBox checkBox;
  public final Button detailButton;

  public AttendeeCheckedListener(CheckBox checkBox, Button detailButton)
  {
   this.checkBox = checkBox;
   this.detailButton = detailButton;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean checked)
  {
   Activity activity = EditEventOptionsActivity.this;
   if(checked)
   {
    // Only one row may be checked at a time
    int rowCount = attendeeContainer.getChildCount();
    for(int rowIndex = 0; rowIndex < rowCount; rowIndex++)
    {
     View rowView = attendeeContainer.getChildAt(rowIndex);
     if(rowView instanceof LinearLayout)
     {
      LinearLayout rowLayout = (LinearLayout) rowView;
      int count = rowLayout.getChildCount();
      for(int index = 0; index < count; index++)
      {
       View existingView = rowLayout.getChildAt(index);
       if(existingView instanceof CheckBox)
       {
        CheckBox existingCheckBox = (CheckBox) existingView;
        if(existingCheckBox != checkBox && existingCheckBox.isChecked())
        {
         existingCheckBox.setChecked(false);
        }
       }
      }
     }
    }
    detailButton.setVisibility(View.VISIBLE);
    checkBox.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.buttons_add));
    detailButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.buttons_slide_up));
   }
   else
   {
    detailButton.setVisibility(View.GONE);
    checkBox.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.buttons_slide_down));
    detailButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.buttons_remove));
   }
  }
 }
 /**
  * Used when a picked contact has several addresses. The dialog's item position selects the
  * address, which is paired with the contact's display name.
  */
 public final class AttendeePickListener implements DialogInterface.OnClickListener
 {
  public final String displayName;
  public final String[] displayNames;

  public AttendeePickListener(String displayName, String[] displayNames)
  {
   this.displayName = displayName;
   this.displayNames = displayNames;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
   Attendee attendee = new NamedValue(displayName, displayNames[which]);
   attendees.add(attendee);
   // No duplicate check is made here; the offered addresses were already filtered against the
   // existing attendees in onActivityResult.
   refreshAttendees(attendees);
  }
 }
 /**
  * Removes by position in the full attendee list, which can differ from the visible row order; see
  * refreshAttendees.
  */
 public final class RemoveAttendeeListener implements View.OnClickListener
 {
  public final int position;

  public RemoveAttendeeListener(int position)
  {
   this.position = position;
  }

  @Override
  public final void onClick(View view)
  {
   attendees.remove(position);
   refreshAttendees(attendees);
  }
 }
 /**
  * Sends all three guest flags so the guests screen starts from the current state; request code 3.
  */
 public final class GuestsClickListener implements View.OnClickListener
 {
  @Override
  public final void onClick(View view)
  {
   Activity activity = EditEventOptionsActivity.this;
   Intent intent = new Intent(Intent.ACTION_VIEW);
   String className = EditEventOptionsGuestsCanActivity.class.getName();
   intent.setClassName(activity, className);
   intent.putExtra("guests_can_modify", guestsCanModify);
   intent.putExtra("guests_can_invite_others", guestsCanInviteOthers);
   intent.putExtra("guests_can_see_guests", guestsCanSeeGuests);
   startActivityForResult(intent, 3);
  }
 }
 /**
  * Request code 4; the reply's transparency value is read back in onActivityResult.
  */
 public final class TransparencyClickListener implements View.OnClickListener
 {
  @Override
  public final void onClick(View view)
  {
   Activity activity = EditEventOptionsActivity.this;
   Intent intent = new Intent(Intent.ACTION_VIEW);
   String className = EditEventOptionsTransparencyActivity.class.getName();
   intent.setClassName(activity, className);
   intent.putExtra("transparency", transparency);
   startActivityForResult(intent, 4);
  }
 }
 /**
  * Request code 5; works like TransparencyClickListener but for visibility.
  */
 public final class PrivacyClickListener implements View.OnClickListener
 {
  @Override
  public final void onClick(View view)
  {
   Activity activity = EditEventOptionsActivity.this;
   Intent intent = new Intent(Intent.ACTION_VIEW);
   String className = EditEventOptionsPrivacyActivity.class.getName();
   intent.setClassName(activity, className);
   intent.putExtra("visibility", visibility);
   startActivityForResult(intent, 5);
  }
 }
 /**
  * Empty lists are turned into null first, so the caller gets null rather than an empty list when
  * there are no items. Then every edited value is packed under the same keys onCreate reads, and
  * the screen closes.
  */
 public final void returnResult()
 {
  if(reminders == null || reminders.size() == 0)
  {
   reminders = null;
  }
  if(attendees == null || attendees.size() == 0)
  {
   attendees = null;
  }
  Intent intent = new Intent();
  intent.putExtra("reminder_list", reminders);
  intent.putExtra("attendee_list", attendees);
  intent.putExtra("guests_can_modify", guestsCanModify);
  intent.putExtra("guests_can_invite_others", guestsCanInviteOthers);
  intent.putExtra("guests_can_see_guests", guestsCanSeeGuests);
  intent.putExtra("transparency", transparency);
  intent.putExtra("visibility", visibility);
  setResult(RESULT_OK, intent);
  finish();
 }
 /**
  * Removing all views first keeps rows from piling up on repeated calls. The add row is hidden
  * once the list holds exactly 5 reminders. With a null list the container is only emptied and the
  * add row is left as it was.
  */
 public final void refreshReminders(List<Reminder> reminders)
 {
  reminderContainer.removeAllViews();
  if(reminders != null)
  {
   int reminderCount = reminders.size();
   for(int reminderIndex = 0; reminderIndex < reminderCount; reminderIndex++)
   {
    Reminder reminder = reminders.get(reminderIndex);
    LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_event_reminder_item, null);
    Button editButton = (Button) row.findViewById(R.id.reminder_edit_button);
    CheckBox checkBox = (CheckBox) row.findViewById(R.id.reminder_check_box);
    TextView method = (TextView) row.findViewById(R.id.reminder_method);
    TextView minutes = (TextView) row.findViewById(R.id.reminder_minutes);
    Button removeButton = (Button) row.findViewById(R.id.reminder_remove_button);
    int[] methodValues = getResources().getIntArray(R.array.edit_event_reminder_method_values);
    String[] methodLabels = getResources().getStringArray(R.array.edit_event_reminder_method_labels);
    // Method values and labels are parallel arrays. The first index whose value equals the
    // reminder's method picks the label, and a method not in the array falls back to index 0.
    int methodIndex = 0;
    while(methodIndex < methodValues.length && reminder.mMethod != methodValues[methodIndex])
    {
     methodIndex++;
    }
    if(methodIndex == methodValues.length)
    {
     methodIndex = 0;
    }
    method.setText(methodLabels[methodIndex]);
    method.setTypeface(bodyTypeface);
    // Unit labels: minutes, hours, days, weeks
    String[] unitLabels = getResources().getStringArray(R.array.edit_event_reminder_minute_units);
    StringBuffer buffer = new StringBuffer();
    int reminderMinutes = reminder.mMinutes;
    // Picks the largest unit that divides the minutes exactly, checking weeks (10080 = 7 × 1440)
    // before days (1440 = 24 × 60) before hours, since a week count also divides by a day and an
    // hour. For example, 10080 gives 1 with the week label rather than 7 days, 2880 gives 2 with
    // the day label, and 90 gives 90 with the minute label. Zero is handled first so it reads as 0
    // minutes, not 0 weeks.
    if(reminderMinutes == 0)
    {
     buffer.append(reminderMinutes);
     buffer.append(unitLabels[0]);
    }
    else if(reminderMinutes % 10080 == 0)
    {
     buffer.append(reminderMinutes / 10080);
     buffer.append(unitLabels[3]);
    }
    else if(reminderMinutes % 1440 == 0)
    {
     buffer.append(reminderMinutes / 1440);
     buffer.append(unitLabels[2]);
    }
    else if(reminderMinutes % 60 == 0)
    {
     buffer.append(reminderMinutes / 60);
     buffer.append(unitLabels[1]);
    }
    else
    {
     buffer.append(reminderMinutes);
     buffer.append(unitLabels[0]);
    }
    minutes.setText(buffer.toString());
    minutes.setTypeface(bodyTypeface);
    // The remove button starts hidden; checking the row's box reveals it and hides the edit button
    // through ReminderCheckedListener.
    removeButton.setVisibility(View.GONE);
    removeButton.setTypeface(headerTypeface);
    editButton.setOnClickListener(new EditReminderListener(reminderIndex, reminder.mMethod, reminder.mMinutes));
    checkBox.setOnCheckedChangeListener(new ReminderCheckedListener(checkBox, removeButton, editButton));
    removeButton.setOnClickListener(new RemoveReminderListener(reminderIndex));
    reminderContainer.addView(row);
   }
   if(reminders.size() == 5)
   {
    addReminderRow.setVisibility(View.GONE);
   }
   else
   {
    addReminderRow.setVisibility(View.VISIBLE);
   }
  }
 }
 /**
  * Rebuilds attendee rows the same way as refreshReminders. Attendees whose relation is 2 get no
  * row, but the loop index still counts them, so each remove listener holds the position in the
  * full list. If the second of three attendees has relation 2, the two visible rows remove indices
  * 0 and 2.
  */
 public final void refreshAttendees(List<Attendee> attendees)
 {
  attendeeContainer.removeAllViews();
  if(attendees != null)
  {
   int attendeeCount = attendees.size();
   for(int attendeeIndex = 0; attendeeIndex < attendeeCount; attendeeIndex++)
   {
    Attendee attendee = attendees.get(attendeeIndex);
    if(attendee.relation != 2)
    {
     LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_event_attendee_item, null);
     CheckBox checkBox = (CheckBox) row.findViewById(R.id.attendee_check_box);
     TextView name = (TextView) row.findViewById(R.id.attendee_name);
     TextView addr = (TextView) row.findViewById(R.id.attendee_addr);
     Button removeButton = (Button) row.findViewById(R.id.attendee_remove_button);
     name.setText(attendee.name);
     name.setTypeface(bodyTypeface);
     addr.setText(attendee.email);
     addr.setTypeface(bodyTypeface);
     removeButton.setVisibility(View.GONE);
     removeButton.setTypeface(headerTypeface);
     checkBox.setOnCheckedChangeListener(new AttendeeCheckedListener(checkBox, removeButton));
     removeButton.setOnClickListener(new RemoveAttendeeListener(attendeeIndex));
     attendeeContainer.addView(row);
    }
   }
  }
 }
 /**
  * Shows one summary string, checked in priority order: modify wins whatever the other flags are,
  * then invite and see together, then invite alone, then see alone, else none. For example, modify
  * false, invite true and see false shows the invite string.
  */
 public final void updateGuestsSummary(boolean guestsCanModify, boolean guestsCanInviteOthers, boolean guestsCanSeeGuests)
 {
  if(guestsCanModify)
  {
   guestsText.setText(R.string.edit_event_options_guests_can_modify);
  }
  else if(guestsCanInviteOthers && guestsCanSeeGuests)
  {
   guestsText.setText(R.string.edit_event_options_guests_can_all);
  }
  else if(guestsCanInviteOthers)
  {
   guestsText.setText(R.string.edit_event_options_guests_can_invite);
  }
  else if(guestsCanSeeGuests)
  {
   guestsText.setText(R.string.edit_event_options_guests_can_see);
  }
  else
  {
   guestsText.setText(R.string.edit_event_options_guests_cant);
  }
 }
 /**
  * Finds the visibility value in the icons int array and shows the label at the same index; a
  * value not in the array falls back to the first label.
  */
 public final void updateVisibilityText(int visibility)
 {
  Resources resources = getResources();
  int[] visibilityIcons = resources.getIntArray(R.array.edit_event_visibility_icons);
  String[] visibilityLabels = resources.getStringArray(R.array.edit_event_visibility_labels);
  int index = 0;
  while(index < visibilityIcons.length && visibilityIcons[index] != visibility)
  {
   index++;
  }
  if(index == visibilityIcons.length)
  {
   index = 0;
  }
  visibilityText.setText(visibilityLabels[index]);
 }
 /**
  * Same lookup as updateVisibilityText, over the transparency arrays.
  */
 public final void updateTransparencyText(int transparency)
 {
  Resources resources = getResources();
  int[] iconRes = resources.getIntArray(R.array.edit_event_transparency_icons);
  String[] iconLabels = resources.getStringArray(R.array.edit_event_transparency_labels);
  int index = 0;
  while(index < iconRes.length && iconRes[index] != transparency)
  {
   index++;
  }
  if(index == iconRes.length)
  {
   index = 0;
  }
  transparencyText.setText(iconLabels[index]);
 }
 /**
  * Routes each reply by the request code that launched it; any result other than RESULT_OK leaves
  * the state unchanged.
  */
 @Override
 public final void onActivityResult(int requestCode, int resultCode, Intent data)
 {
  Activity activity = EditEventOptionsActivity.this;
  switch(requestCode)
  {
   case 1:
    if(resultCode == RESULT_OK)
    {
     int index = data.getIntExtra("reminder_index", -1);
     int method = data.getIntExtra("reminder_method", 0);
     int minutes = data.getIntExtra("reminder_minutes", 0);
     Reminder reminder = new Reminder(method, minutes);
     if(reminders == null)
     {
      reminders = new ArrayList<Reminder>();
     }
     // Reminder.equals decides duplicates. If the returned reminder matches any existing one the
     // list stays as it is, so adding a copy or saving a row with its current values changes
     // nothing. Otherwise index -1 appends and any other index replaces that entry.
     boolean found = false;
     Iterator<Reminder> iterator = reminders.iterator();
     while(iterator.hasNext() && !found)
     {
      Reminder other = iterator.next();
      found = reminder.equals(other);
     }
     if(found)
     {
      // Do nothing.
     }
     else
     {
      if(index == -1)
      {
       reminders.add(reminder);
      }
      else
      {
       reminders.set(index, reminder);
      }
     }
     // The list is redrawn even when nothing changed.
     refreshReminders(reminders);
    }
    break;
   case 2:
    if(resultCode == RESULT_OK)
    {
     Uri uri = data.getData();
     // This local list of candidate attendees shadows the field; this.attendees below refers to
     // the field.
     ArrayList<Attendee> attendees = new ArrayList<Attendee>();
     ContentResolver resolver = activity.getContentResolver();
     // The first query reads the picked contact's id and display name; the second finds every
     // email row whose contact id matches.
     Cursor contacts = resolver.query(uri, CONTACT_PROJECTION, null, null, null);
     if(contacts != null)
     {
      if(contacts.moveToFirst())
      {
       String displayName = null;
       long contactId = contacts.getLong(0);
       displayName = contacts.getString(1);
       String id = String.valueOf(contactId);
       String[] selectionArgs = new String[1];
       selectionArgs[0] = id;
       String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? ";
       Cursor emails = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION,
                                      selection, selectionArgs, null);
       if(emails != null)
       {
        // Rewinding to before the first row lets the moveToNext loop visit every row starting with
        // the first.
        emails.moveToPosition(-1);
        while(emails.moveToNext())
        {
         long emailId = emails.getLong(0);
         String emailAddr = emails.getString(1);
         // Empty addresses are skipped, and so is any address already present in the attendee
         // field according to Attendee.equals.
         if(!TextUtils.isEmpty(emailAddr))
         {
          Attendee attendee = new NamedValue(displayName, emailAddr);
          if(this.attendees == null)
          {
           attendees.add(attendee);
          }
          else
          {
           boolean found = false;
           for(Attendee other : this.attendees)
           {
            if(attendee.equals(other))
            {
             found = true;
            }
           }
           if(found)
           {
            // Do nothing.
           }
           else
           {
            attendees.add(attendee);
           }
          }
         }
        }
        emails.close();
       }
      }
      contacts.close();
     }
     // The field is created before branching so that both the single-address path and
     // AttendeePickListener can append to it.
     if(this.attendees == null)
     {
      this.attendees = new ArrayList<Attendee>();
     }
     // Zero candidates shows an error dialog, one is added directly, and several are offered in a
     // pick dialog.
     if(attendees.size() == 0)
     {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.common_error);
      builder.setMessage(R.string.edit_event_no_email_addresses);
      builder.setPositiveButton(R.string.common_ok, null);
      builder.show();
     }
     else if(attendees.size() == 1)
     {
      this.attendees.add(attendees.get(0));
      refreshAttendees(this.attendees);
     }
     else
     {
      // All candidates come from the one contact and share its displayName, so taking the name
      // from the last one serves for every item.
      String name = null;
      int count = attendees.size();
      String[] emails = new String[count];
      for(int index = 0; index < count; index++)
      {
       Attendee attendee = attendees.get(index);
       name = attendee.name;
       emails[index] = attendee.email;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      DialogInterface.OnClickListener listener = new AttendeePickListener(name, emails);
      builder.setTitle(R.string.edit_event_pick_email_address);
      builder.setItems(emails, listener);
      builder.show();
     }
    }
    break;
   case 3:
    if(resultCode == RESULT_OK)
    {
     // The current value serves as the default, so a reply missing a key leaves that flag as it
     // was.
     guestsCanModify = data.getBooleanExtra("guests_can_modify", guestsCanModify);
     guestsCanInviteOthers = data.getBooleanExtra("guests_can_invite_others", guestsCanInviteOthers);
     guestsCanSeeGuests = data.getBooleanExtra("guests_can_see_guests", guestsCanSeeGuests);
     updateGuestsSummary(guestsCanModify, guestsCanInviteOthers, guestsCanSeeGuests);
    }
    break;
   case 4:
    if(resultCode == RESULT_OK)
    {
     transparency = data.getIntExtra("transparency", transparency);
     updateTransparencyText(transparency);
    }
    break;
   case 5:
    if(resultCode == RESULT_OK)
    {
     visibility = data.getIntExtra("visibility", visibility);
     updateVisibilityText(visibility);
    }
    break;
  }
 }
 /**
  * Back delivers the edited values as RESULT_OK through returnResult instead of the default
  * finish.
  */
 @Override
 public final void onBackPressed()
 {
  returnResult();
 }
 @Override
 public final void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  settings = AppSettings.getInstance(this);
  headerTypeface = settings.getPrimaryTypeface();
  bodyTypeface = settings.getSecondaryTypeface();
  // requestWindowFeature has to run before setContentView adds the window's content.
  requestWindowFeature(Window.FEATURE_NO_TITLE);
  Window window = getWindow();
  window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  setContentView(R.layout.edit_event_options);
  // Pad the content by the system window insets
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    final View rootView = getWindow().getDecorView();
    ViewCompat.setOnApplyWindowInsetsListener(rootView, new EditEventOptionsActivity$WindowInsetsListener());
  }
  Intent intent = getIntent();
  // Both lists arrive as Serializable extras, the same form returnResult sends back. A missing
  // extra leaves the field null, and the refresh methods then draw no rows.
  reminders = (ArrayList<Reminder>) intent.getSerializableExtra("reminder_list");
  attendees = (ArrayList<Attendee>) intent.getSerializableExtra("attendee_list");
  guestsCanModify = intent.getBooleanExtra("guests_can_modify", false);
  guestsCanInviteOthers = intent.getBooleanExtra("guests_can_invite_others", false);
  guestsCanSeeGuests = intent.getBooleanExtra("guests_can_see_guests", false);
  transparency = intent.getIntExtra("transparency", 0);
  visibility = intent.getIntExtra("visibility", 0);
  titleView = (TextView) findViewById(R.id.title);
  saveButton = (Button) findViewById(R.id.save_button);
  hiddenButton = (Button) findViewById(R.id.hidden_button);
  reminderContainer = (LinearLayout) findViewById(R.id.reminder_container);
  addReminderRow = (LinearLayout) findViewById(R.id.add_reminder_row);
  addReminderButton = (ImageButton) findViewById(R.id.add_reminder_button);
  attendeeContainer = (LinearLayout) findViewById(R.id.attendee_container);
  addAttendeeButton = (ImageButton) findViewById(R.id.add_attendee_button);
  guestsButton = (Button) findViewById(R.id.guests_button);
  guestsText = (TextView) findViewById(R.id.guests_text);
  transparencyButton = (Button) findViewById(R.id.transparency_button);
  transparencyText = (TextView) findViewById(R.id.transparency_text);
  privacyButton = (Button) findViewById(R.id.visibility_button);
  visibilityText = (TextView) findViewById(R.id.visiblity_text);
  titleView.setText(R.string.edit_event_options_title);
  saveButton.setText(R.string.common_save);
  hiddenButton.setText(R.string.edit_event_options_delete_event);
  saveButton.setOnClickListener(new EventOptionsClickListener(this));
  // INVISIBLE rather than GONE keeps the button's space in the layout while hiding it.
  hiddenButton.setVisibility(View.INVISIBLE);
  guestsText.setTypeface(bodyTypeface);
  transparencyText.setTypeface(bodyTypeface);
  visibilityText.setTypeface(bodyTypeface);
  TextView reminderLabel = (TextView) findViewById(R.id.reminder_label);
  TextView hintAttendees = (TextView) findViewById(R.id.attendee_hint);
  TextView add_addhint = (TextView) findViewById(R.id.add_attendee_hint);
  TextView guestsHint = (TextView) findViewById(R.id.guests_hint);
  TextView addReminderHint = (TextView) findViewById(R.id.add_reminder_hint);
  TextView attendeeLabel = (TextView) findViewById(R.id.attendee_label);
  TextView transparencyHint = (TextView) findViewById(R.id.transparency_hint);
  reminderLabel.setTypeface(headerTypeface);
  hintAttendees.setTypeface(headerTypeface);
  add_addhint.setTypeface(headerTypeface);
  guestsHint.setTypeface(headerTypeface);
  addReminderHint.setTypeface(headerTypeface);
  attendeeLabel.setTypeface(headerTypeface);
  transparencyHint.setTypeface(headerTypeface);
  titleView.setTypeface(headerTypeface);
  saveButton.setTypeface(headerTypeface);
  hiddenButton.setTypeface(headerTypeface);
  hiddenButton.setTypeface(headerTypeface);
  View.OnClickListener addReminderListener = new AddReminderListener();
  addReminderButton.setOnClickListener(addReminderListener);
  View.OnClickListener addAttendeeListener = new AddAttendeeListener();
  addAttendeeButton.setOnClickListener(addAttendeeListener);
  View.OnClickListener guestsClickListener = new GuestsClickListener();
  guestsButton.setOnClickListener(guestsClickListener);
  View.OnClickListener transparencyClickListener = new TransparencyClickListener();
  transparencyButton.setOnClickListener(transparencyClickListener);
  View.OnClickListener privacyClickListener = new PrivacyClickListener();
  privacyButton.setOnClickListener(privacyClickListener);
  // Drawing comes last because every refresh and update method writes into the views bound above.
  refreshReminders(reminders);
  refreshAttendees(attendees);
  updateGuestsSummary(guestsCanModify, guestsCanInviteOthers, guestsCanSeeGuests);
  updateTransparencyText(transparency);
  updateVisibilityText(visibility);
 }
 @Override
 public final void onStart()
 {
  // Passes this activity to RefillsApplication each time it starts.
  super.onStart();
  RefillsApplication application = (RefillsApplication) getApplication();
  application.notifyActivityStarted(this);
 }
}
