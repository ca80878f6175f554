/*
 * CoderBase subclass whose constructor sets a 20-entry buffer.
 */
package codec;

public class ShortCoder extends CoderBase 
{   
    public ShortCoder()
    {
        m_buffer = new int[20];
    }
}
