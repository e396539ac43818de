/*
 * Builds a type-104 client request that sends the stats map as encoded key/value pairs and clears
 * the stats when the reply's integer is 0. writeTo emits the int header followed by one byte array
 * per entry that encoded without error. readFrom reads only a single int. shouldSend returns
 * false.
 */
package com.belvoto.transfer.net;

import android.content.Context;

import com.belvoto.transfer.utils.StatsLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class PrefsSyncWriter implements ClientRequest {
	private final Context context;
	
	public PrefsSyncWriter(Context mContext) {
		context = mContext;
	}
	
	/**
	 * Encodes one pair into its own buffer, key first and then value, so each entry becomes an
	 * independent byte array; the flush pushes buffered output into bos before it is read.
	 */
	private static byte[] encodePair(String key, String value) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final org.base.codec.EncipherOutputStream writer = new org.base.codec.EncipherOutputStream(bos);
		writer.writeString(key);
		writer.writeString(value);
		writer.flush();
		return bos.toByteArray();
	}

	@Override
	public final void writeTo(OutputStream os) throws IOException {
		final org.base.codec.EncipherOutputStream writer = new org.base.codec.EncipherOutputStream(os);
		
		writer.writeInt(104);
		
		final ArrayList<byte[]> bufs = new ArrayList<byte[]>();
		try {
			// A failure while collecting is swallowed, so the request still goes out with whatever
			// pairs were gathered, possibly none.
			collectEntries(bufs);
		} catch (Exception err) {}
		writer.writeObjects(bufs.toArray());
	}

	@Override
	public final void readFrom(org.base.codec.DecipherInputStream reader) throws IOException {
		if (reader.readInt() == 0) {
			StatsLogger.clearStats(context);
		}
	}

	@Override
	public final int getType() {
		return 104;
	}

	@Override
	public final boolean shouldSend() {
		return false;
	}
	
	private void collectEntries(ArrayList<byte[]> bufs) {
		Map<String, ?> stats = StatsLogger.getAllStats(context);
		if (stats == null || stats.size() <= 0) {
			return;
		}
		
		Set<? extends Entry<String, ?>> set = stats.entrySet();
		for (Entry<String, ?> entry : set) {
			try {
				// Values of any type are sent as text through String.valueOf, so a null value
				// becomes the string "null"; a pair that fails to encode is dropped on its own.
				bufs.add(encodePair(entry.getKey(), String.valueOf(entry.getValue())));
			} catch (IOException err) {}
		}
	}
}
