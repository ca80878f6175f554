/*
 * CoderBase subclass whose constructor sets a 60-entry buffer.
 */
package codec;

public class MediumCoder extends CoderBase 
{   
    public MediumCoder()
    {
        m_buffer = new int[60];
    }
}
