package com.ez.internal.utils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tells the user about a failure: logs it and, when a user interface runs, shows it in a dialog. */
public final class LogUtil {

	private static final Logger L = LoggerFactory.getLogger(LogUtil.class);

	private LogUtil() {
	}

	/**
	 * @param e the cause, or null
	 * @param message the text shown to the user
	 * @param detail a short reason added below the message (may be empty)
	 * @param plugin the plug-in that reports the message
	 * @param isError true for an error, false for an information (e.g. the user cancelled)
	 */
	public static void displayErrorMessage(Throwable e, String message, String detail, Object plugin, boolean isError) {
		// Example: message "Save failed" with detail "disk full" gives "Save failed", a blank
		// line, then "disk full".
		String text = detail == null || detail.isEmpty() ? message : message + "\n\n" + detail;
		if (isError) {
			// SLF4J takes the last argument, beyond the two placeholders, as the exception.
			L.error("{}: {}", plugin, text, e);
		} else {
			L.info("{}: {}", plugin, text, e);
		}
		Display display = findDisplay();
		// With no display running, the failure is only logged.
		if (display == null) {
			return;
		}
		Runnable show = () -> {
			if (isError) {
				MessageDialog.openError(display.getActiveShell(), "Error", text);
			} else {
				MessageDialog.openInformation(display.getActiveShell(), "Information", text);
			}
		};
		// On the UI thread the dialog opens at once. Otherwise asyncExec queues it, so the caller
		// is not blocked.
		if (display.getThread() == Thread.currentThread()) {
			show.run();
		} else {
			display.asyncExec(show);
		}
	}

	private static Display findDisplay() {
		Display d = Display.getCurrent();
		if (d != null) {
			return d;
		}
		// Off the UI thread, every thread is searched for a display that is not disposed.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			d = Display.findDisplay(t);
			if (d != null && !d.isDisposed()) {
				return d;
			}
		}
		return null;
	}
}
