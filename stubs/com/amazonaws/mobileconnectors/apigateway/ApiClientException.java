// Stand-in for the API Gateway client runtime (AWS, not served here): a failed call (no connection, non-2xx status, bad reply).
package com.amazonaws.mobileconnectors.apigateway;

public class ApiClientException extends RuntimeException
{
	public ApiClientException(String errorMessage)
	{
		super(errorMessage);
	}

	public String getErrorMessage()
	{
		return getMessage();
	}
}
