/*
 * Message of type 106 carrying a summary and item counts keyed by type. fillJson writes each count
 * under its type number as a JSON key next to the base message fields, and the JSON constructor
 * reads them back.
 */
package com.belvoto.transfer.message;

import android.util.SparseIntArray;

import org.json.JSONException;
import org.json.JSONObject;

public final class TranslateFinishMessage extends Message2
{
	/**
	 * Summary
	 */
	public String summary;
	
	/**
	 * Item counts by type
	 */
	public SparseIntArray countsByType;

	public String extraText;
	
	public String extraTitle;
	
	public TranslateFinishMessage() {}
	
	public TranslateFinishMessage(String jsonStr) throws JSONException
	{
		super((byte) 0);
		JSONObject json = new JSONObject(jsonStr);
		// getString throws JSONException when summary is missing, so such a message fails to
		// parse, while absent counts read as 0.
		this.summary = json.getString("summary");
		
		this.countsByType = new SparseIntArray();
		// Only the keys 11 to 17 are read, and a count of 0 or less is left out, e.g.
		// {"11":3,"14":0} yields only 11 mapped to 3.
		int count = json.optInt("11", 0);
		if (count > 0)
			this.countsByType.put(11, count);
		
		count = json.optInt("13", 0);
		if (count > 0)
			this.countsByType.put(13, count);
		
		count = json.optInt("12", 0);
		if (count > 0)
			this.countsByType.put(12, count);
		
		count = json.optInt("15", 0);
		if (count > 0)
			this.countsByType.put(15, count);
		
		count = json.optInt("14", 0);
		if (count > 0)
			this.countsByType.put(14, count);
		
		count = json.optInt("16", 0);
		if (count > 0)
			this.countsByType.put(16, count);
		
		count = json.optInt("17", 0);
		if (count > 0)
			this.countsByType.put(17, count);
	}
	
	@Override
	public final int getType()
	{
		return 106;
	}
	
	@Override
	public final void fillJson(JSONObject json) throws JSONException
	{
		super.fillJson(json);
		
		json.put("summary", this.summary);
		
		// Each stored key is written as its decimal string, the form the constructor reads back;
		// with no counts set, only summary is added here.
		if (this.countsByType != null)
		{
			int key;
			int size = this.countsByType.size();
			for (int i = 0; i < size; i++)
			{
				key = this.countsByType.keyAt(i);
				json.put(String.valueOf(key), this.countsByType.get(key));
			}
		}
	}
	
	@Override
	public final String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append("TranslateFinishMessage{");
		str.append("transSummary='").append(summary).append("'");
		str.append("}");
		return str.toString();
	}
}
