/*
 * Mutable holder of integer decoder settings, with plain getters and setters that neither check
 * nor derive anything, so each value is exactly what a caller last stored.
 */
package codec;

///////////////////////////////////////////////////////////////////////////////
//
/// Stores the state of the decoder: sizes, positions, probabilities
//
///////////////////////////////////////////////////////////////////////////////

public class DecoderState 
{	
	/**
	 * Package-private, so other classes in codec can read and write these fields directly and
	 * bypass the accessors. All of them start at zero.
	 */
	int mode, lc, lp, pb, dictEnd, dictSize, windowPos, totalSize;
	int state, posMask, flags, outSize;
	/**
	 * Fixed at 11 entries with no setter. getProbs returns this same array, so callers update it
	 * in place.
	 */
	int[] probs = new int[11];
	
	public int getMode() {
		return mode;
	}

	public int getLc() {
		return lc;
	}

	public int getLp() {
		return lp;
	}

	public int getPb() {
		return pb;
	}

	public int getDictEnd() {
		return dictEnd;
	}

	public int[] getProbs() {
		return probs;
	}

	public int getDictSize() {
		return dictSize;
	}

	public int getWindowPos() {
		return windowPos;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public int getState() {
		return state;
	}

	public int getPosMask() {
		return posMask;
	}

	public int getFlags() {
		return flags;
	}

	public int getOutSize() {
		return outSize;
	}	
	
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setLc(int lc) {
		this.lc = lc;
	}

	public void setLp(int lp) {
		this.lp = lp;
	}

	public void setPb(int pb) {
		this.pb = pb;
	}

	public void setDictEnd(int dictEnd) {
		this.dictEnd = dictEnd;
	}

	public void setDictSize(int dictSize) {
		this.dictSize = dictSize;
	}

	public void setWindowPos(int windowPos) {
		this.windowPos = windowPos;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setPosMask(int posMask) {
		this.posMask = posMask;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setOutSize(int outSize) {
		this.outSize = outSize;
	}	
}
