// Stand-in for the API Gateway client runtime (AWS, not served here): names a method argument that goes into the call's path.
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter
{
	String name();

	/** Where the value goes: "path" replaces {name} in the operation's path. */
	String location();
}
