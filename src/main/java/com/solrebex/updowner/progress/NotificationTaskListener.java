/*
 * Keeps one status-bar notification under id in step with a task. The first callback builds it in
 * getViews. Each later callback edits the same RemoteViews and notifies again under the same id,
 * which replaces the earlier notification.
 */
package com.solrebex.updowner.progress;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import com.solrebex.R;
import com.solrebex.updowner.Task;
import com.solrebex.updowner.TaskListener;

/**
 * Shows a task's progress in the status bar with layout/notification_progress.
 */
public class NotificationTaskListener implements TaskListener {
	private Context context;
	private int id;
	private NotificationManager manager;
	private Notification notification;
	private RemoteViews views;

	public NotificationTaskListener(Context context, int id) {
		this.context = context;
		this.id = id;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onProgressUpdate(Task task, int progress, int contentLength) {
		RemoteViews v = getViews(task);
		v.setProgressBar(R.id.notiProBar, contentLength, progress, false);
		// For example, 51200 of 204800 bytes shows 25%; 100L keeps large byte counts from
		// overflowing int.
		v.setTextViewText(R.id.notiUpdate, progress * 100L / contentLength + "%");
		v.setTextViewText(R.id.notiTotal, Formatter.formatFileSize(context, contentLength));
		// Flags are assigned, not combined: ongoing while running, auto-cancel once the task is
		// finished or has failed.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		manager.notify(id, notification);
	}

	@Override
	public void onFileDownloaded(Task task, String fileName, String filePath) {
		getViews(task).setTextViewText(R.id.notiUpdate, "下载完成");
		// Leaves the flags unchanged; onTaskFinished, which Task calls right after in the same
		// runnable, sets them.
		manager.notify(id, notification);
	}

	@Override
	public void onTaskFinished(Task task) {
		// Called only so the notification exists if this is the first callback.
		getViews(task);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		manager.notify(id, notification);
	}

	@Override
	public void onTaskError(Task task, String msg) {
		getViews(task).setTextViewText(R.id.notiUpdate, "下载失败");
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		manager.notify(id, notification);
	}

	private RemoteViews getViews(Task task) {
		// Built once, with the file name of the first task seen.
		if (notification == null) {
			notification = new Notification(R.drawable.noti_downicon, task.getFileName(),
					System.currentTimeMillis());
			views = new RemoteViews(context.getPackageName(), R.layout.notification_progress);
			views.setImageViewResource(R.id.notiImageV, R.drawable.noti_downicon);
			views.setTextViewText(R.id.notiFileName, task.getFileName());
			notification.contentView = views;
		}
		return views;
	}
}
