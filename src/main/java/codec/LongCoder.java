/*
 * CoderBase subclass whose constructor sets a 299-entry buffer.
 */
package codec;

public class LongCoder extends CoderBase 
{   
    public LongCoder()
    {
        m_buffer = new int[299];
    }
}
