package com.peldato.tools;

/**
 * Speex Encoder.
 */
public class SpeexEncoder {
	static {
		// The native methods below need this library, so it must load before any instance is
		// created or any native method is called.
		System.loadLibrary("AmiDsrc");
	}

	public static SpeexEncoder create(boolean noHeaderOption) {
		return new SpeexEncoder(noHeaderOption);
	}
	private SpeexEncoder(boolean noHeaderOption) {
		handle_ = create_(noHeaderOption);
		headerless_ = noHeaderOption;
	}
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	public void release()
	{
		// release() can run twice, once explicitly and again from finalize(). Zeroing the handle
		// makes the second call a no-op.
		if (handle_ == 0) return;
		release_();
		handle_ = 0;
	}

	/**open encoder.
	 * @param freq sampling rate
	 * @param byteratePerSecond data size/sec
	 * @param channel audio channel
	 * @param complexity search range
	 * @param quality encoding quality
	 */
	public native boolean open(int freq, int byteratePerSecond, int channel, int complexity, int quality);

	/** close encoder
	 */
	public native boolean close();

	/**
	 * encode and store to internal buffer.
	 * Please get encoded data by getEncodedData() method.
	 */
	public native int encode(byte[] data, int startOffset, int length);

	/**
	 * check encoded data size by number of bytes
	 * @return byte count
	 */
	public native int getEncodedDataByteCount();

	/**
	 * get internal buffer encoded data.
	 * @return encoded data
	 */
	public byte[] getEncodedData()
	{
		int byteCount = getEncodedDataByteCount();
		// The buffer only grows and the same array is returned on every call. Callers must copy it
		// before the next call and use getEncodedDataByteCount(), not the array length.
		if (byteCount > encodedData_.length) {
			encodedData_ = new byte[byteCount];
		}
		if (getEncodedData_(encodedData_) == false) return null;
		return encodedData_;
	}

	private native boolean getEncodedData_(byte[] buffer);
	private native long create_(boolean noHeaderOption);
	private native void release_();

	private long handle_;
	private boolean headerless_;
	private byte[] encodedData_ = new byte[1100];
}
