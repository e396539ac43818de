/*
 * Shows the user's received and sent file totals, read from PreferenceHelper, as two level items
 * with progress toward a target. refreshCounts computes both targets, derives canReceive and
 * canSend, binds the views, then stores the totals and targets as the last shown values. It runs
 * when the view is created, on resume when a stored total changed, after a device change for which
 * consumeReload returns true, and after a successful task upload. With the feature flag on,
 * clicking an item either uploads a completed task log and adds the returned credit, or opens the
 * file picker when the target is not yet reached.
 */
package com.belvoto.transfer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model2.TransferTask;
import com.belvoto.transfer.net.ApiClient;
import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.utils.CreditStore;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.TaskManager;
import com.belvoto.transfer.utils.TaskPrefs;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.LevelOperationView;
import com.belvoto.transfer.widget.LevelProgressView;

import org.json.JSONObject;

import java.util.List;

public final class TranslateCountFragment extends DeviceChangeFragment {
	/**
	 * Copied from AppConstants.isTrialActive in onCreate. It decides between task-based targets
	 * and the combined total, and whether items get click listeners.
	 */
	private boolean featureEnabled;
	/**
	 * Set by a click handler so the next refreshCounts animates that item even if its total did
	 * not change.
	 */
	private boolean forceSentRefresh;
	private boolean forceReceivedRefresh;

	/**
	 * Stays -1 until the first refreshCounts, and onResume skips the received comparison while it
	 * is -1.
	 */
	private long lastReceivedCount = -1;
	private long lastSentCount;

