import javax.microedition.lcdui.Image;

public class PngCodec {
/**
 * long holds the unsigned 32-bit values, since Java has no unsigned int.
 */
private static long[] crcTable = new long[256];
private static boolean crcTableReady = false;
private static int adlerModulus = 65521;

public static Image loadRotatedLeft(byte[] image) {
	byte[] rotated = rotateLeft(image);
	return Image.createImage(rotated, 0, rotated.length);
}

public static Image loadRotatedRight(byte[] image) {
	byte[] rotated = rotateRight(image);
	return Image.createImage(rotated, 0, rotated.length);
}

/**
 * The first pass swaps width and height and the second pass swaps them back, so the result keeps
 * the input's dimensions.
 */
public static Image loadUpsideDown(byte[] image) {
	byte[] quarter = rotateRight(image);
	byte[] half = rotateRight(quarter);
	return Image.createImage(half, 0, half.length);
}

private static void rotateSquareRight(byte[] image) {
	int w, h;

	// parse header
	int i = findChunk(image, 0x49484452); // IHDR
	i += 8 /*skip length and type*/;
	w = ((image[i+0] & 0xff) << 24) | ((image[i+1] & 0xff) << 16) | ((image[i+2] & 0xff) << 8) | (image[i+3] & 0xff) ;
	i += 4;
	h = ((image[i+0] & 0xff) << 24) | ((image[i+1] & 0xff) << 16) | ((image[i+2] & 0xff) << 8) | (image[i+3] & 0xff) ;

	// find image data
	int f = findChunk(image, 0x49444154); // IDAT
	// Seven bytes follow the chunk type: two zlib header bytes, then the stored block's final/type
	// byte and its two-byte LEN and two-byte NLEN.
	f += 4/*skip length*/ + 4/*skip type*/ + 7/*skip zlib and stored block headers*/;
	// Offsets assume one byte per pixel and a filter byte before each row, so rows are w+1 bytes
	// apart. src is the top-left pixel, dst the top-right, swap the bottom-right and sw2 the
	// bottom-left.
	int src = f + 1, swap = src + (h-1)*(w+1) + w-1, sw2 = swap - (w-1), dst = src + w-1;
	for(int tty = 0; tty < (h>>1); tty++) {
		// Ring tty moves h-1-2*tty pixels per corner. For h=4, ring 0 moves 3 and ring 1 moves 1,
		// and an odd centre pixel stays put.
		for(int ttx = tty; ++ttx < h-tty; ) {
			// rotate pixels: sw2 -> src, swap -> sw2, dst -> swap, src -> dst
			byte tmp = image[src];
			image[src] = image[sw2];
			image[sw2] = image[swap];
			image[swap] = image[dst];
			image[dst] = tmp;
			src++;
			sw2 -= w+1;
			swap--;
			dst += w+1;
		}
		// These steps move each corner one ring inward. They hold only when w equals h.
		src += 3+(tty<<1);
		dst = src + w-3-tty*2;
		swap -= 3+(tty<<1);
		sw2 = swap - (w-3-tty*2);
	}

	// recalculate CRCs
	i = findChunkLength(image, 0x49444154); // IDAT
	// The payload is the chunk length minus the 7 header bytes and the 4 Adler-32 bytes.
	i -= 7;
	i -= 4;
	byte[] zdata = new byte[i];
	System.arraycopy(image, f, zdata, 0, zdata.length);
	long adler32 = adler32(zdata, zdata.length);
	image[f+i] = (byte) (adler32 >> 24);
	image[f+i+1] = (byte) (adler32 >> 16);
	image[f+i+2] = (byte) (adler32 >> 8);
	image[f+i+3] = (byte) adler32;
	f = f-7-4; // f-11 = chunk type start
	// The CRC covers the 4 type bytes plus all chunk data: 7 headers, i payload bytes and 4 Adler
	// bytes.
	long crc32 = crc32(image, f, 11+i+4);
	f += 11+i+4;
	image[f] = (byte) (crc32 >> 24);
	image[f+1] = (byte) (crc32 >> 16);
	image[f+2] = (byte) (crc32 >> 8);
	image[f+3] = (byte) crc32;
}

private static void rotateSquareLeft(byte[] image) {
	int w, h;

	// parse header
	int i = findChunk(image, 0x49484452); // IHDR
	i += 8 /*skip length and type*/;
	w = ((image[i+0] & 0xff) << 24) | ((image[i+1] & 0xff) << 16) | ((image[i+2] & 0xff) << 8) | (image[i+3] & 0xff) ;
	i += 4;
	h = ((image[i+0] & 0xff) << 24) | ((image[i+1] & 0xff) << 16) | ((image[i+2] & 0xff) << 8) | (image[i+3] & 0xff) ;

	// find image data
	int f = findChunk(image, 0x49444154); // IDAT
	f += 4/*skip length*/ + 4/*skip type*/ + 7/*skip zlib and stored block headers*/;
	int src = f + 1, swap = src + (h-1)*(w+1) + w-1, sw2 = swap - (w-1), dst = src + w-1;
	for(int tty = 0; tty < (h>>1); tty++) {
		for(int ttx = tty; ++ttx < h-tty; ) {
			// rotate pixels the other way: swap -> dst, sw2 -> swap, src -> sw2, dst -> src
			byte tmp = image[dst];
			image[dst] = image[swap];
			image[swap] = image[sw2];
			image[sw2] = image[src];
			image[src] = tmp;
			src++;
			sw2 -= w+1;
			swap--;
			dst += w+1;
		}
		src += 3+(tty<<1);
		dst = src + w-3-tty*2;
		swap -= 3+(tty<<1);
		sw2 = swap - (w-3-tty*2);
	}

	// recalculate CRCs
	i = findChunkLength(image, 0x49444154); // IDAT
	i -= 7;
	i -= 4;
	byte[] zdata = new byte[i];
	System.arraycopy(image, f, zdata, 0, zdata.length);
	long adler32 = adler32(zdata, zdata.length);
	image[f+i] = (byte) (adler32 >> 24);
	image[f+i+1] = (byte) (adler32 >> 16);
	image[f+i+2] = (byte) (adler32 >> 8);
	image[f+i+3] = (byte) adler32;
	f = f-7-4; // f-11 = chunk type start
	long crc32 = crc32(image, f, 11+i+4);
	f += 11+i+4;
	image[f] = (byte) (crc32 >> 24);
	image[f+1] = (byte) (crc32 >> 16);
	image[f+2] = (byte) (crc32 >> 8);
	image[f+3] = (byte) crc32;
}

private static byte[] rotateLeft(byte[] image) {
	int w, h;

	// parse header
	int i = findChunk(image, 0x49484452); // IHDR
	int ihdr = i;
	int ihdrlen = findChunkLength(image, 0x49484452); // IHDR
	i += 8 /*skip length and type*/;
	w = ((image[i+0] & 0xff) << 24) | ((image[i+1] & 0xff) << 16) | ((image[i+2] & 0xff) << 8) | (image[i+3] & 0xff) ;
	i += 4;
	h = ((image[i+0] & 0xff) << 24) | ((image[i+1] & 0xff) << 16) | ((image[i+2] & 0xff) << 8) | (image[i+3] & 0xff) ;

	// for squares, just rotate a copy in-place and return
	if(w == h) {
		byte[] copy = new byte[image.length];
		System.arraycopy(image, 0, copy, 0, copy.length);
		rotateSquareLeft(copy);
		return copy;
	}

	// for rectangles, rebuild with swapped dimensions
	byte[] decoded = new byte[image.length+w-h];

	// header chunk
	i = findChunk(image, 0x49444154); // IDAT
	int j = i;
	// Copies the signature and every chunk before IDAT unchanged. IDAT therefore starts at the
	// same offset in both arrays.
	System.arraycopy(image, 0, decoded, 0, i);
	i = ihdr;
	i += 8;
	// Width and height trade places.
	decoded[i] = (byte) (h>>24);
	decoded[i+1] = (byte) (h>>16);
	decoded[i+2] = (byte) (h>>8);
	decoded[i+3] = (byte) h;
	decoded[i+4] = (byte) (w>>24);
	decoded[i+5] = (byte) (w>>16);
	decoded[i+6] = (byte) (w>>8);
	decoded[i+7] = (byte) w;
	// Steps back to the type field, since the chunk CRC covers type and data.
	i -= 4;
	long crc32 = crc32(decoded, i, 4+ihdrlen);
	i += 4+ihdrlen;
	decoded[i] = (byte) (crc32 >> 24);
	decoded[i+1] = (byte) (crc32 >> 16);
	decoded[i+2] = (byte) (crc32 >> 8);
	decoded[i+3] = (byte) crc32;

	// data headers
	i = j;
	int idatLen = findChunkLength(image, 0x49444154)+(w-h);
	decoded[i] = (byte) (idatLen >> 24);
	decoded[i+1] = (byte) (idatLen >> 16);
	decoded[i+2] = (byte) (idatLen >> 8);
	decoded[i+3] = (byte) idatLen;
	i += 4;
	decoded[i] = 'I';
	decoded[i+1] = 'D';
	decoded[i+2] = 'A';
	decoded[i+3] = 'T';
	i += 4;
	// Stored block LEN and NLEN are little-endian, with NLEN = 65535 - LEN. This only works while
	// the payload fits in 16 bits.
	idatLen -= 7;
	idatLen -= 4;
	decoded[i] = (byte) 0x78; // zlib compression method and window size
	// 0x78da read as a 16-bit value is a multiple of 31, as the zlib header check requires.
	decoded[i+1] = (byte) 0xda; // zlib flags/check bits
	decoded[i+2] = (byte) 0x01; // final stored block
	decoded[i+3] = (byte) idatLen;
	decoded[i+4] = (byte) ((idatLen) >> 8);
	decoded[i+5] = (byte) (65535-(idatLen));
	decoded[i+6] = (byte) ((65535-(idatLen)) >> 8);
	i += 7;

	// zlib block
	// each output row is a source column, from the last column, read top to bottom
	// the first row's filter byte is skipped and stays 0
	i++;
	// i is an offset in decoded but indexes image here. That works because the prefix before IDAT
	// has equal length in both arrays.
	int src = i + w-1;
	// Reading down a column adds h*(w+1), so subtracting h*(w+1)+1 returns to row 0, one column
	// left.
	for(int ttx = w; --ttx >= 0; src -= h*(w+1)+1) {
		for(int tty = h; --tty >= 0; src += w+1) {
			decoded[i++] = image[src];
		}
		// The final pass writes this zero onto the first Adler-32 byte, which is overwritten
		// below.
		decoded[i++] = 0; // filter type none per new row
	}

	// recalculate crc
	int idatStart = j;
	j += 4;
	j += 4;
	j += 7;
	byte[] zdata = new byte[idatLen];
	System.arraycopy(decoded, j, zdata, 0, zdata.length);
	long adler32 = adler32(zdata, zdata.length);
	decoded[j+idatLen] = (byte) (adler32 >> 24);
	decoded[j+idatLen+1] = (byte) (adler32 >> 16);
	decoded[j+idatLen+2] = (byte) (adler32 >> 8);
	decoded[j+idatLen+3] = (byte) adler32;
	j = j-7-4; // j-11 = data chunk type start
	crc32 = crc32(decoded, j, 11+idatLen+4);
	j += 11+idatLen+4;
	decoded[j] = (byte) (crc32 >> 24);
	decoded[j+1] = (byte) (crc32 >> 16);
	decoded[j+2] = (byte) (crc32 >> 8);
	decoded[j+3] = (byte) crc32;

	// copy rest
	j += 4;
	// The old IDAT spans 15 header bytes, (w+1)*h payload bytes, 4 Adler bytes and 4 CRC bytes.
	System.arraycopy(image, idatStart+4+4+7+(w+1)*h+4+4, decoded, j, image.length-(idatStart+4+4+7+(w+1)*h+4+4));

	return decoded;
}

private static byte[] rotateRight(byte[] image) {
	int w, h;

	// parse header
	int i = findChunk(image, 0x49484452); // IHDR
	int ihdr = i;
	int ihdrlen = findChunkLength(image, 0x49484452); // IHDR
	i += 8 /*skip length and type*/;
	w = ((image[i+0] & 0xff) << 24) | ((image[i+1] & 0xff) << 16) | ((image[i+2] & 0xff) << 8) | (image[i+3] & 0xff) ;
	i += 4;
	h = ((image[i+0] & 0xff) << 24) | ((image[i+1] & 0xff) << 16) | ((image[i+2] & 0xff) << 8) | (image[i+3] & 0xff) ;

	// for squares, just rotate a copy in-place and return
	if(w == h) {
		byte[] copy = new byte[image.length];
		System.arraycopy(image, 0, copy, 0, copy.length);
		rotateSquareRight(copy);
		return copy;
	}

	// for rectangles, rebuild with swapped dimensions
	byte[] decoded = new byte[image.length+w-h];

	// header chunk
	i = findChunk(image, 0x49444154); // IDAT
	int j = i;
	System.arraycopy(image, 0, decoded, 0, i);
	i = ihdr;
	i += 8;
	decoded[i] = (byte) (h>>24);
	decoded[i+1] = (byte) (h>>16);
	decoded[i+2] = (byte) (h>>8);
	decoded[i+3] = (byte) h;
	decoded[i+4] = (byte) (w>>24);
	decoded[i+5] = (byte) (w>>16);
	decoded[i+6] = (byte) (w>>8);
	decoded[i+7] = (byte) w;
	i -= 4;
	long crc32 = crc32(decoded, i, 4+ihdrlen);
	i += 4+ihdrlen;
	decoded[i] = (byte) (crc32 >> 24);
	decoded[i+1] = (byte) (crc32 >> 16);
	decoded[i+2] = (byte) (crc32 >> 8);
	decoded[i+3] = (byte) crc32;

	// data headers
	i = j;
	int idatLen = findChunkLength(image, 0x49444154)+(w-h);
	decoded[i] = (byte) (idatLen >> 24);
	decoded[i+1] = (byte) (idatLen >> 16);
	decoded[i+2] = (byte) (idatLen >> 8);
	decoded[i+3] = (byte) idatLen;
	i += 4;
	decoded[i] = 'I';
	decoded[i+1] = 'D';
	decoded[i+2] = 'A';
	decoded[i+3] = 'T';
	i += 4;
	idatLen -= 7;
	idatLen -= 4;
	decoded[i] = (byte) 0x78; // zlib compression method and window size
	decoded[i+1] = (byte) 0xda; // zlib flags/check bits
	decoded[i+2] = (byte) 0x01; // final stored block
	decoded[i+3] = (byte) idatLen;
	decoded[i+4] = (byte) ((idatLen) >> 8);
	decoded[i+5] = (byte) (65535-(idatLen));
	decoded[i+6] = (byte) ((65535-(idatLen)) >> 8);
	i += 7;

	// zlib block
	// each output row is a source column, from the first column, read bottom to top
	// the first row's filter byte is skipped and stays 0
	i++;
	// Starts at the first pixel of the last row.
	int src = i + ((w+1)*(h-1));
	// Reading up a column subtracts h*(w+1), so adding h*(w+1)+1 returns to the last row, one
	// column right.
	for(int ttx = w; --ttx >= 0; src += h*(w+1)+1) {
		for(int tty = h; --tty >= 0; src -= w+1) {
			decoded[i++] = image[src];
		}
		decoded[i++] = 0; // filter type none per new row
	}

	// recalculate crc
	int idatStart = j;
	j += 4;
	j += 4;
	j += 7;
	byte[] zdata = new byte[idatLen];
	System.arraycopy(decoded, j, zdata, 0, zdata.length);
	long adler32 = adler32(zdata, zdata.length);
	decoded[j+idatLen] = (byte) (adler32 >> 24);
	decoded[j+idatLen+1] = (byte) (adler32 >> 16);
	decoded[j+idatLen+2] = (byte) (adler32 >> 8);
	decoded[j+idatLen+3] = (byte) adler32;
	j = j-7-4; // j-11 = data chunk type start
	crc32 = crc32(decoded, j, 11+idatLen+4);
	j += 11+idatLen+4;
	decoded[j] = (byte) (crc32 >> 24);
	decoded[j+1] = (byte) (crc32 >> 16);
	decoded[j+2] = (byte) (crc32 >> 8);
	decoded[j+3] = (byte) crc32;

	// copy rest
	j += 4;
	System.arraycopy(image, idatStart+4+4+7+(w+1)*h+4+4, decoded, j, image.length-(idatStart+4+4+7+(w+1)*h+4+4));

	return decoded;
}

/**
 * index is a palette index of 3-byte RGB entries, and the top byte of color is ignored.
 */
public static void setPaletteColor(byte[] image, int index, int color) {
	// find palette
	int i = findChunk(image, 0x504c5445); // PLTE
	int j = findChunkLength(image, 0x504c5445); // PLTE
	byte r = (byte) (color >> 16);
	byte g = (byte) (color >> 8);
	byte b = (byte) (color);
	i += 8;
	image[i+index*3] = r;
	image[i+index*3+1] = g;
	image[i+index*3+2] = b;
	// recompute the chunk crc
	i -= 4;
	long crc32 = crc32(image, i, 4+j);
	i += 4+j;
	image[i] = (byte) (crc32 >> 24);
	image[i+1] = (byte) (crc32 >> 16);
	image[i+2] = (byte) (crc32 >> 8);
	image[i+3] = (byte) crc32;
}

/**
 * Returns the offset of the chunk's length field, or -1 if the scan passes the end.
 */
public static int findChunk(byte[] image, int chunkType) {
	int i = 8 /*skip signature*/;
	int len = 0, type = 0;
	boolean found = false;
	do {
		len = ((image[i+0] & 0xff) << 24) | ((image[i+1] & 0xff) << 16) | ((image[i+2] & 0xff) << 8) | (image[i+3] & 0xff) ;
		type = ((image[i+4] & 0xff) << 24) | ((image[i+5] & 0xff) << 16) | ((image[i+6] & 0xff) << 8) | (image[i+7] & 0xff) ;
		if(type == chunkType) {
			found = true;
			break;
		}
		i += 8+len+4;
	} while(!found && i < image.length);
	if(i < image.length) return i;
	return -1;
}

/**
 * Returns the chunk's data length, not its offset.
 */
public static int findChunkLength(byte[] image, int chunkType) {
	int i = 8 /*skip signature*/;
	int len = 0, type = 0;
	boolean found = false;
	do {
		len = ((image[i+0] & 0xff) << 24) | ((image[i+1] & 0xff) << 16) | ((image[i+2] & 0xff) << 8) | (image[i+3] & 0xff) ;
		type = ((image[i+4] & 0xff) << 24) | ((image[i+5] & 0xff) << 16) | ((image[i+6] & 0xff) << 8) | (image[i+7] & 0xff) ;
		if(type == chunkType) {
			found = true;
			break;
		}
		i += 8+len+4;
	} while(!found && i < image.length);
	if(i < image.length) return len;
	return -1;
}

private static void initCrcTable() {
	long c = 0;
	int n = 0, k = 0;
	// Uses the reflected CRC-32 polynomial that PNG specifies. Entries are filled from 255 down to
	// 0.
	for(n = 256; --n >= 0; crcTable[n] = c) {
		c = n;
		for(k = 0; k < 8; k++)
			c = (c & 1) > 0 ? 0xedb88320L ^ (c >> 1) : c >> 1;
	}
	crcTableReady = true;
}

private static long updateCrc(long crc, byte[] buf, int off, int len) {
	long c = crc;
	int n = 0;
	if(!crcTableReady) {
		initCrcTable();
	}
	for(n = 0; n < len; n++)
		c = crcTable[(int) ((c ^ buf[off+n] & 0xff) & 0xffL)] ^ (c >> 8);
	return c;
}

public static long crc32(byte[] buf, int off, int len) {
	// PNG chunk CRCs start at all ones and invert the result.
	return updateCrc(0xffffffffL, buf, off, len) ^ 0xffffffffL;
}

private static long updateAdler(long crc, byte[] buf, int len) {
	long s1 = crc & 0xffff, s2 = (crc >> 16) & 0xffff;
	int n = 0;
	for(n = 0; n < len; n++) {
		// 65521 is the largest prime below 65536. Reducing after each byte keeps s1 and s2 under
		// 16 bits.
		s1 = (s1 + (buf[n] & 0xff)) % adlerModulus;
		s2 = (s2 + s1) % adlerModulus;
	}
	return (s2 << 16) + s1;
}

private static long adler32(byte[] buf, int len) {
	// Adler-32 starts with s1=1 and s2=0.
	return updateAdler(1L, buf, len);
}
}
