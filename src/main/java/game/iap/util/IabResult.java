package game.iap.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
	int mResponse; //InAppBillingService результат вызова методов
	String mMessage; //Описание результата
	
	/**
	 * An empty or blank message is replaced by the description of the code. Otherwise that
	 * description is appended, as in "msg (response: <description>)".
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response); //Возвращает описание кода результата выполнения Google Play
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")"; //Возвращает описание кода результата выполнения Google Play
        }
	}
	public int getResponse() { return mResponse; } //Получить код результата операции
	public String getMessage() { return mMessage; } //Получить описание результата выполнения
	/**
	 * Only code 0 counts as success; every other code, negative or positive, is a failure.
	 */
	public boolean isSuccess() { return mResponse == 0; } //Результат успешно
	public boolean isFailure() { return !isSuccess(); } //Результат Не успешно
	public String toString() { return "IabResult: " + getMessage(); }
}
