/*
 * Keeps a shared in-memory list of Task objects behind a lazily created singleton. It offers
 * filtered views of that list by task type, or by transfer direction and resource type, and sends
 * a task log to the server through ApiClient.
 */
package com.belvoto.transfer.utils;

import android.content.Context;

import com.belvoto.transfer.model2.Task;
import com.belvoto.transfer.model2.TransferTask;
import com.belvoto.transfer.net.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskManager {
	private static final String TAG = TaskManager.class.getSimpleName();
	public ArrayList<Task> items = new ArrayList<>();
	
	private static TaskManager instance;
	/**
	 * Creates the instance on the first call; later calls return the same object and its items
	 * list.
	 */
	public static TaskManager getInstance() {
		if (instance == null) {
			instance = new TaskManager();
		}
		return instance;
	}
	
	private static boolean containsId(int[] ids, int id) {
		if (ids != null && ids.length != 0) {
			for (int i : ids) {
				if (i == id) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Keeps only type-6 TransferTask entries whose operateType equals upload and whose
	 * resourceType is in ids; null or empty ids match nothing, which gives an empty list.
	 */
	public final ArrayList<TransferTask> findTransfersByIds(int upload, int[] ids) {
		ArrayList<TransferTask> result = new ArrayList<TransferTask>();
		for (Task item : items) {
			if (item.taskType == 6 && item instanceof TransferTask) {
				TransferTask task = (TransferTask) item;
				if (upload == task.operateType && containsId(ids, task.resourceType)) {
					result.add(task);
				}
			}
		}
		return result;
	}
	
	public final ArrayList<Task> getTasksByType(int taskType) {
		ArrayList<Task> tasks = new ArrayList<>();
		for (Task item : items) {
			if (item.taskType == taskType) {
				tasks.add(item);
			}
		}
		return tasks;
	}

	/**
	 * Wraps one object holding the id, the fixed type 6 and the content in a JSON array; if
	 * building it throws JSONException, callback.onFailure() runs and no upload is made.
	 */
	public static void uploadTaskLog(Context context, long taskId, String content, ApiClient.ResponseCallback<JSONObject> callback){
		JSONArray logArray = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("task_id", taskId);
			obj.put("task_type", 6);
			obj.put("content", content);
			logArray.put(obj);

			ApiClient.getInstance().uploadLog(context, logArray.toString(), callback);
		} catch (JSONException e) {
			callback.onFailure();
		}
	}
}
