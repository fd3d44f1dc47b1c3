/*
 * Downloads a media file to external storage over HTTP and shows progress, completion, pause and
 * error states as notifications. execute binds DownloadService first and only then starts the
 * task, because fetch and onComplete need the service: fetch registers the task, runs the service
 * in the foreground and streams the body, and onComplete removes the task again. A resumed
 * download requests only the bytes after those already on disk and appends them, while a fresh one
 * picks a free file name. onError maps each exception type to a dialog, toast, notification or a
 * task that refreshes the URL.
 */
package me.belratro.auth;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.decence.trandf.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import me.app.DebugLog;
import me.belratro.activity.MainActivity;
import me.belratro.async.ActivityTask;
import me.belratro.async.BackgroundTask;
import me.belratro.async.NetworkTask.NetworkException;
import me.belratro.callback.Callback;
import me.belratro.media.AudioFile;
import me.belratro.media.MediaFile;
import me.belratro.media.VideoFile;
import me.belratro.service.BaseService;
import me.belratro.service.DownloadService;

public class AudioDownloadTask extends AuthDialogTask<Void> {

	private DownloadService service;
	private int notificationId;
	public static final String TASK_ID = "task_id";
	public static final String FULL_FILE_SIZE = "full_file_size";
	public static final String ENTITY = "entity";
	/**
	 * 128 KiB, used for both buffered streams and the read array.
	 */
	private static final int BUFFER_SIZE = 131072;
	public static final String ACTION = AudioDownloadTask.class.getName() + ".action";
	/**
	 * Progress notifications are refreshed at most about once per this many milliseconds.
	 */
	private static final long MIN_UPDATE_TIME = 1000;

	private MediaFile entity;
	private boolean resume;
	private long totalSize;
	private long downloadedBytes;
	private int progressPercent;
	private NotificationManager notificationManager;

	@Override
	protected BackgroundTask.Worker createTask() {
		return createWorker();
	}

	@Override
	protected ActivityTask.PreExecuteWorker createPreExecuteWorker() {
		return createWorker();
	}

	public AudioDownloadTask(MediaFile entity, final Boolean resume) {
		useThreadPool();
		this.entity = entity;
		// The millisecond clock cast to int serves as notification id; each new notification state
		// takes a fresh one.
		notificationId = (int)System.currentTimeMillis();
		notificationManager = (NotificationManager)appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// resume is unboxed here, so a null Boolean throws NullPointerException.
		this.resume = resume;
	}

	/**
	 * Resume constructor: the known full size lets notifications show the total before the server
	 * replies.
	 */
	public AudioDownloadTask(MediaFile audio, final long fullFileSize) {
		this(audio, true);
		totalSize = fullFileSize;
	}

	@Override
	public void execute() {
		BaseService.bind(appContext, DownloadService.class, new Callback<BaseService>() {

			@Override
			public void onResult(final BaseService service) {
				AudioDownloadTask.this.service = (DownloadService)service;
				AudioDownloadTask.super.execute();
			}

		});
	}

	/**
	 * Stores the new worker in task, which pause and the read loop's cancellation check use.
	 */
	protected DownloadWorker createWorker() {
		return (DownloadWorker) (task = new DownloadWorker());
	}

	/**
	 * Cancelling ends the read loop in fetch at its next check; bytes already written stay in the
	 * file for a later resume.
	 */
	public void pause() {
		task.cancel(true);
	}

	public long getTaskId() {
		return entity.getId();
	}

