/*
 * Checked exception that User's login catches and passes to H.logAndRetry for another attempt.
 */
package az.myvideo.upload;

public class TryAgainException extends Exception{

	private static final long serialVersionUID = -8969693363401881967L;

	public TryAgainException(){
		super();
	}
	
	public TryAgainException(String message){
		super(message);
	}
}
