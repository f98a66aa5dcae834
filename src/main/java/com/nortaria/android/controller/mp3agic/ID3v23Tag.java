/*
 * Handles the three ID3v2.3 header flags, unsynchronisation, extended header and experimental, as
 * bits 7, 6 and 5 of byte 5 of the tag header; unpackFlags reads them from that byte into fields
 * and packFlags writes the fields back.
 */
package com.nortaria.android.controller.mp3agic;

import com.mpatric.mp3agic.*;

public class ID3v23Tag extends AbstractID3v2Tag {

	public static final String VERSION = "3.0";

	public ID3v23Tag() {
		version = "3.0";
	}

	public ID3v23Tag(byte[] buffer) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
		super(buffer);
	}

	@Override
	protected void unpackFlags(byte[] buffer) {
		unsynchronisation = BufferTools.checkBit(buffer[5], 7);
		extendedHeader    = BufferTools.checkBit(buffer[5], 6);
		experimental      = BufferTools.checkBit(buffer[5], 5);
	}

	@Override
	protected void packFlags(byte[] bytes, int offset) {
		// offset places the header inside a larger output array; with offset 0 the flags land in
		// byte 5.
		bytes[offset+5] = BufferTools.setBit(bytes[offset+5], 7, unsynchronisation);
		bytes[offset+5] = BufferTools.setBit(bytes[offset+5], 6, extendedHeader);
		bytes[offset+5] = BufferTools.setBit(bytes[offset+5], 5, experimental);
	}
}