	@Override
	public void fetch() throws IOException {
		FileOutputStream fos;
		String status;
		long startTime;
		long finishTime;
		long lastUpdate;
		String fileSize;

		DownloadNotificationBuilder builder;
		String storageState = Environment.getExternalStorageState();
		// Fails before any network work or notification when external storage is not mounted.
		if (!storageState.equals(Environment.MEDIA_MOUNTED))
			throw new StorageUnavailableException(storageState);
		if (service.isQueued(this)) {
			throw new AlreadyDownloadingException();
		}

		// A fresh download tries numbered names until one has no file; e.g. base "song" tries
		// "song-1", then "song-2".
		if (!resume) {
			String baseName = entity.getName();
			int count = 1;
			while (entity.hasFile()) {
				entity.setName(baseName + "-" + count);
				clearIfMissing(entity);
				count++;
			}
		}

		// Registered only after the checks above pass; onComplete calls removeTask.
		service.addTask(this);
		builder = new DownloadNotificationBuilder();
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		// Tapping the ongoing notification sends a pause request carrying this task's id to the
		// service.
		Intent intent = new Intent(DownloadService.PAUSE_DOWNLOAD, null,
				appContext, DownloadService.class);
		intent.putExtra(TASK_ID, getTaskId());
		PendingIntent pendingIntent = PendingIntent.getService(appContext, (int)System.currentTimeMillis(),
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pendingIntent);
		builder.setOngoing(true);
		// Indeterminate bar until the first timed update knows the percentage.
		builder.setProgress(100, 0, true);
		builder.showForeground();

		File outputFile = entity.getOutputFile();
		File dir = outputFile.getParentFile();
		if (!dir.exists())
			dir.mkdirs();
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		// On resume the file length is the first byte wanted; e.g. 3000 bytes on disk sends
		// "Range: bytes=3000-".
		downloadedBytes = resume ? outputFile.length() : 0;
		HttpURLConnection connection = openConnection(entity.getUrl());
		if (resume)
			connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");

		switch (connection.getResponseCode()) {
			case 200:
				// the server sent the whole file: it is written anew
				downloadedBytes = 0;
			// A 206 reply carries only the rest, so the file is appended to when downloadedBytes
			// is above zero, and the total is bytes held plus the content length; e.g. 3000 held
			// and 7000 sent gives 10000.
			case 206:
				input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
				fos = new FileOutputStream(outputFile, downloadedBytes > 0);
				output = new BufferedOutputStream(fos, BUFFER_SIZE);
				int fileLength = connection.getContentLength();
				totalSize = downloadedBytes + fileLength;
				fileSize = formatSize(totalSize);
				int deltaBytes = 0;
				int bytes;
				byte data[] = new byte[BUFFER_SIZE];
				lastUpdate = System.currentTimeMillis();
				startTime = System.currentTimeMillis();
				long totalDeltaBytes = 0;
				// Cancellation is checked before each read, so a pause stops between buffers.
				while (!task.isCancelled() && (bytes = input.read(data)) != -1) {
					downloadedBytes += bytes;
					deltaBytes += bytes;
					totalDeltaBytes += bytes;
					finishTime = System.currentTimeMillis();
					if (finishTime - lastUpdate > MIN_UPDATE_TIME) {
						// e.g. 5000 of 10000 bytes gives 50; bytes times 8 per millisecond is
						// kilobits per second, so 250000 bytes in 1000 ms gives 2000.
						int percent = (int)(downloadedBytes * 100 / totalSize);
						int speed = (int)(deltaBytes * 8 / (finishTime - lastUpdate));
						// remaining seconds from the average speed since the start
						status = percent + "% | " + fileSize + " | "
								+ formatDuration((int)((totalSize - downloadedBytes) * (finishTime - startTime)
										/ totalDeltaBytes / 1000)) + " | "
								+ formatSpeed(speed);
						builder.setProgress(100, percent, false);
						builder.setContentText(status);
						builder.show();
						// The speed window restarts; totalDeltaBytes keeps counting for the time
						// estimate.
						deltaBytes = 0;
						lastUpdate = finishTime;
					}
					output.write(data, 0, bytes);
				}
				output.close();
				input.close();
				connection.disconnect();
				break;
			case 404:
				connection.disconnect();
				throw new ResourceNotFoundException();
			// 416 means the requested range starts at or past the end, treated here as a finished
			// file.
			case 416:
				connection.disconnect();
				throw new AlreadyDownloadedException();
			default:
				connection.disconnect();
				throw new DownloadFailedException();
		}
		// The finished file is recorded on the entity and the media scanner is asked to index it.
		entity.setFile(outputFile);
		DebugLog.verbose("AudioDownloadTask", "file:  " + outputFile.length());
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(outputFile));
		appContext.sendBroadcast(scanIntent);
	}

	/**
	 * Passing no error lets onComplete treat the run as success unless the worker was cancelled.
	 */
	void complete(Void value) {
		onComplete(value, null);
	}

	@Override
	public void onComplete(final Void result, final Exception error) {
		if (callback != null)
			callback.onResult(null);
		notificationManager.cancel(notificationId);
		notificationId = (int)System.currentTimeMillis();
		// Guards against division by zero when failing before any reply set totalSize.
		progressPercent = totalSize == 0 ? 0 : (int)(downloadedBytes * 100 / totalSize);
		if (error == null && !task.isCancelled()) {
			showCompletedNotification();
		} else {
			handleError(error);
		}
		service.removeTask(this);
	}

	/**
	 * Video entities open through their own view intent; other media open MainActivity with the
	 * playable URI.
	 */
	public void showCompletedNotification() {
		DownloadNotificationBuilder builder = new DownloadNotificationBuilder();
		builder.setAutoCancel(true);
		Intent intent;
		if (entity instanceof VideoFile) {
			intent = ((VideoFile)entity).createViewIntent();
		} else {
			intent = new Intent(appContext, MainActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(entity.getPlayableUri());
		}
		builder.setContentIntent(createContentIntent(intent));
		builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		builder.setTicker(appContext.getString(R.string.download_completed) + " "
				+ entity.getName());
		builder.setContentText(appContext.getString(R.string.download_completed));
		builder.show();
	}

	@Override
	protected void onError(final Exception error) {

		if (error instanceof StorageUnavailableException) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(appContext.getString(R.string.memory_card_is_not_available)
					+ ": " + error.getMessage())
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
								}
							});
			builder.show();
		} else if (error instanceof DownloadFailedException) {
			showStoppedNotification(true);
		} else if (error instanceof AlreadyDownloadedException) {
			Toast.makeText(appContext, R.string.already_downloaded,
					Toast.LENGTH_LONG).show();
		} else if (error instanceof AlreadyDownloadingException) {
			Toast.makeText(appContext, R.string.already_downloading,
					Toast.LENGTH_LONG).show();
		} else if (error instanceof ResourceNotFoundException) {

			showStoppedNotification(false);

			// A 404 leads to a task that fetches a fresh URL for the audio or video entity.
			ErrorHandlingTask refreshUrlTask = null;
			if (entity instanceof AudioFile)
				refreshUrlTask = new GetAudioByIdRequest(
						(AudioFile)entity);
			else if (entity instanceof VideoFile) {
				refreshUrlTask = new VideoUrlTask((VideoFile)entity);
			}
			refreshUrlTask.attachTo(this);
		} else if (error != null
				&& error.getMessage() != null
				&& error.getMessage().equals("No space left on device")) {
			// Remaining megabytes at 1048576 bytes each; e.g. total 10485760 and 5242880
			// downloaded gives "5.0".
			String preset = String.format("%.1f", (double)(totalSize - downloadedBytes) / 1048576L) + " "
					+ appContext.getString(R.string.MB) + ". "
					+ appContext.getString(R.string.completed)
					+ " " + progressPercent + "%.";
			String title = appContext
					.getString(R.string.no_space_on_usb_lacks) + " " + preset;
			String text = appContext
					.getString(R.string.lacks) + " " + preset;
			DownloadNotificationBuilder builder = new DownloadNotificationBuilder();
			builder.setAutoCancel(true);
			builder.setContentIntent(createResumeIntent());
			builder.setSmallIcon(R.drawable.stat_sys_download_stopped);
			builder.setTicker(title);
			builder.setContentText(text);
			builder.show();
		} else {
			super.onError(error);
			showStoppedNotification(true);
		}
	}

	/**
	 * Tapping opens MainActivity with the entity under ACTION.
	 */
	public void showPausedNotification() {
		notificationManager.cancel(notificationId);
		notificationId = (int)System.currentTimeMillis();
		DownloadNotificationBuilder builder = new DownloadNotificationBuilder();
		builder.setAutoCancel(true);
		builder.setContentText(appContext.getString(R.string.touch_to_resume));
		builder.setSmallIcon(R.drawable.stat_sys_download_stopped);
		Intent intent = new Intent(appContext, MainActivity.class);
		intent.putExtra(ENTITY, entity);
		intent.setAction(ACTION);
		builder.setContentIntent(createContentIntent(intent));
		builder.setTicker(appContext.getString(R.string.download_stopped));
		builder.show();
	}

	/**
	 * The file name goes into the ticker only when showFileName is true; the text shows percent
	 * and total size.
	 */
	private void showStoppedNotification(final boolean showFileName) {
		notificationManager.cancel(notificationId);
		notificationId = (int)System.currentTimeMillis();
		DownloadNotificationBuilder builder = new DownloadNotificationBuilder();
		builder.setAutoCancel(true);
		builder.setContentIntent(createResumeIntent());
		builder.setSmallIcon(R.drawable.stat_sys_download_stopped);
		if (showFileName) {
			builder.setTicker(appContext.getString(R.string.download_stopped)
					+ " - " + entity.getName());
		}
		builder.setContentText(progressPercent + "%" + " | " + formatSize(totalSize));
		builder.show();
	}

	public MediaFile getEntity() {
		return entity;
	}

	/**
	 * Carries the entity and full size, the same values the resume constructor takes; the
	 * clock-based request code and FLAG_CANCEL_CURRENT keep each pending intent separate.
	 */
	private PendingIntent createResumeIntent() {
		Intent intent = new Intent(DownloadService.RESUME_DOWNLOAD, null,
				appContext, DownloadService.class);
		intent.putExtra(ENTITY, entity);
		intent.putExtra(FULL_FILE_SIZE, totalSize);
		return PendingIntent.getService(appContext, (int)System.currentTimeMillis(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private PendingIntent createContentIntent(final Intent intent) {
		return PendingIntent.getActivity(appContext, (int)System.currentTimeMillis(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Thresholds are strict and KB uses integer division: 1536 bytes gives "1 KB", and exactly
	 * 1048576 gives "1024 KB".
	 */
	private String formatSize(final long totalSize) {
		return totalSize > 1073741824 ? String.format("%.1f",
				(double)totalSize / 1073741824)
				+ " " + appContext.getString(R.string.GB)
				: totalSize > 1048576 ? String.format("%.1f",
						(double)totalSize / 1048576)
						+ " " + appContext.getString(R.string.MB)
						: totalSize > 1024 ? totalSize / 1024 + " "
								+ appContext.getString(R.string.KB) : totalSize
								+ " " + appContext.getString(R.string.B);
	}

	/**
	 * e.g. 3725 seconds: hours 3725 % 86400 / 3600 = 1, minutes 3725 % 3600 / 60 = 2, seconds 5,
	 * giving "1h 2m 5s" with the unit strings.
	 */
	private String formatDuration(final long seconds) {
		String duration = "";
		if (seconds > 86400)
			duration += seconds / 86400 + appContext.getString(R.string.d) + " ";
		if (seconds > 3600)
			duration += seconds % 86400 / 3600 + appContext.getString(R.string.h) + " ";
		if (seconds > 60)
			duration += seconds % 3600 / 60 + appContext.getString(R.string.m) + " ";
		duration += seconds % 60 + appContext.getString(R.string.s);
		return duration;
	}

	/**
	 * At 1000 kbps or more the value is divided by 1000 and shown with two decimals in the mbps
	 * unit.
	 */
	private String formatSpeed(final long kbps) {
		return kbps >= 1000 ? String.format("%.2f", (double)kbps / 1000) + " " + appContext.getString(R.string.mbps) : kbps + " "
				+ appContext.getString(R.string.kbps);
	}

	/**
	 * Each exception type below selects its own branch in onError.
	 */
	class DownloadFailedException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	class AlreadyDownloadingException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	class ResourceNotFoundException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	class StorageUnavailableException extends NetworkException {
		private static final long serialVersionUID = 1L;

		public StorageUnavailableException(final String state) {
			super(state);
		}
	}

	class AlreadyDownloadedException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * A cancelled run still ends in complete, so notifications and removal from the service also
	 * follow a pause.
	 */
	private class DownloadWorker extends ActivityTask<Void>.PreExecuteWorker {

		@Override
		protected void onCancelled(final Void o) {
			complete(o);
		}

		protected void complete(final Void value) {
			AudioDownloadTask.this.complete(value);
		}
	}

	/**
	 * The title is the entity name; show posts under the current notificationId, and
	 * showForeground hands the notification to the service.
	 */
	private class DownloadNotificationBuilder extends Notification.Builder {

		public DownloadNotificationBuilder() {
			super(appContext);
			setContentTitle(entity.getName());
		}

		public void show() {
			notificationManager.notify(notificationId, build());
		}

		public void showForeground() {
			service.startForeground(notificationId, build());
		}
	}

}
