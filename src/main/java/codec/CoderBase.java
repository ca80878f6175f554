/*
 * Base for the coder subclasses: a count, two live 16-entry arrays and a buffer whose size each
 * subclass's constructor replaces.
 */
package codec;

public class CoderBase 
{    
    // Data
    private int m_count;
    private final int[] m_lengths = new int[16];
    private final int[] m_codes = new int[16];
    protected int[] m_buffer;
    
    // Constructor
    public CoderBase()
    {
        m_buffer = new int[2];
    }

	public int[] getLengths() {
		return m_lengths;
	}

	/**
	 * Returns the live array, so callers' writes change this coder's state.
	 */
	public int[] getBuffer() {
		return m_buffer;
	}

	public int[] getCodes() {
		return m_codes;
	}

	public int getCount() {
		return m_count;
	}
	
	public void setCount(int count) {
		m_count = count;
	}
}
