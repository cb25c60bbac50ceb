/*
 * Shows the app's main menu as a title-less dialog whose buttons all use the app's primary
 * typeface. One inner listener class, attached to each button, routes each click by view id. It
 * opens screens through CalendarHelper, opens help pages in a viewer, or passes the five
 * configurable header, footer and back buttons to an optional MenuListener, and then dismisses the
 * dialog. The items that need permissions are hidden when the dialog is built and checked again on
 * click. The two-argument constructor lets the listener decide which configurable buttons appear.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.support.PermissionChecker;
import jp.co.gartalin.refills.AboutActivity;
import jp.co.gartalin.refills.CalendarView;
import jp.co.gartalin.refills.HelpActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsPreferenceActivity;
import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.SearchActivity;
import jp.co.gartalin.refills.setting.CatalogListActivity;

public final class MainMenuDialog extends Dialog {
    /**
     * Keeps the context exactly as passed in, because getContext() may return the dialog's themed
     * wrapper. The search branch needs the original context for its CalendarActivity check.
     */
    public Context context = null;
    public MenuListener menuListener = null;
    /**
     * These are the five buttons whose visibility a MenuListener controls. The two-argument
     * constructor visits them in this order, and the click handler forwards exactly these ids.
     */
    public final int[] buttonIds = new int[]{R.id.menu_header_button, R.id.menu_header_link,
            R.id.menu_footer_link, R.id.menu_footer_button, R.id.menu_back_button};


    public MainMenuDialog(Context context) {
        super(context);

        // The no-title feature must be requested before setContentView; requesting it after
        // content is added raises an error.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_dialog_layout);

        this.context = context;

        // One typeface is fetched once and applied to the title and every button below.
        Typeface primaryTypeface = AppSettings.getInstance(context).getPrimaryTypeface();

        TextView headerTitle = (TextView) findViewById(R.id.menu_header_title);

        Button catalogButton = (Button) findViewById(R.id.menu_catalog_button);
        Button preferencesButton = (Button) findViewById(R.id.menu_preferences_button);
        Button searchButton = (Button) findViewById(R.id.menu_search_button);
        Button helpButton = (Button) findViewById(R.id.menu_help_button);
        Button helpLinkButton = (Button) findViewById(R.id.menu_help_link);
        Button gettingStartedLinkButton = (Button) findViewById(R.id.menu_getting_started_link);
        Button aboutButton = (Button) findViewById(R.id.menu_about_button);

        final Button menuHeaderButton = (Button) findViewById(R.id.menu_header_button);
        final Button menuHeaderLink = (Button) findViewById(R.id.menu_header_link);
        final Button menuFooterLink = (Button) findViewById(R.id.menu_footer_link);
        final Button menuFooterButton = (Button) findViewById(R.id.menu_footer_button);
        final Button menuBackButton = (Button) findViewById(R.id.menu_back_button);

        headerTitle.setTypeface(primaryTypeface);

        catalogButton.setTypeface(primaryTypeface);
        catalogButton.setOnClickListener(new ButtonClickListener());

        preferencesButton.setTypeface(primaryTypeface);
        preferencesButton.setOnClickListener(new ButtonClickListener());

        searchButton.setTypeface(primaryTypeface);
        searchButton.setOnClickListener(new ButtonClickListener());

        helpButton.setTypeface(primaryTypeface);
        helpButton.setOnClickListener(new ButtonClickListener());

        helpLinkButton.setTypeface(primaryTypeface);
        helpLinkButton.setOnClickListener(new ButtonClickListener());

        gettingStartedLinkButton.setTypeface(primaryTypeface);
        gettingStartedLinkButton.setOnClickListener(new ButtonClickListener());

        aboutButton.setTypeface(primaryTypeface);
        aboutButton.setOnClickListener(new ButtonClickListener());

        // Without a MenuListener, the header button is the only one of the five configurable
        // buttons that shows. The header link, footer link, footer button and back button start
        // hidden.
        menuHeaderButton.setTypeface(primaryTypeface);
        menuHeaderButton.setOnClickListener(new ButtonClickListener());
        menuHeaderButton.setVisibility(View.VISIBLE);

        menuHeaderLink.setTypeface(primaryTypeface);
        menuHeaderLink.setOnClickListener(new ButtonClickListener());
        menuHeaderLink.setVisibility(View.GONE);

        menuFooterButton.setTypeface(primaryTypeface);
        menuFooterButton.setOnClickListener(new ButtonClickListener());
        menuFooterButton.setVisibility(View.GONE);

        menuFooterLink.setTypeface(primaryTypeface);
        menuFooterLink.setOnClickListener(new ButtonClickListener());
        menuFooterLink.setVisibility(View.GONE);

        menuBackButton.setTypeface(primaryTypeface);
        menuBackButton.setOnClickListener(new ButtonClickListener());
        menuBackButton.setVisibility(View.GONE);

        // Hide the items that are unavailable without the required permissions
        if (!PermissionChecker.hasRequiredPermissions(getContext())) {
            catalogButton.setVisibility(View.GONE);
            preferencesButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
        }
    }


    /**
     * menuListener must not be null here, because isButtonVisible is called on it for each id. Its
     * answers replace the default visibility set by the one-argument constructor.
     */
    public MainMenuDialog(Context context, MenuListener menuListener) {
        this(context);
        this.menuListener = menuListener;

        for (int id : buttonIds) {
            if (menuListener.isButtonVisible(id)) {
                Button menuButton = (Button) findViewById(id);
                menuButton.setVisibility(View.VISIBLE);
            }
            else {
                Button menuButton = (Button) findViewById(id);
                menuButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * A new instance is attached to every button, but it holds no state of its own and reads only
     * the enclosing dialog's fields, so all the instances behave alike.
     */
    public final class ButtonClickListener implements android.view.View.OnClickListener {
        @Override
        public final void onClick(View view) {
            final int id = view.getId();

            switch (id) {
                case R.id.menu_catalog_button:

                    // Permissions are checked again at click time, since they may have changed
                    // after the items were shown.
                    if (PermissionChecker.hasRequiredPermissions(getContext())) {
                        Intent intent = new Intent();
                        intent.setClassName(getContext(), CatalogListActivity.class.getName());
                        getContext().startActivity(intent);
                    }
                    break;

                case R.id.menu_preferences_button:

                    if (PermissionChecker.hasRequiredPermissions(getContext())) {
                        CalendarHelper.openEvent(context,
                                RefillsPreferenceActivity.class.getName(), 0L);
                    }
                    break;

                case R.id.menu_search_button:

                    if (PermissionChecker.hasRequiredPermissions(getContext())) {
                        // Search starts from the current time unless the dialog belongs to a
                        // CalendarActivity. In that case it uses the time of the calendar page now
                        // shown in the activity's view switcher, and the cast assumes that page is
                        // a CalendarView.
                        long time = System.currentTimeMillis();

                        if (context instanceof CalendarActivity) {
                            CalendarActivity parentActivity = (CalendarActivity) context;
                            View activeView = parentActivity.viewSwitcher.getCurrentView();
                            CalendarView calendarView = (CalendarView) activeView;
                            time = calendarView.getTime().toMillis();
                        }

                        CalendarHelper.openEvent(context,
                                SearchActivity.class.getName(), time);
                    }
                    break;

                case R.id.menu_help_button:
                    CalendarHelper.openEvent(context, HelpActivity.class.getName(), 0L);
                    break;

                case R.id.menu_help_link:
                    // The URL comes from a string resource and is opened with ACTION_VIEW, so the
                    // system chooses the app that shows it. The getting-started link below works
                    // the same way.
                    String helpLink = getContext().getString(R.string.help_url);
                    Intent helpLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpLink));
                    context.startActivity(helpLinkIntent);
                    break;

                case R.id.menu_getting_started_link:
                    String gettingStartedLink = getContext().getString(R.string.getting_started_url);
                    Intent gettingStartedLinkIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(gettingStartedLink));
                    context.startActivity(gettingStartedLinkIntent);
                    break;

                case R.id.menu_about_button:
                    CalendarHelper.openEvent(context, AboutActivity.class.getName(), 0L);
                    break;

                case R.id.menu_back_button:
                case R.id.menu_footer_button:
                case R.id.menu_footer_link:
                case R.id.menu_header_link:
                case R.id.menu_header_button:
                    // Without a listener, these five buttons only close the dialog. The boolean
                    // returned by onButtonClicked is ignored.
                    if (menuListener != null) {
                        menuListener.onButtonClicked(id);
                    }
                    break;

                default:
                    break;

            }

            // Runs after every branch, including the default case and a failed permission check,
            // so any click closes the menu.
            MainMenuDialog.this.dismiss();
        }
    }


    /**
     * isButtonVisible is asked once per configurable id, in buttonIds order, during construction.
     * onButtonClicked receives the id of the configurable button that was tapped.
     */
    public interface MenuListener {
        boolean isButtonVisible(int buttonId);
        boolean onButtonClicked(int button);
    }
}
