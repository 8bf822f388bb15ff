/*
 * Declares start, int progress, and end-with-result-code callbacks for implementers.
 */
package az.myvideo.upload;

public interface UploadProgress {
	public void onUploadStart();
	public void updateProgress(int num);
	public void onUploadEnd(int resCode);
}
