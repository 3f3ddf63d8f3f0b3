// Stand-in for the API Gateway client runtime (AWS, not served here): marks a client method with its HTTP call.
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation
{
	/** Path below the endpoint, with {name} for each path parameter. */
	String path();

	String method();
}
