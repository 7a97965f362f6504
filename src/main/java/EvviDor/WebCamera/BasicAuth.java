/*
 * Joins the user name and password with a colon and turns the result into the text that Client
 * sends after "Basic " in the Authorization header. Each group of three input bytes becomes four
 * bytes looked up in cvtTable, and a short final group is filled out with the byte 61.
 */
package EvviDor.WebCamera;

class BasicAuth {
	/**
	 * Lookup table of 64 entries, indexed by a 6-bit value cut from the input.
	 */
	private static byte[] cvtTable = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
			85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
			114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };
	private BasicAuth() {}

	static String encode(String user, String password) {
		byte[] data = (user + ":" + password).getBytes();
		// Rounds up to whole groups of four; for example 5 input bytes give (5+2)/3*4 = 8 output
		// bytes.
		byte[] result = new byte[(data.length+2)/3*4];
		int ri=0, ii=0;
		int len = data.length;
		for (int ri0=0;ri0<len;ri0+=3) {
			int od = len-ri0;
			if (od > 2) {
				ii = ((data[ri0]   & 0xFF) << 16) |
				     ((data[ri0+1] & 0xFF) << 8) |
				      (data[ri0+2] & 0xFF);
				result[ri++] = cvtTable[ (ii & 0xFC0000) >> 18 ];
				result[ri++] = cvtTable[ (ii &  0x3F000) >> 12 ];
				result[ri++] = cvtTable[ (ii &    0xFC0) >> 6 ];
				result[ri++] = cvtTable[  ii &     0x3F];
			} else if (od == 2) {
				ii = ((data[ri0]   & 0xFF) << 16) |
				     ((data[ri0+1] & 0xFF) << 8 );
				result[ri++] = cvtTable[ (ii & 0xFC0000) >> 18 ];
				result[ri++] = cvtTable[ (ii &  0x3F000) >> 12 ];
				result[ri++] = cvtTable[ (ii &    0xFC0) >> 6 ];
				result[ri++] = 61;
			} else {
				ii = ((data[ri0] & 0xFF) << 16);
				result[ri++] = cvtTable[ (ii & 0xFC0000) >> 18 ];
				result[ri++] = cvtTable[ (ii &  0x3F000) >> 12 ];
				result[ri++] = 61;
				result[ri++] = 61;
			}
		}
		return (new String(result));
	}
}
