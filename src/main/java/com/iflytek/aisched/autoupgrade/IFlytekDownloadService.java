/*
 * Runs a background download service that turns start intents into messages for one handler
 * thread. That thread owns the running and waiting task maps, starts requests while the
 * concurrency limits allow, and records every state change in the task store, the notifier and the
 * event reporter. Download requests report start, progress, finish and error through the listener
 * methods, which only post messages, so task state is changed on the handler thread. A task that
 * ends frees a slot and starts waiting tasks. After every handled message the service stops itself
 * once nothing is pending, running or waiting.
 */
package com.iflytek.aisched.autoupgrade;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.DebugLog;
import unnamed.DownloadRequest;
import unnamed.DownloadRequestFactory;
import unnamed.DownloadStateListener;
import unnamed.DownloadTask;
import unnamed.DownloadTaskManager;
import unnamed.EventReporter;
import unnamed.FileUtil;
import unnamed.Notifier;
import unnamed.TaskStore;

/**
 * Acts as the listener for every request it creates, so request results come back into this class
 * and are queued as handler messages.
 */
public class IFlytekDownloadService extends Service implements
		DownloadStateListener {

	/**
	 * Thread whose looper runs DownloadHandler; it must be started before its looper is read in
	 * onCreate.
	 */
	private HandlerThread handlerThread;
	private DownloadHandler messageHandler;

	private DownloadTaskManager downloadManager;
	private TaskStore taskStore;
	private EventReporter eventReporter;

	/**
	 * Tasks queued because canStartTask refused them, keyed by task id. Entries leave this map
	 * when startDownload starts them, or on delete, restart and stop.
	 */
	private HashMap<Long, DownloadTask> waitingTasks;
	/**
	 * Tasks with a live request, keyed by id. Its size is the running count that canStartTask
	 * checks against the limits. Listener results are applied only while the id is still here, so
	 * results that arrive after a cancel are dropped.
	 */
	private HashMap<Long, TaskHolder> runningTasks;
	private Notifier notifier;

	/**
	 * Maps the action extra to one handler message and only builds the message payload, so no task
	 * work runs on the calling thread. A missing action reads as 0 and, like any code not listed,
	 * is ignored. A missing id reads as -1, which the delete, visibility and flag cases treat as
	 * "look the task up by URL".
	 */
	private void parseDownloadInfoFromIntent(Intent intent) {
		int action = intent.getIntExtra("com.iflytek.download.action", 0);
		long taskId = intent.getLongExtra("id", -1);
		DebugLog.debug(TAG, "parseDownloadInfoFromIntent| action = " + action);
		// Action codes are not the message codes: action 5, for example, posts MESSAGE_PAUSE_TASK,
		// whose value is 17.
		switch (action) {
		case 1:
			// Builds a new task from the extras. The defaults are visible, ranged, three retries,
			// record deleted on finish, not foreground and no cover. The id stays unset until
			// addTask inserts the task into the store.
			DownloadTask task = new DownloadTask();
			String url = intent.getStringExtra("url");
			String filePath = intent.getStringExtra("file_path");
			boolean visibility = intent.getBooleanExtra("visibility", true);
			int type = intent.getIntExtra("type", 0);
			boolean range = intent.getBooleanExtra("range", true);
			String title = intent.getStringExtra("title");
			String md5 = intent.getStringExtra("md5");
			boolean cover = intent.getBooleanExtra("cover", false);
			boolean deleteDb = intent.getBooleanExtra("delete_db", true);
			boolean foreground = intent.getBooleanExtra("foreground", false);
			int retryCount = intent.getIntExtra("retry_cnt", 3);
			String additionalInfo = intent.getStringExtra("additional_info");
			byte[] postData = intent.getByteArrayExtra("post_data");
			task.setUrl(url);
			task.setVisibility(visibility);
			task.setTargetPath(filePath);
			task.setType(type);
			task.setRange(range);
			task.setTitle(title);
			task.setCover(cover);
			task.setDeleteDb(deleteDb);
			task.setForeground(foreground);
			task.setRetryCount(retryCount);
			task.setAdditionalInfo(additionalInfo);
			task.setPostData(postData);
			task.setMd5(md5);

			this.messageHandler.sendTrackedMessage(this.messageHandler.obtainMessage(
					DownloadHandler.MESSAGE_ADD_TASK, task));
			break;
		case 2:
			this.messageHandler
					.sendTrackedMessage(messageHandler.obtainMessage(
							DownloadHandler.MESSAGE_RESUME_TASK,
							Long.valueOf(taskId)));
			break;
		case 3:
			this.messageHandler
					.sendTrackedMessage(this.messageHandler
							.obtainMessage(DownloadHandler.MESSAGE_RECOVER_TASKS));
			break;
		case 4:
			this.messageHandler.sendTrackedMessage(this.messageHandler.obtainMessage(
					DownloadHandler.MESSAGE_RESTART_TASK, Long.valueOf(taskId)));
			break;
		case 5:
			this.messageHandler.sendTrackedMessage(this.messageHandler.obtainMessage(
					DownloadHandler.MESSAGE_PAUSE_TASK, Long.valueOf(taskId)));
			break;
		case 6:
			// Carries only an id and URL; the handler falls back to the URL when the id is
			// negative.
			task = new DownloadTask();
			url = intent.getStringExtra("url");
			task.setId(taskId);
			task.setUrl(url);

			this.messageHandler.sendTrackedMessage(this.messageHandler.obtainMessage(
					DownloadHandler.MESSAGE_DELETE_TASK, task));
			break;
		case 7:
			// The visibility defaults to shown when the extra is missing.
			task = new DownloadTask();
			url = intent.getStringExtra("url");
			boolean vs = intent.getBooleanExtra("visibility", true);
			task.setVisibility(vs);
			task.setId(taskId);
			task.setUrl(url);

			this.messageHandler.sendTrackedMessage(this.messageHandler.obtainMessage(
					DownloadHandler.MESSAGE_SET_TASK_VISIBILITY, task));
			break;
		case 8:
			this.messageHandler
					.sendTrackedMessage(this.messageHandler
							.obtainMessage(DownloadHandler.MESSAGE_RESTART_ALL));
			break;
		case 9:
			boolean visibility1 = intent.getBooleanExtra("visibility", true);
			this.messageHandler.sendTrackedMessage(messageHandler.obtainMessage(
					DownloadHandler.MESSAGE_SET_ALL_VISIBILITY,
					Boolean.valueOf(visibility1)));
			break;
		case 12:
			// Only the view flag of the stored task is changed by the handler for this action. It
			// reaches the store through setTaskFlag.
			task = new DownloadTask();
			url = intent.getStringExtra("url");
			boolean autoInstall = intent.getBooleanExtra("view", false);
			task.setView(autoInstall);
			task.setId(taskId);
			task.setUrl(url);
			this.messageHandler.sendTrackedMessage(messageHandler.obtainMessage(
					DownloadHandler.MESSAGE_ADD_TASK_AND_SET_FLAG, task));
			break;
		// The id is sent, but stopUnfinishedTasks and clearNotifications act on all tasks and
		// never read it.
		case 21:
			messageHandler.sendTrackedMessage(messageHandler.obtainMessage(
					DownloadHandler.MESSAGE_STOP_UNFINISHED,
					Long.valueOf(taskId)));
			break;
		case 22:
			messageHandler.sendTrackedMessage(messageHandler.obtainMessage(
					DownloadHandler.MESSAGE_CLEAR_NOTIFICATIONS,
					Long.valueOf(taskId)));
			break;
		default:
			break;
		}
	}

	/**
	 * Applies two limits: the total running count and a per-type count. For example, with maxTasks
	 * 3, a type limit of 2 and one running task, the check at the type limit returns true at once.
	 * With two running tasks of the same type, taskCount becomes 2 and 2 > 2 gives false.
	 */
	private boolean canStartTask(DownloadTask task) {
		int maxTasks = this.downloadManager.getMaxRunningCount();

		int maxTaskForType = this.downloadManager.getMaxRunningCountForType(task.getType());
		int runningCount = this.runningTasks.size();
		if (runningCount >= maxTasks)
			return false;
		// When the type limit exceeds the whole running count, the count for one type cannot reach
		// it, so the loop is skipped.
		if (maxTaskForType > runningCount)
			return true;
		int taskCount = 0;

		for (TaskHolder hold : this.runningTasks.values()) {
			DownloadTask runningTask = hold.task;
			if (runningTask.getType() == task.getType()) {
				taskCount++;
			}
		}
		return maxTaskForType > taskCount;
	}

	/**
	 * Cancels every request and empties both maps before restarting, so startDownload does not
	 * reject tasks as already running. Each stored task is reset to zero progress with no ETag and
	 * its file is deleted. Tasks over the limits go back to the waiting map through startDownload.
	 * Unlike restartTask, the retry count is left as stored.
	 */
	private void restartAllTasks() {
		for (TaskHolder hold : this.runningTasks.values()) {
			hold.request.cancel();
		}
		this.runningTasks.clear();
		this.waitingTasks.clear();
		List<DownloadTask> taskList = this.taskStore.getAllTasks();
		if (taskList != null) {
			for (DownloadTask task : taskList) {
				task.setErrorCode(0);
				task.setETag(null);
				task.setCurrentBytes(0L);
				task.setTotalBytes(0L);
				deleteTaskFile(task.getFilePath());
				startDownload(task);
			}
		}
	}

	/**
	 * Removes the id from whichever map holds it, cancelling the request if it was running. It
	 * then reloads the record from the store, so the in-memory copy is discarded. Progress, ETag
	 * and retries (back to 3) are reset, and the partial file is deleted so the download begins
	 * from byte zero.
	 */
	private void restartTask(long id) {
		TaskHolder holder = null;
		DownloadTask task = null;
		HashMap<Long, ?> tasks = null;
		holder = this.runningTasks.get(Long.valueOf(id));
		if (holder != null) {
			holder.request.cancel();
			tasks = this.runningTasks;
		} else {
			tasks = this.waitingTasks;
		}
		tasks.remove(Long.valueOf(id));
		task = this.taskStore.getTask(id);
		if (task == null) {
			return;
		}
		task.setErrorCode(0);
		task.setETag(null);
		task.setCurrentBytes(0L);
		task.setTotalBytes(0L);
		task.setRetryCount(3);

		deleteTaskFile(task.getFilePath());
		startDownload(task);
	}

	/**
	 * Changes the flag on the in-memory task when one exists. Showing needs that in-memory task
	 * for both the notification and the store write. Hiding cancels the notification and writes
	 * the flag to the stored record, so it also works for tasks in neither map.
	 */
	private void setTaskVisibility(long id, boolean showState) {
		if (this.taskStore == null) {
			return;
		}
		DownloadTask task = null;
		TaskHolder hold = this.runningTasks.get(Long.valueOf(id));
		if (hold != null) {
			task = hold.task;
		} else {
			task = this.waitingTasks.get(Long.valueOf(id));
		}
		if ((task != null) && (task.isVisible() != showState)) {
			task.setVisibility(showState);
		}
		if (showState) {
			if (task != null) {
				this.notifier.updateNotification(task);
				this.taskStore.updateTask(task);
			}
		} else {
			this.notifier.cancelNotification(id);
			DownloadTask dbTask = this.taskStore.getTask(id);
			if (dbTask != null) {
				dbTask.setVisibility(showState);
				this.taskStore.updateTask(dbTask);
			}
		}
	}

	/**
	 * Only tasks in the two maps get the new flag. Stored tasks that are not loaded keep theirs,
	 * though hiding still cancels every notification.
	 */
	private void setAllVisibility(boolean showState) {
		if (this.taskStore == null) {
			return;
		}
		List<DownloadTask> tasks = new ArrayList<>();

		for (DownloadTask task : this.waitingTasks.values()) {
			task.setVisibility(showState);
			tasks.add(task);

			this.taskStore.updateTask(task);
		}
		for (TaskHolder runningTask : this.runningTasks.values()) {
			DownloadTask task = runningTask.task;
			task.setVisibility(showState);
			tasks.add(task);
			this.taskStore.updateTask(task);
		}
		if (showState) {
			this.notifier.updateNotifications(tasks);
		} else
			this.notifier.cancelAllNotifications();
	}

	private void clearNotifications() {
		this.notifier.cancelAllNotifications();
	}

	/**
	 * Touches only the store: every record whose status is neither the finished value (3) nor the
	 * failure value (5) is marked paused (4). Maps and live requests are left alone.
	 */
	private void stopUnfinishedTasks() {
		List<DownloadTask> taskList = this.taskStore.getAllTasks();
		if ((taskList != null) && (taskList.size() > 0)) {
			for (DownloadTask task : taskList) {
				if (task != null) {
					int status = task.getStatus();
					if ((status != 5) && (status != 3)) {
						DebugLog.debug(TAG,
								"app create | update running download task to stop");
						task.setStatus(4);
						this.taskStore.updateTask(task);
					}
				}
			}
		}
	}

	/**
	 * Cancels and unlists the task, then removes its record. The file is kept only when the stored
	 * status is the finished value, so a completed download stays on disk. Because a running task
	 * may have been removed, the freed slot is handed to waiting tasks at the end.
	 */
	private void deleteTask(long id) {
		TaskHolder holder = null;
		DownloadTask task = null;
		HashMap<Long, ?> tasks = null;
		holder = this.runningTasks.get(Long.valueOf(id));
		if (holder != null) {
			holder.request.cancel();
			tasks = this.runningTasks;
		} else {
			tasks = this.waitingTasks;
		}
		tasks.remove(Long.valueOf(id));
		task = this.taskStore.getTask(id);
		if (task == null) {
			return;
		}
		this.taskStore.removeTask(id);
		if (3 != task.getStatus()) {
			deleteTaskFile(task.getFilePath());
		}
		this.eventReporter.notifyRemoved(task);
		this.notifier.cancelNotification(id);
		startWaitingTasks();
	}

	/**
	 * Acts only on running tasks; a waiting or unknown id returns without a report.
	 */
	private void pauseTask(long id) {
		TaskHolder runHolder = null;
		DownloadTask runTask = null;

		runHolder = this.runningTasks.get(Long.valueOf(id));
		if (runHolder == null) {
			return;
		}
		runHolder.request.cancel();
		this.runningTasks.remove(Long.valueOf(id));

		runTask = runHolder.task;
		runTask.setStatus(4);
		this.taskStore.updateTask(runTask);

		this.eventReporter.notifyPaused(runTask);

		if (runTask.isVisible()) {
			this.notifier.updateNotification(runTask);
		}
		// A non-ranged download cannot continue from a partial file, so after the pause is
		// reported its record and file are removed.
		if (!runTask.isRange()) {
			deleteTask(id);
		}
		startWaitingTasks();
	}

	/**
	 * The waiting map is cleared before pausing, so the startWaitingTasks call inside each
	 * pauseTask finds nothing to start.
	 */
	private void stopAllTasks() {
		if (this.runningTasks.size() <= 0) {
			return;
		}
		this.waitingTasks.clear();
		// pauseTask removes entries from runningTasks, so iterate over a copy
		for (TaskHolder hold : new ArrayList<>(this.runningTasks.values())) {
			pauseTask(hold.task.getId());
		}
		this.runningTasks.clear();
		this.eventReporter.notifyAllStopped();
	}

	/**
	 * The task list is read before clearTasks so the file paths are still known when the files are
	 * deleted.
	 */
	private void removeAllTasks() {
		for (TaskHolder runningTask : this.runningTasks.values()) {
			runningTask.request.cancel();
		}
		this.runningTasks.clear();
		this.waitingTasks.clear();
		List<DownloadTask> taskList = this.taskStore.getAllTasks();
		this.taskStore.clearTasks();
		for (DownloadTask task : taskList) {
			deleteTaskFile(task.getFilePath());
		}
		this.eventReporter.notifyAllRemoved();
		this.notifier.cancelAllNotifications();
	}

	/**
	 * Finished tasks (status 3) are skipped. Ranged visible tasks start again. Ranged hidden tasks
	 * stay stored but idle. Non-ranged tasks cannot resume, so their records and files are
	 * removed.
	 */
	private void recoverTasks() {
		List<DownloadTask> taskList = this.taskStore.getAllTasks();
		if (taskList != null) {
			if (taskList.isEmpty()) {
				return;
			}
			for (DownloadTask task : taskList) {
				if (task.getStatus() == 3)
					continue;
				if ((task.isRange()) && (task.isVisible())) {
					startDownload(task);
				} else if (task.isRange()) {
					continue;
				} else {
					this.taskStore.removeTask(task.getId());
					deleteTaskFile(task.getFilePath());
				}
			}
		}
	}

	/**
	 * The request may write to a path other than the target. Storing newPath and the ETag lets a
	 * later resume or restart use and delete the right file.
	 */
	private void applyTaskStart(long length, String mimeType, String newPath,
			String eTag, long id) {
		TaskHolder hold = null;
		hold = this.runningTasks.get(Long.valueOf(id));
		if (hold != null) {
			DownloadTask task = hold.task;
			task.setStatus(2);
			task.setTotalBytes(length);
			task.setMimeType(mimeType);
			task.setFilePath(newPath);
			task.setETag(eTag);
			this.taskStore.updateTask(task);
			if (task.isVisible()) {
				this.notifier.updateNotification(task);
			}
			this.eventReporter.notifyStarted(task);
		}
	}

	/**
	 * Progress changes only the in-memory task and the listeners; the store is not written here.
	 * The stored byte count therefore catches up only at the next updateTask, such as on pause,
	 * error or finish.
	 */
	private void updateProgress(long currentBytes, int percent, long id) {
		TaskHolder curHolder = null;
		curHolder = this.runningTasks.get(Long.valueOf(id));
		if (curHolder != null) {
			DownloadTask task = curHolder.task;
			task.setStatus(2);
			task.setCurrentBytes(currentBytes);
			task.setPercent(percent);
			if (task.isVisible()) {
				this.notifier.updateNotification(task);
			}
			this.eventReporter.notifyProgress(task);
		}
	}

	/**
	 * The status is set to finished before the MD5 check. On a mismatch, handleTaskError
	 * overwrites it with the failure status, and since the code is 20309 it removes the record and
	 * file even for ranged tasks.
	 */
	private void completeDownload(String newPath, long id) {
		TaskHolder hold = null;
		hold = this.runningTasks.get(Long.valueOf(id));
		if (hold != null) {
			DownloadTask task = hold.task;
			task.setFilePath(newPath);
			task.setStatus(3);
			if (!FileUtil.isFileMd5Matching(task.getMd5(), newPath)) {
				DebugLog.debug(TAG, "check filemd5 failure!");
				handleTaskError(20309, "check md5 failure", id);
				return;
			}
			DebugLog.debug(TAG, "check filemd5 success!");

			this.taskStore.updateTask(task);
			if (task.isVisible()) {
				this.notifier.updateNotification(task);
			}
			this.eventReporter.notifyFinished(task);
			// The record is removed only after the finish report. The map entry is removed before
			// startWaitingTasks so the freed slot counts.
			if (task.isDeleteDb()) {
				this.taskStore.removeTask(id);
			}
			this.runningTasks.remove(Long.valueOf(id));

			startWaitingTasks();

			String filesDir = getFilesDir().getAbsolutePath();
			// make every directory level below the files dir traversable and the downloaded file readable
			if (newPath.startsWith(filesDir)) {
				// For filesDir + "/a/b.apk", nPath is "/a/b.apk" and the split gives ["", "a",
				// "b.apk"]. The loop then runs chmod 755 on filesDir/a and chmod 644 on
				// filesDir/a/b.apk. Index 0 is skipped because it is the empty piece before the
				// first separator.
				String nPath = newPath.substring(filesDir.length());
				String[] npaths = nPath.split(File.separator);
				try {
					String tmpDir = "";
					for (int i = 1; i < npaths.length; i++) {
						tmpDir = tmpDir + File.separator + npaths[i];
						String mode = (i == npaths.length - 1) ? "644" : "755";
						String[] program = { "chmod", mode, (filesDir + tmpDir) };
						ProcessBuilder pb = new ProcessBuilder(program);
						Process process = pb.start();
						process.waitFor();
						process.destroy();
					}
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}

			}
			if (task.isForeground()) {
				this.notifier.showFinishNotification(task);
			}
		}
	}

	/**
	 * Ranged tasks keep their record with one retry fewer, so a later resume can continue them.
	 * Once the count is used up, resumeTask restarts them from zero instead. An MD5 failure or a
	 * non-ranged task loses its record and file, because the partial data is not reused.
	 */
	private void handleTaskError(int errorCode, String errorMessage, long id) {
		TaskHolder hold = null;
		hold = this.runningTasks.get(Long.valueOf(id));
		if (hold != null) {
			DownloadTask task = hold.task;
			task.setStatus(5);
			task.setErrorCode(errorCode);
			if ((task.isRange()) && (errorCode != 20309)) {
				task.setRetryCount(task.getRetryCount() - 1);
				this.taskStore.updateTask(task);
			} else {
				this.taskStore.removeTask(id);
				deleteTaskFile(task.getFilePath());
			}
			if (task.isVisible()) {
				this.notifier.updateNotification(task);
			}
			this.eventReporter.notifyFailed(task);
			this.runningTasks.remove(Long.valueOf(id));

			startWaitingTasks();
		}
	}

	/**
	 * A null or empty path is skipped, and the result of delete is ignored, so a missing file is
	 * not an error.
	 */
	private void deleteTaskFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			File f = new File(path);
			f.delete();
		}
	}

	/**
	 * Stops at the first waiting task the limits refuse, so later tasks are not tried in this pass
	 * even if their type has room. HashMap order decides which task is tried first.
	 */
	private void startWaitingTasks() {
		// startDownload removes started tasks from waitingTasks, so iterate over a copy
		for (DownloadTask task : new ArrayList<>(this.waitingTasks.values())) {
			if (!canStartTask(task)) {
				break;
			}
			startDownload(task);
		}
	}

	/**
	 * Runs after each dispatched message and on a null start intent. Queued messages keep the
	 * service alive. Otherwise, with both maps empty, notifications of stored tasks still in the
	 * waiting, started or running status (0, 1, 2) are cancelled, the service stops, and the store
	 * is closed.
	 */
	private void stopIfIdle() {
		DebugLog.debug(TAG, "checkServiceCanStop");
		if (this.messageHandler.hasPendingMessages()) {
			return;
		}
		if ((this.runningTasks.isEmpty()) && (this.waitingTasks.isEmpty())) {
			ArrayList<DownloadTask> tasks = this.taskStore.getAllTasks();
			if (tasks != null) {
				for (DownloadTask task : tasks) {
					if ((task.getStatus() != 2) && (task.getStatus() != 1)
							&& (task.getStatus() != 0))
						continue;
					this.notifier.cancelNotification(task.getId());
				}
			}

			stopSelf();

			if (this.taskStore != null) {
				this.taskStore.close();
			}
		}
	}

	private void addTask(DownloadTask task) {
		if ((task == null) || (TextUtils.isEmpty(task.getUrl()))) {
			task.setStatus(5);
			task.setErrorCode(20101);

			this.eventReporter.notifyFailed(task);
			return;
		}

		// A non-zero result from checkRequest is used directly as the task's error code.
		int result = this.downloadManager.checkRequest(task.getUrl(), task.getTargetPath());
		if (result != 0) {
			task.setStatus(5);
			task.setErrorCode(result);

			this.eventReporter.notifyFailed(task);
			return;
		}

		// The store assigns the id, and the maps key on it, so it must be set before
		// startDownload. A negative id means the insert failed.
		long id = this.taskStore.insertTask(task);
		if (id < 0L) {
			task.setStatus(5);
			task.setErrorCode(20306);

			this.eventReporter.notifyFailed(task);
			return;
		}
		task.setId(id);
		startDownload(task);
	}

	/**
	 * Rejects a task that is already running (20302), already waiting (20307) or not stored
	 * (20304). A ranged task with retries left continues from its stored file and ETag. Any other
	 * task is restarted from zero through restartTask.
	 */
	private void resumeTask(long id) {
		TaskHolder hold = null;
		DownloadTask task = null;

		hold = this.runningTasks.get(Long.valueOf(id));
		if (hold != null) {
			this.eventReporter.notifyActionFailed(20302, id);

			return;
		}
		DownloadTask waitingTask = this.waitingTasks.get(Long
				.valueOf(id));
		if (waitingTask != null) {
			this.eventReporter.notifyActionFailed(20307, id);

			return;
		}
		task = this.taskStore.getTask(id);
		if (task == null) {
			this.eventReporter.notifyActionFailed(20304, id);

			return;
		}

		int retryCount = task.getRetryCount();
		if (retryCount > 0 && task.isRange()) {
			startDownload(task);
		} else {
			restartTask(id);
		}
	}

	/**
	 * Either starts a request and moves the task into runningTasks, or parks it in waitingTasks. A
	 * task already running fails with 20104. A task already waiting that still cannot start
	 * returns with no new report.
	 */
	private void startDownload(DownloadTask task) {
		DownloadRequest request = null;
		long taskId = task.getId();
		TaskHolder runHolder = null;
		TaskHolder hold = null;

		runHolder = this.runningTasks.get(Long.valueOf(taskId));
		if (runHolder != null) {
			task.setStatus(5);
			task.setErrorCode(20104);

			this.eventReporter.notifyFailed(task);
			return;
		}
		boolean taskInWaitList = this.waitingTasks.get(Long.valueOf(taskId)) != null;

		boolean canStartTask = canStartTask(task);
		if (canStartTask) {
			request = DownloadRequestFactory.create(task.getId(), task.getType(), this);
			request.setListener(this);
			// Without post data, the request gets the current file path and ETag, so a ranged
			// download can continue. Post requests get neither and so start fresh.
			if (task.getPostData() == null) {
				DebugLog.debug(TAG, "startDownload, request mode init");
				request.start(task.getUrl(), task.getFilePath(), task.getTargetPath(),
						task.isCover(), task.getETag());
			} else {
				DebugLog.debug(TAG, "startDownload, request mode post");
				request.startPost(task.getUrl(), task.getPostData(), task.getTargetPath(),
						task.isCover());
			}
			hold = new TaskHolder();
			hold.task = task;
			hold.request = request;
			task.setStatus(1);

			// The task is put in the running map before it leaves the waiting map, so it is never
			// in neither map. Status 1 is stored here, and the listener later moves it to 2.
			this.runningTasks.put(Long.valueOf(taskId), hold);
			this.taskStore.updateTask(task);
			if (taskInWaitList) {
				this.waitingTasks.remove(Long.valueOf(taskId));
			}

			this.eventReporter.notifyRunning(task);
			if (!task.isVisible()) {
				return;
			}
		} else {
			if (!taskInWaitList) {
				task.setStatus(0);
				this.waitingTasks.put(Long.valueOf(taskId), task);
				this.taskStore.updateTask(task);

				this.eventReporter.notifyWaiting(task);
				if (!task.isVisible()) {
					return;
				}
			} else {
				return;
			}
		}
		// A notifier failure is swallowed so it cannot undo a task that is already started or
		// queued.
		try {
			this.notifier.updateNotification(task);
		} catch (Exception e) {
		}
	}

	/**
	 * Writes only the stored record; in-memory copies in the maps keep their old view flag.
	 */
	private void setTaskFlag(long id, boolean flag) {
		if (this.taskStore == null) {
			return;
		}
		DownloadTask task = null;
		task = this.taskStore.getTask(id);
		if (task == null) {
			return;
		}
		task.setView(flag);
		this.taskStore.updateTask(task);
	}

	/**
	 * Each listener method copies the request id and data into a message instead of touching task
	 * state. The handler thread then applies the result in order with all other changes.
	 */
	@Override
	public void onError(int errorCode, String message,
			DownloadRequest request) {
		DebugLog.debug(TAG, "onError errorCode : " + errorCode);
		if ((this.messageHandler == null) || (request == null)) {
			return;
		}
		ErrorInfo info = new ErrorInfo();
		info.taskId = request.getId();
		info.mode = request.getMode();
		info.errorCode = errorCode;
		info.errorMessage = message;
		this.messageHandler.sendTrackedMessage(this.messageHandler.obtainMessage(
				DownloadHandler.MESSAGE_TASK_ERROR, info));
	}

	@Override
	public void onProgress(long currentBytes, int percent,
			DownloadRequest request) {
		DebugLog.debug(TAG, "onProgress percent : " + percent
				+ " currentBytes : " + currentBytes);
		if ((this.messageHandler == null) || (request == null)) {
			return;
		}
		// A throwaway task only carries the id and byte count; percent goes in arg1 and the
		// request mode in arg2.
		DownloadTask task = new DownloadTask();
		task.setId(request.getId());
		task.setCurrentBytes(currentBytes);
		this.messageHandler
				.sendTrackedMessage(this.messageHandler.obtainMessage(
						DownloadHandler.MESSAGE_PROGRESS, percent,
						request.getMode(), task));
	}

	@Override
	public void onStart(long length, String mimeType, String newPath,
			String eTag, DownloadRequest request) {
		DebugLog.debug(TAG, "onStart length : " + length + " mimeType : "
				+ mimeType + " newPath : " + newPath + " eTag : " + eTag);
		if ((this.messageHandler == null) || (request == null)) {
			return;
		}
		DownloadTask task = new DownloadTask();
		task.setId(request.getId());
		task.setTotalBytes(length);
		task.setMimeType(mimeType);
		task.setFilePath(newPath);
		task.setETag(eTag);

		this.messageHandler.sendTrackedMessage(this.messageHandler.obtainMessage(
				DownloadHandler.MESSAGE_TASK_STARTED, task));
	}

	@Override
	public void onFinish(String filename, DownloadRequest request) {
		DebugLog.debug(TAG, "onFinish filename : " + filename);
		if ((this.messageHandler == null) || (request == null)) {
			return;
		}
		DownloadTask task = new DownloadTask();
		task.setId(request.getId());
		task.setFilePath(filename);

		this.messageHandler.sendTrackedMessage(this.messageHandler.obtainMessage(
				DownloadHandler.MESSAGE_TASK_FINISHED, task));
	}

	/**
	 * The service is start-only; it is driven by intents, never by binding.
	 */
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException(
				"Cannot bind to Download Service");
	}

	/**
	 * The handler thread is started before getLooper is called, since Android's HandlerThread
	 * returns no looper for a thread that was never started. If DownloadTaskManager has no
	 * instance yet, it is initialised here with this package name.
	 */
	public void onCreate() {
		super.onCreate();

		this.notifier = new Notifier(this);

		this.handlerThread = new HandlerThread("Download Handler Thread", 11);
		if (this.handlerThread == null) {
			DebugLog.debug(IFlytekDownloadService.class.getSimpleName(),
					"mDownloadHandlerThread is null");
		} else {
			this.handlerThread.start();
		}
		this.messageHandler = new DownloadHandler(this,
				this.handlerThread.getLooper());

		this.downloadManager = DownloadTaskManager.getInstance();
		if (this.downloadManager == null) {
			this.downloadManager = DownloadTaskManager.init(this,
					getApplicationInfo().packageName, false);
		}
		if (this.downloadManager == null) {
			DebugLog.debug(IFlytekDownloadService.class.getSimpleName(),
					"mDownloadManager is null");
		} else {
			this.taskStore = this.downloadManager.getTaskStore();
		}

		this.eventReporter = new EventReporter(this);

		this.waitingTasks = new HashMap<>();
		this.runningTasks = new HashMap<>();
	}

	public void onDestroy() {
		super.onDestroy();
		DebugLog.debug(TAG, "onDestory download service");

		// The handler thread owns the task maps and the store: it stops first, so the tasks are
		// stopped here with no message running beside it.
		this.messageHandler.shutdown();
		try {
			this.handlerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		stopAllTasks();
	}

	/**
	 * A null intent carries no command, so the service only checks whether it can stop.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		DebugLog.debug(TAG, "onStart download service");
		if (intent == null) {
			stopIfIdle();

			return;
		}

		parseDownloadInfoFromIntent(intent);
	}

	static final String TAG = "DownloadService";

	/**
	 * Pairs a task with its live request so pause, delete and restart can cancel the request.
	 */
	static class TaskHolder {
		DownloadTask task;
		DownloadRequest request;
	}

	/**
	 * Carries an error from the listener callback to handleTaskError on the handler thread.
	 */
	static class ErrorInfo {
		int errorCode;
		String errorMessage;
		int mode;
		long taskId;
	}

	/**
	 * Holds the service through a weak reference, so queued messages do not keep a destroyed
	 * service alive. pendingCount counts tracked messages that were queued but not yet dispatched.
	 */
	static class DownloadHandler extends Handler {
		private int pendingCount = 0;
		public static final int MESSAGE_TASK_STARTED = 1;
		public static final int MESSAGE_TASK_ERROR = 2;
		public static final int MESSAGE_TASK_FINISHED = 3;
		public static final int MESSAGE_PROGRESS = 4;
		public static final int MESSAGE_ADD_TASK = 11;
		public static final int MESSAGE_SET_ALL_VISIBILITY = 12;
		public static final int MESSAGE_SET_TASK_VISIBILITY = 13;
		public static final int MESSAGE_DELETE_TASK = 14;
		private static final int MESSAGE_RESTART_TASK = 15;
		private static final int MESSAGE_RESUME_TASK = 16;
		private static final int MESSAGE_PAUSE_TASK = 17;
		private static final int MESSAGE_RESTART_ALL = 18;
		private static final int MESSAGE_RECOVER_TASKS = 19;
		private static final int MESSAGE_STOP_ALL = 20;
		private static final int MESSAGE_ADD_TASK_AND_SET_FLAG = 21;
		private static final int MESSAGE_STOP_UNFINISHED = 22;
		private static final int MESSAGE_CLEAR_NOTIFICATIONS = 23;
		private volatile boolean quitting = false;
		WeakReference<IFlytekDownloadService> serviceRef;

		public DownloadHandler(IFlytekDownloadService service, Looper looper) {
			super(looper);
			this.serviceRef = new WeakReference<>(service);
		}

		/**
		 * Synchronized because messages are sent from the main thread and from listener callbacks
		 * while the handler thread dispatches them.
		 */
		private synchronized void updatePendingCount(boolean add) {
			if (add) {
				this.pendingCount += 1;
			} else {
				this.pendingCount -= 1;
			}
			DebugLog.debug("DownloadService", "add or remove : " + add
					+ ", current count : " + this.pendingCount);
		}

		private synchronized void resetCount() {
			this.pendingCount = 0;
		}

		public boolean hasPendingMessages() {
			return getPendingCount() > 0;
		}

		/**
		 * The count grows only when the queue accepts the message. Every message is decremented in
		 * dispatchMessage, so all sends must go through here for the count to stay accurate.
		 */
		public final boolean sendTrackedMessage(Message msg) {
			if (this.quitting) {
				return false;
			}
			boolean ret = super.sendMessage(msg);
			if (ret) {
				updatePendingCount(true);
			}
			return ret;
		}

		/**
		 * Queued messages are dropped and the count reset before the looper quits. The quitting
		 * flag then makes later sends return false without queuing.
		 */
		public void shutdown() {
			removeAll();
			Looper l = getLooper();
			if (l != null) {
				l.quit();
			}
			this.quitting = true;
		}

		public void removeAll() {
			super.removeCallbacksAndMessages(null);
			resetCount();
		}

		public synchronized int getPendingCount() {
			return this.pendingCount;
		}

		/**
		 * The count drops after the message is handled, so the message itself no longer counts as
		 * pending when stopIfIdle runs. With two queued messages, stopIfIdle returns early after
		 * the first and may stop the service after the second.
		 */
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			updatePendingCount(false);
			IFlytekDownloadService service = this.serviceRef
					.get();
			if (service == null) {
				return;
			}
			service.stopIfIdle();
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the service has been collected are dropped.
			IFlytekDownloadService service = this.serviceRef
					.get();
			if (service == null)
				return;
			boolean isVisibility = false;
			switch (msg.what) {
			case MESSAGE_ADD_TASK:
				DownloadTask task = (DownloadTask) msg.obj;
				service.addTask(task);

				return;
			case MESSAGE_TASK_STARTED:
				DownloadTask startTask = (DownloadTask) msg.obj;
				if (startTask != null) {
					service.applyTaskStart(startTask.getTotalBytes(),
							startTask.getMimeType(), startTask.getFilePath(), startTask.getETag(),
							startTask.getId());
				}
				return;
			case MESSAGE_TASK_ERROR:
				ErrorInfo info = (ErrorInfo) msg.obj;
				service.handleTaskError(info.errorCode, info.errorMessage,
						info.taskId);
				return;
			case MESSAGE_TASK_FINISHED:
				DownloadTask finishTask = (DownloadTask) msg.obj;
				if (finishTask != null) {
					service.completeDownload(finishTask.getFilePath(),
							finishTask.getId());
				}
				return;
			case MESSAGE_PROGRESS:
				DownloadTask progressTask = (DownloadTask) msg.obj;
				if (progressTask != null) {
					service.updateProgress(progressTask.getCurrentBytes(),
							msg.arg1, progressTask.getId());
				}
				return;
			case MESSAGE_SET_ALL_VISIBILITY:
				Boolean visibility = (Boolean) msg.obj;
				service.setAllVisibility(visibility.booleanValue());
				return;
			case MESSAGE_SET_TASK_VISIBILITY:
				DownloadTask visibilityTask = (DownloadTask) msg.obj;
				long id = visibilityTask.getId();
				isVisibility = visibilityTask.isVisible();
				// A non-negative id is used directly. Otherwise the task is looked up by URL, and
				// if that fails the negative id is passed on unchanged.
				if (id >= 0L || visibilityTask.getUrl() == null) {
					service.setTaskVisibility(id, isVisibility);
				} else {
					task = service.taskStore.getTaskByUrl(visibilityTask.getUrl());
					if (task != null) {
						id = task.getId();
					}
					service.setTaskVisibility(id, isVisibility);
				}
				return;
			case MESSAGE_DELETE_TASK:
				DownloadTask deleteTask = (DownloadTask) msg.obj;
				long deleteId = deleteTask.getId();
				// Same id-or-URL rule as the visibility case; an unresolved URL leaves deleteTask
				// with the negative id.
				if (deleteId >= 0L || deleteTask.getUrl() == null) {
					service.deleteTask(deleteId);
				} else {
					task = service.taskStore.getTaskByUrl(deleteTask.getUrl());
					if (task != null) {
						deleteId = task.getId();
					}
					service.deleteTask(deleteId);
				}
				return;
			case MESSAGE_STOP_ALL:
				service.removeAllTasks();
				return;
			case MESSAGE_RECOVER_TASKS:
				service.recoverTasks();
				return;
			case MESSAGE_RESTART_ALL:
				service.restartAllTasks();
				return;
			case MESSAGE_PAUSE_TASK:
				service.pauseTask(((Long) msg.obj).longValue());
				return;
			case MESSAGE_RESTART_TASK:
				service.restartTask(((Long) msg.obj).longValue());
				return;
			case MESSAGE_RESUME_TASK:
				service.resumeTask(((Long) msg.obj).longValue());
				return;
			case MESSAGE_ADD_TASK_AND_SET_FLAG:
				DownloadTask tag = (DownloadTask) msg.obj;
				if (tag != null) {
					long tagTaskId = tag.getId();
					DownloadTask tagTask = null;
					// Same id-or-URL resolution as above, ending in setTaskFlag with the view
					// flag.
					if ((tagTaskId >= 0L) || (tag.getUrl() == null)) {
						service.setTaskFlag(tagTaskId, tag.isView());
					} else {
						tagTask = service.taskStore.getTaskByUrl(tag.getUrl());
						if (tagTask != null) {
							tagTaskId = tagTask.getId();
						}
						service.setTaskFlag(tagTaskId, tag.isView());
					}
				}
				return;
			case MESSAGE_STOP_UNFINISHED:
				service.stopUnfinishedTasks();
				return;
			case MESSAGE_CLEAR_NOTIFICATIONS:
				service.clearNotifications();
				return;
			}
		}
	}
}