	@Override
	public void onDeviceChanged() {
		super.onDeviceChanged();
		// Refreshes only when consumeReload returns true.
		if (consumeReload()) {
			refreshCounts();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		featureEnabled = AppConstants.isTrialActive;
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getActivity();
		long receivedTotal = PreferenceHelper
				.getLong2(context, PreferenceHelper.RECEIVED_TOTAL_COUNT, 0);
		long sentTotal = PreferenceHelper
				.getLong2(context, PreferenceHelper.SEND_TOTAL_COUNT, 0);
		// Refreshes only when a stored total differs from the last one shown, for example when
		// received went from 4 to 5 while another screen was on top.
		if (lastReceivedCount != -1 && lastReceivedCount != receivedTotal || lastSentCount != -1
																			&& lastSentCount != sentTotal) {
			refreshCounts();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_translate_count, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		refreshCounts();
	}

	private long sentTarget;
	private long receivedTarget = -1;
	private boolean canSend;
	private boolean canReceive;

	private TransferTask sendRecord;
	private TransferTask receiveRecord;

	private void refreshCounts() {
		Resources resources = getResources();
		Context context = getActivity();
		final long receivedTotal = PreferenceHelper
				.getLong2(context, PreferenceHelper.RECEIVED_TOTAL_COUNT, 0);
		final long sentTotal = PreferenceHelper
				.getLong2(context, PreferenceHelper.SEND_TOTAL_COUNT, 0);

		long newReceivedTarget = 0;
		long newSentTarget;
		// With the feature off, both targets are the combined total: 3 received and 2 sent give 5
		// for each.
		if (!featureEnabled) {
			newReceivedTarget = receivedTotal + sentTotal;
			newSentTarget = newReceivedTarget;
		} else {
			newSentTarget = 0;
			boolean sendDesc = false;
			boolean receiveDesc = false;
			TaskManager taskManager = TaskManager.getInstance();
			// resource type 2: sent files, resource type 1: received files
			List<TransferTask> tasks = taskManager
					.findTransfersByIds(1, new int[]{2, 1});
			for (TransferTask task : tasks) {
				// Only tasks accepted by TaskPrefs.checkAllowed count. The first allowed task of
				// each type sets that target to the current total plus task.value, so sent 4 and
				// value 10 give 14. The loop stops once both types are found.
				if (TaskPrefs.checkAllowed(context, task,null)) {
					if (!sendDesc
							&& task.resourceType == 2) {
						newSentTarget = sentTotal + task.value;
						sendDesc = true;
						sendRecord = task;

					} else if (!receiveDesc
							&& task.resourceType == 1) {
						newReceivedTarget = receivedTotal + task.value;
						receiveDesc = true;
						receiveRecord = task;
					}
					if (receiveDesc && sendDesc) {
						break;
					}
				}
			}
			long currTime = System.currentTimeMillis();
			// Matched targets pass through getOrPutTaskLong with the current time, under their own
			// pair of keys.
			if (sendDesc) {
				newSentTarget = getOrPutTaskLong("send_item_time",
						"send_item_max", newSentTarget, currTime, context);
			}
			if (receiveDesc) {
				newReceivedTarget = getOrPutTaskLong("received_item_time",
						"received_item_max", newReceivedTarget, currTime,
						context);
			}
		}

		// An item is complete only when the total has reached a positive target, for example 14 of
		// 14. A target of 0 never counts as complete.
		canReceive = receivedTotal >= newReceivedTarget
					 && newReceivedTarget > 0;
		canSend = sentTotal >= newSentTarget && newSentTarget > 0;
		// The animation flag is on when a click forced it or when the total changed since it was
		// last shown.
		bindLevelItem(R.id.vReceived,
				resources.getString(R.string.user_center_received_files),
				newReceivedTarget, receivedTotal, lastReceivedCount,
				forceReceivedRefresh || (receivedTotal != lastReceivedCount),
				receiveClickListener);
		bindLevelItem(R.id.vSent,
				resources.getString(R.string.user_center_sent_files),
				newSentTarget, sentTotal, lastSentCount, forceSentRefresh
																				 || (sentTotal != lastSentCount),
				sendClickListener);
		// These are stored only after binding, so bindLevelItem received the previous values for
		// its animation.
		lastSentCount = sentTotal;
		lastReceivedCount = receivedTotal;
		sentTarget = newSentTarget;
		receivedTarget = newReceivedTarget;
		forceSentRefresh = false;
		forceReceivedRefresh = false;
	}

	/**
	 * canSend needs a positive target. With the feature on, that target comes only from a matched
	 * send task, so sendRecord has been set whenever this branch runs. The listener is attached
	 * only with the feature on.
	 */
	private View.OnClickListener sendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Context context = getActivity();
			if (context != null) {
				if (canSend) {
					// An id of 0 skips the upload, but forceSentRefresh is still set below.
					if (sendRecord.id != 0) {
						long timeMillis = TaskPrefs.getLong3(context,
								"send_file_count");
						// Reports the value stored under send_file_count. Nothing changes unless
						// the reply has error_code "0" and a data object, and a missing code is
						// read as "-1".
						TaskManager.uploadTaskLog(context,sendRecord.id,"num|send|"+timeMillis,new ApiClient.ResponseCallback() {

							@Override
							public void onSuccess(Object obj) {

								JSONObject response = (JSONObject) obj;
								String errorCode = response.optString(
										"error_code", "-1");
								if (TextUtils.equals(errorCode, "0")) {
									JSONObject data = response
											.optJSONObject("data");
									if (data != null) {
										// The two send keys are cleared through the application
										// context even if the fragment has been detached. The
										// remaining steps need an attached activity.
										Context context_ = TheApplication.instance;
										TaskPrefs.clearKey(context_,
												"send_item_time");
										TaskPrefs.clearKey(context_,
												"send_file_count");
										FragmentActivity context2 = getActivity();
										if (context2 != null) {
											int credit = data.optInt(
													"credit", 0);
											TaskPrefs.recordTime(context2,sendRecord.id);
											// Credit is added, and ACTION_COIN_CHANGED is
											// broadcast locally, only when the credit is positive.
											// refreshCounts then rebuilds both items either way.
											if (credit > 0) {
												CreditStore.addCredit(
														context2, credit,
														true);
												LocalBroadcastManager
														.getInstance(
																context2
																		.getApplicationContext())
														.sendBroadcast(
																new Intent(
																		"ACTION_COIN_CHANGED"));
											}
											refreshCounts();
										}

									}
								}
							}

							@Override
							public void onFailure() {
								ToastUtil
										.showToast(
												context,
												R.string.user_center_toast_upload_complete_task_error);
							}
						});

					}
					// Set at once, before the upload answers, so the next refreshCounts animates
					// the sent item.
					forceSentRefresh = true;
				} else {
					// The target is not reached yet, so the file picker opens with argument 12.
					IntentHelper.openPickFileActivity(getActivity(),12);
				}
			}

		}
	};
	/**
	 * Follows the same flow as sendClickListener for received files, using the received keys,
	 * receiveRecord and forceReceivedRefresh.
	 */
	private View.OnClickListener receiveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Context context = getActivity();
			if (context != null) {
				if (canReceive) {
					if (receiveRecord.id != 0) {
						long timeMillis = TaskPrefs.getLong3(context,
								"received_file_count");
						TaskManager.uploadTaskLog(context,receiveRecord.id,"num|receive|"+timeMillis,new ApiClient.ResponseCallback() {

							@Override
							public void onSuccess(Object obj) {

								JSONObject response = (JSONObject) obj;
								String errorCode = response.optString(
										"error_code", "-1");
								if (TextUtils.equals(errorCode, "0")) {
									JSONObject data = response
											.optJSONObject("data");
									if (data != null) {
										Context context_ = TheApplication.instance;
										TaskPrefs.clearKey(context_,
												"received_item_time");
										TaskPrefs.clearKey(context_,
												"received_file_count");
										FragmentActivity context2 = getActivity();
										if (context2 != null) {
											int credit = data.optInt(
													"credit", 0);
											TaskPrefs.recordTime(context2,receiveRecord.id);
											if (credit > 0) {
												CreditStore.addCredit(
														context2, credit,
														true);
												LocalBroadcastManager
														.getInstance(
																context2
																		.getApplicationContext())
														.sendBroadcast(
																new Intent(
																		"ACTION_COIN_CHANGED"));
											}
											refreshCounts();
										}

									}
								}
							}

							@Override
							public void onFailure() {
								ToastUtil
										.showToast(
												context,
												R.string.user_center_toast_upload_complete_task_error);
							}
						});

					}
					forceReceivedRefresh = true;
				} else {
					IntentHelper.openPickFileActivity(getActivity(),12);
				}
			}

		}
	};

	/**
	 * Finds the item under rootViewId and does nothing if the fragment has no view. With the
	 * feature on, a target of 0 shows only the value, which also serves as the maximum; otherwise
	 * it shows "value / target". The star and gold icon appear once a positive target is reached,
	 * for example 14 / 14, and the listener is attached. With the feature off, only the value is
	 * shown, the operation view is hidden, and no listener is attached.
	 */
	private void bindLevelItem(int rootViewId, String itemName,
			long itemMaxValue, long itemValue, long lastItemValue,
			boolean shakeIfUpgrade, View.OnClickListener listener) {
		View rootView = getView();
		if (rootView != null) {
			rootView = rootView.findViewById(rootViewId);
			LevelProgressView levelView = (LevelProgressView) rootView.findViewById(R.id.levelProgress);
			LevelOperationView levelOperationView = (LevelOperationView) rootView.findViewById(R.id.levelOprView);

			if (featureEnabled) {

				boolean isPlus = itemMaxValue == 0;
				String progressInfo = isPlus ? String.valueOf(itemValue)
											 : itemValue + " / " + itemMaxValue;
				levelView.updateProgressInfo(itemName, progressInfo,
						isPlus ? itemValue : itemMaxValue, itemValue,
						lastItemValue, shakeIfUpgrade);
				boolean full = itemMaxValue > 0 && itemValue >= itemMaxValue;
				levelOperationView.setEnableStar(full);
				levelOperationView.setImageResource(full ? R.drawable.icon_gold : R.drawable.icon_plusforfile);
				if (listener != null) {
					rootView.setOnClickListener(listener);
				}
			}else {
				levelView.updateProgressInfo(itemName, String.valueOf(itemValue),itemMaxValue,itemValue,lastItemValue,shakeIfUpgrade);
				levelOperationView.setEnableStar(false);
				levelOperationView.setVisibility(View.GONE);
			}
		}
	}

}
