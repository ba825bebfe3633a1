package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.IntArray;

/**
 * Encoder for int tables.
 */
public final class TableCompressor
{
    private static TableCompressor instance=null;
    private static final Logger LOG = Logger.get("TableCompressor");
    
    /**
     * Shared instance, created on first use.
     * @return Existing or newly created shared instance
     */
    public static synchronized TableCompressor getInstance()
    {
        if(instance==null)
            instance=new TableCompressor(true);

        return(instance);
    }

    boolean enabled=true;
    
    /**
     * Set up a new compressor.
     */
    private TableCompressor(boolean canCreate)
    {
        enabled=true;
    }

    
    /**
     * Signed types may be stored as deltas or plain 32-bit values, while unsigned types always use
     * the full type width unchanged. Delta encoding changes data in place.
     */
    static void encode(IntArray data, int type, boolean signed, BitStreamWriter output) {
    	// First, check if there are values out of range.
    	int bits;
    	boolean plain = false;
    	boolean sign = true;
    	boolean delta = false;
    	if (signed) {
    		switch (type) {
	    	case 0:
	    	case 1:
	    		bits = computeBitWidth(data,0);
	    		// A width of 30 or more falls back to plain 32-bit values with no sign.
	    		if (bits >= 30) { // Bigger than max value
	    			sign = false;
	    			plain = true;
	    			bits = 32;
	    			break;
	    		}
	    		toDeltas(data);
	    		bits = computeBitWidth(data,0);
	    		if (bits >= 30) { // Bigger than max value
	    			// The plain values are read back as they are, so the deltas are undone first
	    			fromDeltas(data);
	    			sign = false;
	    			plain = true;
	    			bits = 32;
	    			break;
	    		}
	    		plain = false;
	    		delta = true;
	    		int newBits = computeBitWidth(data,1);
	    		// Delta mode is kept only when skipping the first raw value saves at least 2 bits
	    		// and there are more than 10 values.
	    		if (bits - newBits < 2 || data.size() <= 10) {
	    			delta = false;
	    		} else {
	    			bits = newBits;
	    		}
	    		break;
	    	case 2:
	    	case 3:
	    		sign = true;
	    		plain = false;
	    		toDeltas(data);
	    		bits = computeBitWidth(data,0);
	    		break;
	    	case 4:
	    	case 5:
	    		sign = true;
	    		plain = false;
	    		toDeltas(data);
	    		bits = computeBitWidth(data,0);
	    		break;
	    	case 6:
	    		sign = false;
	    		plain = true;
	    		bits = 1;
	    		break;
	    	case 8:
	    		sign = true;
	    		plain = false;
	    		toDeltas(data);
	    		bits = computeBitWidth(data,0);
	    		break;
    		default:
    			throw new Error("Unsupported type");
    		}
    	} else {
    		// Use the full width of the type
    		bits = TypeTable.getTypeSize(type)<<3;
    		plain= true;
    		sign = false;
    		delta = false;
    	}

		// Write the header, then the values
		output.writeFlags((delta? 6 : plain ? 2 : 0) | (sign? 1:0)<<3, 7);
		output.writeBitWidth(bits,3);
		writeValues(output, bits, plain, delta, data);
	}

	/**
     * Compute a reasonable bit width
     * @param data Data values array
     * @param first First index of interest
     */
	private static int computeBitWidth(IntArray data, int first) {
		if (data.size()==0) {
			return 1;
		}
		int maxValue = Integer.MIN_VALUE;
		int minValue = Integer.MAX_VALUE;
		for (int i = first; i<data.size(); i++) {
			int x = data.get(i);
			if (x>maxValue) {
				maxValue = x;
			}
			if (x<minValue) {
				minValue = x;
			}
		}
		int rangeExp = Math.max(ServerUtil.bitLength(maxValue), ServerUtil.bitLength(minValue));
		int newWidth;
		// The width is half the largest magnitude's bit length, at least 2, growing to 2*len-32
		// once that is larger; e.g. a length of 20 gives 10, and 28 gives 24.
		if (rangeExp/2<2*rangeExp-32) {
			newWidth = 2*rangeExp-32; 
		} else {
			newWidth=Math.max(2,rangeExp/2);
		}
		if (newWidth==0 || newWidth>32) {
			LOG.error("Invalid encoding calculated "+newWidth);
			newWidth = Math.max(Math.min(newWidth,32),1);
		}
		return newWidth;
	}

	private static void writeValues(BitStreamWriter output, int bits, boolean plain,
			boolean delta, IntArray data) {
		int n = data.size();

		int firstIndex = 0;
		// Write the first item uncompressed
		if (delta) {
			// In delta mode the first value is kept whole in 32 bits and all later values are
			// packed.
			output.writeLowBits(data.get(0),32);
			firstIndex = 1;
			plain = false;
		}
		
		if (plain) {
			for (int i = 0; i < n; i++) {
				output.writeLowBits(data.get(i),bits);
			}
		} else {
			for (int i = firstIndex; i < n; i++) {
				int value = data.get(i);
				// Values wider than bits are packed with their own bit length, so a value does not
				// lose bits.
				int newBits = ServerUtil.packSignedBits(value, bits, output.buffer,Math.max(ServerUtil.bitLength(value), bits));
				output.bits.writeBits(newBits,output.buffer[0]);
			}
		}
	}
	
	private static void fromDeltas(IntArray data) {
		for (int i = 1; i < data.size(); i++) {
			data.set(i, data.get(i) + data.get(i-1));
		}
	}

	private static void toDeltas(IntArray data) {
		int n = data.size();
		if (n == 0) return;
		// Runs backwards so that each difference uses the original previous value; element 0 stays
		// absolute.
		for (int i = n-1; i>0;i--) {
			int x = data.get(i);
			int y = data.get(i-1);
			data.set(i, x-y);
		}
	}
}
