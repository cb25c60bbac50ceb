/*
 * Registers RefillsTaskContentProvider and checks what a new database holds, one list named "My
 * Tasks" with five seed tasks in list 1, and then the due-date range query. A task due at 1000 is
 * found in the range 500 to 1500. After the task is marked completed, a query of that range for
 * incomplete tasks returns nothing.
 */
package jp.co.gartalin.refills.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import app.refills.provider.RefillsTask;
import app.refills.provider.RefillsTaskList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefillsTaskContentProviderTest {
	private ContentResolver resolver;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(RefillsTaskContentProvider.class,
				"jp.co.gartalin.refills.lite.provider.RefillsTaskContentProvider");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void aNewDatabaseHoldsOneListWithFiveSeedTasks() {
		Cursor lists = resolver.query(RefillsTaskList.TASK_LIST_URI, null, null, null, null);
		assertEquals(1, lists.getCount());
		lists.moveToFirst();
		assertEquals("My Tasks", lists.getString(lists.getColumnIndexOrThrow("col_list")));
		lists.close();

		// Sorting by col_order puts the seed task "Add a task" first.
		Cursor tasks = resolver.query(RefillsTask.TASK_URI, null, "task_list_id = 1", null, "col_order");
		assertEquals(5, tasks.getCount());
		tasks.moveToFirst();
		assertEquals("Add a task", tasks.getString(tasks.getColumnIndexOrThrow("col_title")));
		tasks.close();
	}

	@Test
	public void dueDateRangeFindsOnlyTasksDueInIt() {
		ContentValues values = new ContentValues();
		values.put("col_title", "Pay rent");
		// The flag and the date are both set; the range query is expected to match on the date
		// 1000.
		values.put("col_has_duedate", 1);
		values.put("col_duedate", 1000L);
		values.put("task_list_id", 1L);
		Uri uri = resolver.insert(RefillsTask.TASK_URI, values);

		// TASK_RANGE_URI followed by the start and the end, 500 and 1500, which brackets the due
		// date 1000.
		Uri range = Uri.withAppendedPath(RefillsTask.TASK_RANGE_URI, "500/1500");
		Cursor cursor = resolver.query(range, null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(ContentUris.parseId(uri), cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		cursor.close();

		ContentValues done = new ContentValues();
		done.put("col_completed", 1);
		// Updating through the task's own URI changes exactly that one row.
		assertEquals(1, resolver.update(uri, done, null, null));
		// The same range, filtered to incomplete tasks, no longer returns the completed task.
		assertEquals(0, resolver.query(range, null, "col_completed = 0", null, null).getCount());
	}
}
