package com.ixleria.downloader.interfaces;

/**
 * Callbacks for a download's lifecycle, each naming the download by subjectId, asId, vId and URL.
 * Completion and start carry the file length; pause, wait, progress and failure carry the progress
 * value.
 */
public interface DownloadProgressListener {

	public void downloaded(String subjectId, String asId, String vId, String downloadUrl, int fileLength);

	public void downloadPause(String subjectId, String asId, String vId, String downloadUrl, int progress);
	
	public void downloadWait(String subjectId, String asId, String vId, String downloadUrl, int progress);

	public void downloadStart( String subjectId, String asId, String vId, String downloadUrl,int fileLength);

	public void downloading(String subjectId, String asId, String vId, String downloadUrl, int progress);
	
	public void downloadFailed(String subjectId, String asId, String vId, String downloadUrl, int progress);
}
