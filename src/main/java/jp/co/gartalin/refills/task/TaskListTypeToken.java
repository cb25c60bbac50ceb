/*
 * Subclass of Gson's TypeToken that captures ArrayList of TaskSnapshot as its type, for
 * deserializing such lists from JSON.
 */
package jp.co.gartalin.refills.task;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gsonパーサーを使うとき
 * JSONから復元するType構文を簡単にする。
 */
class TaskListTypeToken
	extends TypeToken<ArrayList<TaskListActivity.TaskSnapshot>> {

	public TaskListTypeToken() { }

}
