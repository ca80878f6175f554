/*
 * CoderBase subclass whose constructor sets a 28-entry buffer.
 */
package codec;

public class SmallCoder extends CoderBase 
{   
    public SmallCoder()
    {
        m_buffer = new int[28];
    }
}
