package jp.co.gartalin.refills.calendar;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jp.co.gartalin.refills.R;

public class EventDetailActivity extends FragmentActivity {
	public long eventId = -1;
	public long eventBegin = -1;
	public EventDetailFragment detailFragment = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_event_detail);
		// A missing extra yields -1 for either value, and both are passed to loadEvent as they
		// are.
		this.eventId = this.getIntent().getLongExtra("intent_extra_key_event_id", -1);
		this.eventBegin = this.getIntent().getLongExtra("intent_extra_key_event_begin", -1);
		this.detailFragment = (EventDetailFragment) this.getSupportFragmentManager().findFragmentById(R.id.event_detail_fragment);
		this.detailFragment.loadEvent(this.eventId, this.eventBegin);
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reuses this instance and its fragment for the new event, and keeps the new intent so that
		// a recreated activity loads the same event.
		this.setIntent(intent);
		this.eventId = intent.getLongExtra("intent_extra_key_event_id", -1);
		this.eventBegin = intent.getLongExtra("intent_extra_key_event_begin", -1);
		this.detailFragment.loadEvent(this.eventId, this.eventBegin);
	}
}
