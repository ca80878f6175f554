package mapper;

import com.fasterxml.jackson.core.JsonFactory;

import databind.BaseMapper;

public class DefaultMapper extends BaseMapper {

	/**
	 * Creates a new JsonFactory for every mapper built this way.
	 */
	public DefaultMapper() {
		this(new JsonFactory());
	}
	
	public DefaultMapper(JsonFactory jf) {
		super(jf);
	}
}
