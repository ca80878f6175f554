/*
 * Jackson ObjectMapper whose no-argument constructor builds it on a fresh JsonFactory.
 */
package mapper;

import com.fasterxml.jackson.core.JsonFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

public class DefaultMapper extends ObjectMapper {

	public DefaultMapper() {
		this(new JsonFactory());
	}
	
	public DefaultMapper(JsonFactory jf) {
		super(jf);
	}
}
