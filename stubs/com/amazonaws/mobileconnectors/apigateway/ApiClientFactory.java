// Stand-in for the API Gateway client runtime (AWS, not served here): builds a client for an annotated interface
// whose calls go over HTTP (JSON body via Gson, x-api-key header) to the endpoint that the system property
// apigateway.endpoint holds at each call.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ApiClientFactory
{
	public static final String ENDPOINT_PROPERTY = "apigateway.endpoint";

	private final Gson gson = new Gson();
	private String apiKey;

	public ApiClientFactory apiKey(String apiKey)
	{
		this.apiKey = apiKey;
		return this;
	}

	public <T> T build(Class<T> apiClass)
	{
		final String key = apiKey;
		return apiClass.cast(Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[] { apiClass },
				(proxy, method, args) -> call(key, method, args)));
	}

	private Object call(String key, Method method, Object[] args)
	{
		Operation operation = method.getAnnotation(Operation.class);
		// The endpoint comes from the apigateway.endpoint system property, read on every call, and
		// a missing value fails the call. The AWS factory instead takes it from its endpoint
		// setting or from the client interface's @Service annotation.
		String base = System.getProperty(ENDPOINT_PROPERTY);
		if (operation == null || base == null)
			throw new ApiClientException("No operation or endpoint for " + method.getName());

		// Path parameters fill the path; the one argument without @Parameter is the JSON body.
		String path = operation.path();
		Object body = null;
		Annotation[][] annotations = method.getParameterAnnotations();
		for (int i = 0; args != null && i < args.length; i++)
		{
			Parameter parameter = null;
			for (Annotation annotation : annotations[i])
				if (annotation instanceof Parameter)
					parameter = (Parameter) annotation;
			if (parameter != null && "path".equals(parameter.location()))
				path = path.replace("{" + parameter.name() + "}",
						URLEncoder.encode(String.valueOf(args[i]), StandardCharsets.UTF_8).replace("+", "%20"));
			else
				body = args[i];
		}

		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(base + path).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(operation.method());
			connection.setRequestProperty("Accept", "application/json");
			if (key != null)
				connection.setRequestProperty("x-api-key", key);
			if (body != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299)
			{
				InputStream error = connection.getErrorStream();
				String text = error == null ? "" : new String(error.readAllBytes(), StandardCharsets.UTF_8);
				throw new ApiClientException("HTTP " + status + " " + text);
			}
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
			{
				return method.getReturnType() == void.class ? null : gson.fromJson(reader, method.getGenericReturnType());
			}
		}
		catch (IOException | JsonParseException e)
		{
			throw new ApiClientException(e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
