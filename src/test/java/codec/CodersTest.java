package codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodersTest {
    @Test
    public void tablesHaveTheirSizes() {
        assertEquals(17, new TinyCoder().getBuffer().length);
        assertEquals(20, new ShortCoder().getBuffer().length);
        assertEquals(28, new SmallCoder().getBuffer().length);
        assertEquals(60, new MediumCoder().getBuffer().length);
        assertEquals(299, new LongCoder().getBuffer().length);
        CoderBase coder = new LongCoder();
        coder.setCount(5);
        coder.getLengths()[3] = 7;
        assertEquals(5, coder.getCount());
        assertEquals(7, coder.getLengths()[3]);

        DecoderState state = new DecoderState();
        state.setDictSize(1 << 16);
        assertEquals(65536, state.getDictSize());
        assertEquals(11, state.getProbs().length);
    }
}
