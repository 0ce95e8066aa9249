/*
 * Shows a dialog for browsing the mounted storage volumes and choosing a directory, which is
 * passed to onSelect. root holds the canonical volume being browsed, and folders whose canonical
 * path leaves it are never offered. Each navigate call lists subfolders on the worker executor and
 * posts the results back to the UI thread. A generation counter, bumped on each navigate and on
 * dismissal, lets stale results be dropped. Buttons are wired in show, after the dialog exists on
 * screen.
 */
package org.zalbenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/** Folder picker over the mounted storage volumes. */
final class DirectoryPicker {
	private final Activity activity;
	private final ExecutorService worker;
	private final Consumer<File> onSelect;
	private final AlertDialog dialog;
	private final TextView path, status;
	private final ListView list;
	/**
	 * root is the canonical root of the chosen volume; current is the folder whose listing is
	 * shown or still loading.
	 */
	private File root, current; private int generation;

	DirectoryPicker(Activity activity, ExecutorService worker, String title, Consumer<File> onSelect) {
		this.activity = activity; this.worker = worker; this.onSelect = onSelect;
		var layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
		// pad is 16dp converted to pixels.
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad / 2, pad, 0);
		path = new TextView(activity); path.setTextIsSelectable(true); path.setTextSize(13); layout.addView(path);
		status = new TextView(activity); status.setPadding(0, pad, 0, pad); layout.addView(status);
		// The list takes half the screen height, but never less than five pads.
		list = new ListView(activity); layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				Math.max(pad * 5, activity.getResources().getDisplayMetrics().heightPixels / 2)));
		// Null listeners here; show installs the real click handlers once the dialog is shown, so
		// pressing the storage button does not close it.
		dialog = new AlertDialog.Builder(activity).setTitle(title).setView(layout)
			.setPositiveButton(R.string.use_folder, null).setNeutralButton(R.string.storage, null)
			.setNegativeButton(android.R.string.cancel, null).create();
		// Bumping generation on dismiss makes any listing still in progress be ignored.
		dialog.setOnDismissListener(d -> generation++);
	}

	void show(String initialPath) {
		dialog.show();
		// Stays disabled until a listing succeeds, when navigate enables it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
			// current is captured before dismiss, so the callback receives the folder that was on
			// screen.
			File selected = current; dialog.dismiss(); onSelect.accept(selected);
		});
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> chooseStorage());
		if (initialPath != null) {
			// Open the given path if it lies on a mounted volume; that volume becomes the
			// navigation root.
			try {
				// Both sides are canonical, so symlinks and ".." cannot defeat the prefix test,
				// and Path.startsWith compares whole name elements, so /a/bc is not inside /a/b.
				File requested = new File(initialPath).getCanonicalFile();
				for (StorageVolume volume : volumes()) {
					File volumeRoot = volume.getDirectory();
					if (volumeRoot == null) continue;
					File candidateRoot = volumeRoot.getCanonicalFile();
					if (requested.toPath().startsWith(candidateRoot.toPath())) {
						root = candidateRoot; navigate(requested); return;
					}
				}
			} catch (IOException | SecurityException bad) { /* fall through to a storage choice */ }
		}
		// Reached when no path was given, the path lies on no mounted volume, or resolving it
		// failed.
		chooseStorage();
	}

	private List<StorageVolume> volumes() {
		var manager = activity.getSystemService(StorageManager.class);
		List<StorageVolume> allowed = new ArrayList<>();
		for (var volume : manager.getStorageVolumes())
			if (Environment.MEDIA_MOUNTED.equals(volume.getState()) && volume.getDirectory() != null)
				allowed.add(volume);
		return allowed;
	}

	private void chooseStorage() {
		List<StorageVolume> volumes = volumes();
		if (volumes.isEmpty()) {
			status.setVisibility(View.VISIBLE); status.setText(R.string.no_storage); return;
		}
		// With exactly one volume the chooser is skipped.
		if (volumes.size() == 1) { openVolume(volumes.get(0)); return; }
		new AlertDialog.Builder(activity).setTitle(R.string.storage)
				.setItems(volumes.stream().map(v -> v.getDescription(activity)).toArray(
						String[]::new), (d, index) -> openVolume(volumes.get(index)))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	private void openVolume(StorageVolume volume) {
		try {
			File volumeRoot = volume.getDirectory();
			if (volumeRoot == null) throw new IOException("Storage removed");
			root = volumeRoot.getCanonicalFile();
			navigate(root);
		} catch (IOException | SecurityException e) {
			status.setVisibility(View.VISIBLE); status.setText(R.string.unreadable_folder);
		}
	}

	private void navigate(File target) {
		// Each call takes a new generation; a listing whose number no longer matches when it
		// finishes is discarded.
		final int requested = ++generation;
		current = target; path.setText(target.getAbsolutePath());
		status.setVisibility(View.VISIBLE); status.setText(R.string.loading);
		list.setAdapter(null); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		// root is copied so the background task checks against the volume in effect when this
		// navigation began.
		final File selectionRoot = root;
		worker.execute(() -> {
			File[] directories = null;
			try {
				// listFiles returns null when the folder cannot be read, which is kept distinct
				// from an empty array.
				directories = target.listFiles(File::isDirectory);
				if (directories != null)
					Arrays.sort(directories, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
			} catch (SecurityException unreadable) { /* rendered below as inability to list, not as empty */ }
			List<File> targets = new ArrayList<>();
			List<String> labels = new ArrayList<>();
			// A parent entry is offered everywhere except at the volume root.
			if (!target.equals(selectionRoot) && target.getParentFile() != null) {
				targets.add(target.getParentFile());
				labels.add(activity.getString(R.string.parent_folder));
			}
			if (directories != null) {
				for (File directory : directories) try {
					File canonical = directory.getCanonicalFile();
					// Only offer children whose real location stays within the volume.
					if (canonical.toPath().startsWith(selectionRoot.toPath())) {
						targets.add(canonical); labels.add(directory.getName());
					}
				} catch (IOException | SecurityException unreadable) { /* omit inaccessible child */ }
			}
			// If listing failed, the current folder cannot be confirmed usable and stays
			// unselectable.
			boolean selectable = directories != null;
			activity.runOnUiThread(() -> {
				// Results are dropped if the activity is gone, the dialog has closed, or a newer
				// navigation has started.
				if (activity.isDestroyed() || !dialog.isShowing() || generation != requested) return;
				status.setText(selectable ? R.string.empty_folder : R.string.unreadable_folder);
				// Status is hidden when the folder is readable and anything is listed, even just
				// the parent entry. The empty-folder text shows only when nothing at all is
				// listed.
				status.setVisibility(selectable && !labels.isEmpty() ? View.GONE : View.VISIBLE);
				list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
				list.setOnItemClickListener((ignored, view, position, id) -> navigate(targets.get(position)));
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(selectable);
			});
		});
	}
}
