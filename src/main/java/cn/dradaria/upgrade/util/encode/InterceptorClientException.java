/*
 * Carries an error code that indexes errorMsg. The exception message is that text, followed by ":"
 * and the detail when the detail is neither null nor empty; getResultMsg returns the detail alone.
 * Codes must lie in 0..4, otherwise the constructor throws ArrayIndexOutOfBoundsException.
 */
package cn.dradaria.upgrade.util.encode;

public class InterceptorClientException extends Exception {
	private static final long serialVersionUID = 4606199052450172231L;
	private int errorCode = 0;

	private final String resultMsg;

	public static final int EXCEPTION_FORBIDDEN_TOKEN = 1;
	public static final int EXCEPTION_ERROR_ENCODE = 2;
	public static final int EXCEPTION_OVER_TIME = 3;
	public static final int EXCEPTION_REQUEST_ERROR = 4;

	/**
	 * Index 0 is reserved for success, and indexes 1 to 4 match the EXCEPTION_ constants.
	 */
	private static final String[] errorMsg = { "success",
			"用户参数中包含了不允许带有的参数", "返回的加密结果是非法的", "过期的返回结果",
			"获取的返回结果有误" };

	public InterceptorClientException(int code) {
		this(code, "");
	}

	public InterceptorClientException(int code, String msg) {
		super(errorMsg[code] + (isEmpty(msg) ? "" : (":" + msg)));
		errorCode = code;
		this.resultMsg = msg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer("{code: ");
		result.append(errorCode).append(", message:").append(getMessage())
				.append("}");
		return result.toString();
	}

	/**
	 * Returns true for null or an object equal to "", so the one-argument constructor's "" adds no
	 * suffix.
	 */
	public static boolean isEmpty(Object str) {
		return str == null || "".equals(str);
	}

	public String getResultMsg() {
		return resultMsg;
	}

}
