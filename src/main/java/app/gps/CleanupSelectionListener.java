/*
 * Deletes the tracks the user left checked in the cleanup selection form. Names whose boxes were
 * cleared are dropped from the task's list, and the rest go to a forced delete batch.
 */
package app.gps;

import ui.SelectionListener;

class CleanupSelectionListener implements SelectionListener {
	
	final CleanupTask task;

	CleanupSelectionListener(CleanupTask task) {
		this.task=task;
	}

	public boolean onSelect(int type, boolean[] data, Object param) {
		// Walks backwards so that removing index i does not shift entries still to be checked;
		// this relies on data matching names in order and length.
		for (int i=data.length-1;i>=0;i--){
			if (!data[i]){
				task.names.remove(i);
			}
		}
		if (task.names.size()>0){
			// Deletes the kept names in forced mode.
			task.manager.runBatch(task.names,TrackBatch.DELETE,true);
		}
		return true;
	}

}
