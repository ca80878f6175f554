/*
 * CoderBase subclass whose constructor sets a 17-entry buffer.
 */
package codec;

public class TinyCoder extends CoderBase 
{   
    public TinyCoder()
    {
        m_buffer = new int[17];
    }
}
