package com.ixleria.downloader.interfaces;

/**
 * Pause, wait, progress and failure carry the progress value. Start and finish carry the file
 * length instead.
 */
public interface DownloadProgressListener {

	public void downloaded(String asId, String subjectId, String vId, String downloadUrl, int fileLength);

	public void downloadPause(String asId, String subjectId, String vId, String downloadUrl, int progress);
	
	public void downloadWait(String asId, String subjectId, String vId, String downloadUrl, int progress);

	public void downloadStart( String asId, String subjectId, String vId, String downloadUrl,int fileLength);

	public void downloading(String asId, String subjectId, String vId, String downloadUrl, int progress);
	
	public void downloadFailed(String asId, String subjectId, String vId, String downloadUrl, int progress);
}
