package com.belvoto.transfer.net;

import java.io.IOException;
import java.io.OutputStream;

import org.base.codec.DecipherInputStream;

public interface ClientRequest {
	
	/**
	 * 判断当前是否需要发送该种类型的请求。
	 * 
	 * @return boolean true - 需要发送该请求，其他为false
	 */
	boolean shouldSend();
	
	/**
	 * Written as the first int of every request by the implementations here.
	 */
	int getType();
	
	/**
	 * 写入请求内容到输出流
	 */
	void writeTo(OutputStream os) throws IOException;
	
	/**
	 * Called with the reply to this request; implementations throw IOException on an unexpected
	 * tag.
	 */
	void readFrom(DecipherInputStream dis) throws IOException;
}
