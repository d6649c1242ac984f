package iab;

/**
 * Represents the result of an in-app billing operation. A result is composed of
 * a response code (an integer) and possibly a message (String). You can get
 * those by calling {@link #getResponse} and {@link #getMessage()},
 * respectively. You can check if a result is successful by calling
 * {@link #isSuccess}.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;

		// A null or whitespace-only message falls back to the code's description. Any other
		// message becomes "message (response: description)".
		if (message == null || message.trim().length() == 0) {

			mMessage = IabHelper.getResponseDesc(response);

		} else {

			mMessage = message + " (response: "
					+ IabHelper.getResponseDesc(response) + ")";

		}

	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Only code 0 is success. Every other value, negative ones included, is a failure.
	 */
	public boolean isSuccess() {
		// Response code 0 means OK
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
