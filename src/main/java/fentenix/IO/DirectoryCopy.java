/*
 * Copies a directory tree on a background AsyncTask, optionally clearing the destination first and
 * deleting the source afterwards, and reports phases and per-file progress to one
 * DirectoryCopyEventListener. copy starts the task. doInBackground counts files, then deletes,
 * copies and deletes again, while one counter, currentCount, advances across all three phases so
 * progress climbs toward the announced total. The listener must be set with
 * setOnDirectoryCopyEventListener before copy, because every progress and finish callback calls
 * it.
 */
package fentenix.IO;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DirectoryCopy {
	
	/**
	 * Phase tags sent as the first progress value. onProgressUpdate maps each tag to one listener
	 * callback, and CALCULATED and COPYING carry a count as the second value.
	 */
	public static final int CALCULATING = 0;
	public static final int CALCULATED = 1;
	public static final int COPYING = 2;
	public static final int COPIED = 3;
	
	
	private DirectoryCopyEventListener event;
	
	
	public void setOnDirectoryCopyEventListener(DirectoryCopyEventListener event) {
		this.event = event;
	}
	
	public void copy(String source, String destination, boolean deleteSource, boolean deleteDestination) {
		// AsyncTask takes String parameters only, so the two flags travel as "1" or "0" and are
		// parsed back in doInBackground.
		new CopyFolderAsync().execute(source, destination, (deleteSource?"1":"0"), (deleteDestination?"1":"0"));
	}

	public interface DirectoryCopyEventListener {
		
		void onCalculate();
		void onStart(int itemsTotalCount);
		void onProgress(int itemsCurrentCount);
		void onFinishCopy();
		void onFinish(int result);
		
	}
	
	
	class CopyFolderAsync extends AsyncTask<String, Integer, Integer> {

		private int currentCount = 0;
		
		@Override
		protected Integer doInBackground(String... params) {
			String source = params[0];
			File sourceFile = new AndroidFile(source);
			
			String destination = params[1];
			File destinationFile = new AndroidFile(destination);
			
			boolean deleteSource = params[2].equals("1");
			// Destination deletion is skipped when the path does not exist, so nothing is counted
			// for it.
			boolean deleteDestination = params[3].equals("1") && destinationFile.exists(); 
			
			int totalItemsCount = 0;
			
			publishProgress(CALCULATING);
			
			// Calculate items count
			totalItemsCount = calculateItemsCount(sourceFile);
			
			// Example: 10 source files with deleteSource give 20, and an existing destination of 3
			// files adds 3 for 23, matching 3 deletions, 10 copies and 10 deletions.
			if (deleteSource) totalItemsCount *= 2;
			
			if (deleteDestination) totalItemsCount += calculateItemsCount(destinationFile);
			
			publishProgress(CALCULATED, totalItemsCount);
			
			// Start copy
			try {
				if (deleteDestination) deleteDirectory(destinationFile);
			
				copyFolder(sourceFile, destinationFile);
			
				// Sent before the source is removed, so onFinishCopy can arrive while deletion
				// progress is still to follow.
				publishProgress(COPIED);
				
				if (deleteSource) deleteDirectory(sourceFile);
				
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			
			// onFinish gets 0 after a whole copy and -1 after a failed one.
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values[0] == CALCULATING)
				event.onCalculate();
			else if (values[0] == CALCULATED)
				event.onStart(values[1]);
			else if (values[0] == COPYING)
				event.onProgress(values[1]);
			else if (values[0] == COPIED)
				event.onFinishCopy();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			event.onFinish(result);
		}
		
		/**
		 * Counts and reports each file, not each directory, as it is deleted. Returns false when
		 * the path is missing or is not a directory.
		 */
		private boolean deleteDirectory(File file) {
			if (file.exists() && file.isDirectory()) {
				for (String child : file.list()) {
					File childFile = new AndroidFile(file, child);
					if (childFile.isDirectory())
						deleteDirectory(childFile);
					else {
						currentCount++;
						publishProgress(COPYING, currentCount);
						
						childFile.delete();
					}
		        }
				
				// The directory itself is not counted, as in calculateItemsCount.
				return file.delete();
			}
			else
				return false;
		}
		
		/**
		 * Counts files only: an empty directory gives 0 and a plain file gives 1.
		 */
		private int calculateItemsCount(File source) {
			if (source.isDirectory()) {
				int size = 0; 
				
				for (String fileName : source.list()) {
					size += calculateItemsCount(new AndroidFile(source, fileName));
				}

				return size;
			}
			else {
				return 1;
			}
		}
		
		private void copyFolder(File source, File destination) throws IOException {
			if (source.isDirectory()) {
				if (!destination.exists()) {
					// Creates missing parents too, so a nested destination path works.
					destination.mkdirs();
				}

				for (String file : source.list()) {
					copyFolder(new AndroidFile(source, file), new AndroidFile(destination, file));
				}
			}
			else {
				try (InputStream in = new FileInputStream(source);
					 OutputStream out = new FileOutputStream(destination)) {
					byte[] buffer = new byte[1024];
					int length;

					// read returns -1 at the end of the stream, which ends the loop.
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
				}
				
				currentCount++;
				publishProgress(COPYING, currentCount);
			}
			
		}
	}
}
