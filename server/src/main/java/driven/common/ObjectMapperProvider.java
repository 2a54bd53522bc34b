/*
 * Gives JAX-RS the same ObjectMapper for every type it asks about, so all JSON reading and writing
 * shares one mapper and its settings.
 */
package driven.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Hands the JSON provider one shared ObjectMapper.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper>
{
	private final ObjectMapper objectMapper = new ObjectMapper();

	@Override public ObjectMapper getContext(Class<?> type)
	{
		return objectMapper;
	}
}
