/*
 * Describes one file in a transfer. It is built either from a local File, which marks it local and
 * creates a TransProgressItem to track it, or from the JSON a peer sends, which fills the fields
 * and the sending Device but creates no task. fillJson writes the same keys the JSON constructor
 * reads, adding the local device under "from". setType, setSize and setFile keep the task and the
 * formatted size text in step with the fields, and state holds the connection the item travels on.
 */
package com.belvoto.transfer.message;

import android.text.TextUtils;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.network.SocketClient;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.Md5Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileTransferItem extends Message2
{
	public String id;
	public String fileName;
	String title;
	public String parentId;
	public long size;
	public int type;
	public File file;
	public TransProgressItem task;
	public String sizeText;
	public Device source;
	public SocketClient state;
	
	/**
	 * Local
	 */
	protected boolean isLocal;

	/**
	 * Copies the current fields into a new task, so later changes must go through setType or
	 * setSize to reach it; flags become 3 when the item counts toward the total and 4 otherwise.
	 */
	protected final void initTask(boolean countsTowardTotal)
	{
		this.task = new TransProgressItem();
		this.task.itemId = this.id;
		this.task.parentId = this.parentId;
		this.task.title = this.title;
		this.task.setSize(this.size);
		this.task.progress = 0;
		this.task.device = this;
		this.task.countsTowardTotal = countsTowardTotal;
		this.task.flags = countsTowardTotal ? 3 : 4;
		this.task.setType(this.type);
	}
	
	public final void setType(int type)
	{
		this.type = type;
		if (this.task != null)
			this.task.setType(type);
	}
	
	public FileTransferItem() {}
	
	public FileTransferItem(String jsonStr) throws JSONException
	{
		this.isLocal = false;
		JSONObject json = new JSONObject(jsonStr);
		this.fileName = json.optString("name");
		this.title = json.optString("title");
		this.size = json.optLong("size");
		this.id = json.optString("id");
		this.parentId = json.optString("pid");
		this.type = json.optInt("type");
		JSONObject fromJson = json.optJSONObject("from");
		if (fromJson != null)
		{
			this.source = new Device(fromJson);
		}
	}
	
	public FileTransferItem(File file)
	{
		this.isLocal = true;
		this.file = file;
		this.fileName = file.getName();
		this.title = this.fileName;
		this.size = file.length();
		String str = Md5Utils.md5(file.getAbsolutePath());
		// The id is the MD5 of the absolute path, so the same path gives the same id each time;
		// when the hash comes back empty the current time in milliseconds is used.
		this.id = TextUtils.isEmpty(str) ? String.valueOf(System.currentTimeMillis()) : str;
		this.initTask(true);
		// Runs after initTask so that sizeText gets filled and the task receives the size through
		// the same setter.
		this.setSize(this.size);
	}
	
	public FileTransferItem(File file, String parentId, String fileName, TransProgressItem parentTask)
	{
		this(file);
		this.fileName = fileName;
		this.parentId = parentId;
		this.task.setParentItem(parentTask);
		// parentId ends up as the parent task's itemId, replacing the parentId argument stored two
		// lines above.
		this.parentId = parentTask.itemId;
	}
	
	public final void setFile(File newFile)
	{
		this.file = newFile;
		// title follows the new file name only when it still equalled the old name, so a title set
		// separately is kept.
		boolean sameTitle = TextUtils.equals(this.title, this.fileName);
		this.fileName = this.file.getName();
		if (sameTitle)
			this.title = this.fileName;
	}
	
	public final void setSize(long size)
	{
		this.size = size;
		this.sizeText = CommonUtils.formatFileSize(size);
		if (this.task != null)
			this.task.setSize(size);
	}
	
	@Override
	public void fillJson(JSONObject json) throws JSONException
	{
		try
		{
			json.put("name", this.fileName);
			json.put("title", this.title);
			json.put("size", this.size);
			json.put("id", this.id);
			json.put("pid", this.parentId);
			json.put("type", this.type);
			JSONObject fromJson = new JSONObject();
			// Each outgoing item names the local device as sender, built from the application
			// instance at the moment of writing.
			Device.createLocal(TheApplication.instance).toJson(fromJson);
			json.put("from", fromJson);
		}
		catch (JSONException e) {}
	}
	
	@Override
	public final SocketClient getConnection()
	{
		return this.state;
	}

	@Override
	public final void setConnection(SocketClient connection)
	{
		this.state = connection;
	}
	
	public boolean isLocal()
	{
		return this.isLocal;
	}
}
